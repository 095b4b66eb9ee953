/*
 * Reads, stores and clears ReportCategory rows through DbUtil, passing arguments straight through.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.ReportCategory;

import java.util.List;

/** The stored medical report types. */
public class ReportCategoryDao {
    public static List<ReportCategory> query(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, ReportCategory.class, where, orderBy, desc);
    }

    public static List<ReportCategory> queryAll(Context context) {
        return DbUtil.queryList(context, ReportCategory.class, null, null, false);
    }

    public static ReportCategory queryOne(Context context, String where, String orderBy, boolean desc) {
        // Null when no row matches.
        return DbUtil.queryOne(context, ReportCategory.class, where, orderBy, desc);
    }

    public static void insertAll(Context context, List<ReportCategory> categories) {
        DbUtil.insertAll(context, categories);
    }

    public static void saveAll(Context context, List<ReportCategory> categories) {
        // Each category updates the row with its id, or is inserted when there is none.
        DbUtil.saveAll(context, categories);
    }

    public static void deleteAll(Context context) {
        // A null where clause deletes every ReportCategory row.
        DbUtil.delete(context, ReportCategory.class, null);
    }
}
