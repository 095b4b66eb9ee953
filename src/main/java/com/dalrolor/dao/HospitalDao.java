/*
 * Reads, writes and deletes stored Hospital rows through DbUtil with the Hospital class. Most
 * methods are aliases of one DbUtil call: queryHospitals and findHospitals, queryAll and
 * findAllHospitals, the four single-row reads, insertAll and insertHospitals, and deleteAll and
 * clear. Only deleteHospitals builds anything itself: a where clause that puts the isorder test in
 * front of the caller's clause. deleteByState forwards to it.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.Hospital;

import java.util.List;

/** The stored hospitals; isorder is 1 for the rows of a city's bookable list. */
public class HospitalDao {
    public static List<Hospital> queryHospitals(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, Hospital.class, where, orderBy, desc);
    }

    public static List<Hospital> findHospitals(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, Hospital.class, where, orderBy, desc);
    }

    /**
     * Both no-argument reads pass null where and orderBy with desc false.
     */
    public static List<Hospital> queryAll(Context context) {
        return DbUtil.queryList(context, Hospital.class, null, null, false);
    }

    public static List<Hospital> findAllHospitals(Context context) {
        return DbUtil.queryList(context, Hospital.class, null, null, false);
    }

    public static Hospital queryOne(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, Hospital.class, where, orderBy, desc);
    }

    public static Hospital queryFirst(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, Hospital.class, where, orderBy, desc);
    }

    public static Hospital findOne(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, Hospital.class, where, orderBy, desc);
    }

    public static Hospital findHospital(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, Hospital.class, where, orderBy, desc);
    }

    /**
     * insertHospital takes one row; insertAll and insertHospitals both pass a list to
     * DbUtil.insertAll.
     */
    public static void insertHospital(Context context, Hospital hospital) {
        DbUtil.insert(context, hospital);
    }

    public static void insertAll(Context context, List<Hospital> hospitals) {
        DbUtil.insertAll(context, hospitals);
    }

    public static void insertHospitals(Context context, List<Hospital> hospitals) {
        DbUtil.insertAll(context, hospitals);
    }

    /**
     * Unlike the inserts, this goes to DbUtil.saveAll.
     */
    public static void saveAll(Context context, List<Hospital> hospitals) {
        DbUtil.saveAll(context, hospitals);
    }

    public static void removeHospitals(Context context, List<Hospital> hospitals) {
        DbUtil.deleteAll(context, hospitals);
    }

    /**
     * deleteAll and clear give DbUtil.delete a null where clause, with no isorder test.
     */
    public static void deleteAll(Context context) {
        DbUtil.delete(context, Hospital.class, null);
    }

    public static void clear(Context context) {
        DbUtil.delete(context, Hospital.class, null);
    }

    /** Deletes the rows with the given isorder value that also match the where clause, if one is given. */
    public static void deleteHospitals(Context context, int isOrder, String where) {
        // For example, isOrder 1 with where "a=1" gives "isorder=1 AND (a=1)", and a null where
        // gives "isorder=1". The brackets keep an OR in the caller's clause under the isorder
        // test: "a=1 OR b=2" becomes "isorder=1 AND (a=1 OR b=2)". Without them, rows with b=2
        // would match whatever their isorder.
        DbUtil.delete(context, Hospital.class, "isorder=" + isOrder + (where == null ? "" : " AND (" + where + ")"));
    }

    /**
     * Same as deleteHospitals with the same arguments.
     */
    public static void deleteByState(Context context, int isOrder, String where) {
        deleteHospitals(context, isOrder, where);
    }
}
