package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.ExceptionIndex;
import com.dalrolor.entities.HealthyDocExceptionIndex;

import java.util.List;

/**
 * The stored abnormal test results. Rows are read as HealthyDocExceptionIndex, which is an
 * ExceptionIndex of the same table, so a caller may take them as either.
 */
public class ExceptionIndexDao {
    @SuppressWarnings("unchecked")
    public static <T extends ExceptionIndex> List<T> query(Context context, String where, String orderBy, boolean desc) {
        return (List<T>) (List<?>) DbUtil.queryList(context, HealthyDocExceptionIndex.class, where, orderBy, desc);
    }

    public static void insert(Context context, List<? extends ExceptionIndex> indexes) {
        DbUtil.insertAll(context, indexes);
    }

    public static void save(Context context, List<? extends ExceptionIndex> indexes) {
        DbUtil.saveAll(context, indexes);
    }

    public static void delete(Context context, List<? extends ExceptionIndex> indexes) {
        DbUtil.deleteAll(context, indexes);
    }
}
