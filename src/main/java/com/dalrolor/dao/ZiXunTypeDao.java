/*
 * Lists, inserts and removes ZiXunType rows through DbUtil.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.ZiXunType;

import java.util.List;

/** The stored health article categories. */
public class ZiXunTypeDao {
    public static List<ZiXunType> queryAll(Context context) {
        return DbUtil.queryList(context, ZiXunType.class, null, null, false);
    }

    public static void insertAll(Context context, List<ZiXunType> types) {
        DbUtil.insertAll(context, types);
    }

    public static void delete(Context context, List<ZiXunType> types) {
        // Deletes the row of each given type by its id; a null list does nothing.
        DbUtil.deleteAll(context, types);
    }
}
