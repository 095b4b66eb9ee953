/*
 * Reads, saves and deletes stored HealthyDocExceptionReport rows, passing each call to DbUtil with
 * the HealthyDocExceptionReport class; it holds no state.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.HealthyDocExceptionReport;

import java.util.List;

/** The stored reports with abnormal results of the health archive. */
public class AttachRemoteDao {
    public static List<HealthyDocExceptionReport> query(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, HealthyDocExceptionReport.class, where, orderBy, desc);
    }

    /**
     * Saves the whole list in one DbUtil.saveAll call; there is no single-report form.
     */
    public static void save(Context context, List<HealthyDocExceptionReport> reports) {
        DbUtil.saveAll(context, reports);
    }

    /**
     * delete is overloaded: a list goes to DbUtil.deleteAll, a String to DbUtil.delete as a where
     * clause, the same call deleteWhere makes.
     */
    public static void delete(Context context, List<HealthyDocExceptionReport> reports) {
        DbUtil.deleteAll(context, reports);
    }

    public static void delete(Context context, String where) {
        DbUtil.delete(context, HealthyDocExceptionReport.class, where);
    }

    public static void deleteWhere(Context context, String where) {
        DbUtil.delete(context, HealthyDocExceptionReport.class, where);
    }
}
