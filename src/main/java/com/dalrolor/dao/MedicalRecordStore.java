/*
 * Reads and writes MedicalLRecord rows by handing each call straight to DbUtil. Some pairs do the
 * same thing: query and queryList, delete and deleteAll on a list, and delete and deleteWhere on a
 * where clause.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.MedicalLRecord;

import java.util.List;

/** The stored medical records. */
public class MedicalRecordStore {
    public static List<MedicalLRecord> query(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, MedicalLRecord.class, where, orderBy, desc);
    }

    public static List<MedicalLRecord> queryList(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, MedicalLRecord.class, where, orderBy, desc);
    }

    /**
     * Gives null when no row matches; the limit of one means at most one row is read.
     */
    public static MedicalLRecord queryOne(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, MedicalLRecord.class, where, orderBy, desc);
    }

    /**
     * A numeric id field on the record is set to the new row's id once the row is stored.
     */
    public static void insert(Context context, MedicalLRecord record) {
        DbUtil.insert(context, record);
    }

    /**
     * Updates the row that has the record's id, or inserts the record when no row has it.
     */
    public static void save(Context context, MedicalLRecord record) {
        DbUtil.save(context, record);
    }

    public static void delete(Context context, List<MedicalLRecord> records) {
        DbUtil.deleteAll(context, records);
    }

    public static void deleteAll(Context context, List<MedicalLRecord> records) {
        DbUtil.deleteAll(context, records);
    }

    /**
     * The where clause goes to SQLite as written; null deletes every medical record row.
     */
    public static void delete(Context context, String where) {
        DbUtil.delete(context, MedicalLRecord.class, where);
    }

    public static void deleteWhere(Context context, String where) {
        DbUtil.delete(context, MedicalLRecord.class, where);
    }
}
