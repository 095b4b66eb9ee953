/*
 * Reads, adds and removes stored ADInfo2 rows by passing each call straight to DbUtil with the
 * ADInfo2 class; no method keeps state or adds logic of its own.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.ADInfo2;

import java.util.List;

/** The stored advertisements of the home page. */
public class AdDao {
    public static List<ADInfo2> query(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, ADInfo2.class, where, orderBy, desc);
    }

    /**
     * Same call as query under a second name; both pass where, orderBy and desc through unchanged.
     */
    public static List<ADInfo2> queryList(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, ADInfo2.class, where, orderBy, desc);
    }

    public static void insertAll(Context context, List<ADInfo2> ads) {
        DbUtil.insertAll(context, ads);
    }

    public static void deleteAll(Context context, List<ADInfo2> ads) {
        DbUtil.deleteAll(context, ads);
    }
}
