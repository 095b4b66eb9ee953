/*
 * Reads, fills and empties the stored BloodType rows, each method a single DbUtil call with the
 * BloodType class.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.BloodType;

import java.util.List;

/** The stored blood types. */
public class BloodTypeDao {
    public static List<BloodType> queryAll(Context context) {
        return DbUtil.queryList(context, BloodType.class, null, null, false);
    }

    public static void insertAll(Context context, List<BloodType> types) {
        DbUtil.insertAll(context, types);
    }

    /**
     * Takes no rows or where clause of its own; it hands DbUtil.delete a null where clause.
     */
    public static void deleteAll(Context context) {
        DbUtil.delete(context, BloodType.class, null);
    }
}
