package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.Doctor;

import java.util.List;

/** The stored doctor lists of a department. */
public class DoctorDao {
    public static List<Doctor> queryDoctorList(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, Doctor.class, where, orderBy, desc);
    }

    public static Doctor queryDoctor(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, Doctor.class, where, orderBy, desc);
    }

    public static void saveDoctors(Context context, List<Doctor> doctors) {
        DbUtil.saveAll(context, doctors);
    }

    public static void deleteDoctors(Context context, String where) {
        DbUtil.delete(context, Doctor.class, where);
    }

    /** The database is shared by every store and other screens may be writing, so it stays open. */
    public static void close(Context context) {
    }
}
