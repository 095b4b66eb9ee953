/*
 * Reads, writes and deletes stored MedicalRecordAttach rows by passing every call straight to
 * DbUtil with the MedicalRecordAttach class. Several methods are one call under different names:
 * the four list queries, and the two deletes by where clause. A change to how attachments are read
 * or deleted has to be made in each alias, or callers of different names will get different
 * results.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.MedicalRecordAttach;

import java.util.List;

/** The stored attachments (images) of the medical records. */
public class AttachDao {
    public static List<MedicalRecordAttach> query(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, MedicalRecordAttach.class, where, orderBy, desc);
    }

    public static List<MedicalRecordAttach> queryList(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, MedicalRecordAttach.class, where, orderBy, desc);
    }

    public static List<MedicalRecordAttach> queryAttaches(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, MedicalRecordAttach.class, where, orderBy, desc);
    }

    public static List<MedicalRecordAttach> queryWhere(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, MedicalRecordAttach.class, where, orderBy, desc);
    }

    /**
     * Returns one attachment rather than a list, from DbUtil.queryOne with the same arguments the
     * list queries take.
     */
    public static MedicalRecordAttach queryOne(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, MedicalRecordAttach.class, where, orderBy, desc);
    }

    /**
     * Unlike save below, this goes to DbUtil.insert, so the two are separate DbUtil calls.
     */
    public static void insert(Context context, MedicalRecordAttach attach) {
        DbUtil.insert(context, attach);
    }

    public static void save(Context context, MedicalRecordAttach attach) {
        DbUtil.save(context, attach);
    }

    /**
     * delete is overloaded by argument type: a list removes those rows through DbUtil.deleteAll,
     * while a String goes to DbUtil.delete as a where clause.
     */
    public static void delete(Context context, List<MedicalRecordAttach> attaches) {
        DbUtil.deleteAll(context, attaches);
    }

    public static void delete(Context context, String where) {
        DbUtil.delete(context, MedicalRecordAttach.class, where);
    }

    /**
     * Same call as delete(Context, String).
     */
    public static void deleteWhere(Context context, String where) {
        DbUtil.delete(context, MedicalRecordAttach.class, where);
    }
}
