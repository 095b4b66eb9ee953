/*
 * Reads, adds and removes stored Area rows, each method passing straight through to DbUtil with
 * the Area class and holding no state.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.Area;

import java.util.List;

/** The stored provinces and cities. */
public class AreaDao {
    public static List<Area> query(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, Area.class, where, orderBy, desc);
    }

    /**
     * Same call as query with null for both where and orderBy and desc false, so no filter or
     * order is passed on.
     */
    public static List<Area> queryAll(Context context) {
        return DbUtil.queryList(context, Area.class, null, null, false);
    }

    public static void insert(Context context, Area area) {
        DbUtil.insert(context, area);
    }

    public static void delete(Context context, List<Area> areas) {
        DbUtil.deleteAll(context, areas);
    }
}
