/*
 * Reads, adds and updates the stored CacheInfo2BookingRegister row, passing each call to DbUtil
 * with its class.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.CacheInfo2BookingRegister;

/** The stored patient last chosen when confirming a booking. */
public class CacheInfoDao {
    /**
     * Returns a single row through DbUtil.queryOne, not a list.
     */
    public static CacheInfo2BookingRegister queryOne(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, CacheInfo2BookingRegister.class, where, orderBy, desc);
    }

    /**
     * There is no combined save here, so the caller chooses between insert and update itself.
     */
    public static void insert(Context context, CacheInfo2BookingRegister info) {
        DbUtil.insert(context, info);
    }

    public static void update(Context context, CacheInfo2BookingRegister info) {
        DbUtil.update(context, info);
    }
}
