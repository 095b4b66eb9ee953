/*
 * Reads, adds and updates stored CacheInfo rows, passing every call to DbUtil with the CacheInfo
 * class. The three single-row queries are one DbUtil.queryOne call under different names, and so
 * are the two updates with DbUtil.update. Each alias therefore gives the same result for the same
 * arguments.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.CacheInfo;

import java.util.List;

/** The stored form contents, to fill the forms in again. */
public class CacheInfoDao2 {
    public static CacheInfo query(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, CacheInfo.class, where, orderBy, desc);
    }

    public static CacheInfo queryOne(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, CacheInfo.class, where, orderBy, desc);
    }

    public static CacheInfo queryCacheInfo(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, CacheInfo.class, where, orderBy, desc);
    }

    /**
     * The only query here that returns every matching row instead of one.
     */
    public static List<CacheInfo> queryList(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, CacheInfo.class, where, orderBy, desc);
    }

    /**
     * No combined save exists, so the caller decides between insert and update.
     */
    public static void insert(Context context, CacheInfo info) {
        DbUtil.insert(context, info);
    }

    public static void update(Context context, CacheInfo info) {
        DbUtil.update(context, info);
    }

    /**
     * Same call as update.
     */
    public static void updateCacheInfo(Context context, CacheInfo info) {
        DbUtil.update(context, info);
    }
}
