/*
 * Finds, stores and removes LastHospital rows through DbUtil.
 */
package com.dalrolor.db;

import android.content.Context;

import com.dalrolor.entities.LastHospital;

/** The stored hospitals a user chose last, one row per user. */
public class LastHospitalDao {
    public static LastHospital findLastHospital(Context context, String where, String orderBy, boolean desc) {
        // Null when no row matches.
        return DbUtil.queryOne(context, LastHospital.class, where, orderBy, desc);
    }

    public static void saveLastHospital(Context context, LastHospital lastHospital) {
        // Updates the row with the hospital's id, or inserts it when no row has that id.
        DbUtil.save(context, lastHospital);
    }

    public static void deleteLastHospital(Context context, LastHospital lastHospital) {
        // Deletes only the row whose id matches this object's id.
        DbUtil.delete(context, lastHospital);
    }
}
