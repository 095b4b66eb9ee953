/*
 * Reads, stores and clears RelationShip rows through DbUtil. deleteAll and clear both empty the
 * table.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.RelationShip;

import java.util.List;

/** The stored relations a family member can have to the user. */
public class RelationDao {
    public static List<RelationShip> query(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, RelationShip.class, where, orderBy, desc);
    }

    public static List<RelationShip> queryAll(Context context) {
        return DbUtil.queryList(context, RelationShip.class, null, null, false);
    }

    public static void insertAll(Context context, List<RelationShip> relations) {
        DbUtil.insertAll(context, relations);
    }

    /**
     * Each relation updates the row with its id, or is inserted when no row has it.
     */
    public static void save(Context context, List<RelationShip> relations) {
        DbUtil.saveAll(context, relations);
    }

    public static void deleteAll(Context context) {
        // A null where clause deletes every RelationShip row, the same as clear.
        DbUtil.delete(context, RelationShip.class, null);
    }

    public static void clear(Context context) {
        DbUtil.delete(context, RelationShip.class, null);
    }
}
