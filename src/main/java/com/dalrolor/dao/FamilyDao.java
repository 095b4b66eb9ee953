/*
 * Reads and writes stored Family rows through DbUtil. Reads pass where, orderBy and desc straight
 * on, in single-row, list and raw-SQL forms. The update and save methods instead locate a member
 * by the familyid column through DbUtil.updateBy. save tries that update first and inserts only
 * when DbUtil.updateBy returns false. insert and insertAll skip that step and go straight to
 * DbUtil.insert or DbUtil.insertAll.
 */
package com.dalrolor.dao;

import android.content.Context;
import android.database.Cursor;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.Family;

import java.util.List;

/**
 * The stored family members. A member is written over the row with its server id (familyid), as
 * the members parsed from replies carry no row id.
 */
public class FamilyDao {
    /**
     * Column that update and save match a member on, so a member's familyid has to be set before
     * either is called.
     */
    private static final String KEY = "familyid";

    /**
     * query, queryOne, queryFamily and queryMember are one DbUtil.queryOne call under four names.
     */
    public static Family query(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, Family.class, where, orderBy, desc);
    }

    public static Family queryOne(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, Family.class, where, orderBy, desc);
    }

    public static Family queryFamily(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, Family.class, where, orderBy, desc);
    }

    public static Family queryMember(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, Family.class, where, orderBy, desc);
    }

    public static List<Family> queryList(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, Family.class, where, orderBy, desc);
    }

    public static List<Family> queryFamilies(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, Family.class, where, orderBy, desc);
    }

    public static List<Family> queryAll(Context context) {
        return DbUtil.queryList(context, Family.class, null, null, false);
    }

    /**
     * Runs the given SQL through DbUtil.rawQuery; the caller owns the returned Cursor and should
     * close it after reading.
     */
    public static Cursor rawQuery(Context context, String sql) {
        return DbUtil.rawQuery(context, sql, Family.class);
    }

    /**
     * Inserts without the familyid update step that save makes first.
     */
    public static void insert(Context context, Family family) {
        DbUtil.insert(context, family);
    }

    public static void insertAll(Context context, List<Family> families) {
        DbUtil.insertAll(context, families);
    }

    /** Writes the given columns (all when none are named) over the stored row of the member. */
    public static void update(Context context, Family family, String... columns) {
        DbUtil.updateBy(context, family, KEY, columns);
    }

    /**
     * updateFamily and updateColumns hand the same columns array on to update, so naming no
     * columns still means all columns.
     */
    public static void updateFamily(Context context, Family family, String... columns) {
        update(context, family, columns);
    }

    public static void updateColumns(Context context, Family family, String... columns) {
        update(context, family, columns);
    }

    /** Updates the stored row of the member, or inserts the member when there is none. */
    public static void save(Context context, Family family, String... columns) {
        // The update runs first, and DbUtil.insert is called only when DbUtil.updateBy returns
        // false. That insert takes no column list, so it writes the member whatever columns were
        // named.
        if (!DbUtil.updateBy(context, family, KEY, columns)) {
            DbUtil.insert(context, family);
        }
    }

    /**
     * Calls save with no columns, so the update covers all columns.
     */
    public static void saveFamily(Context context, Family family) {
        save(context, family);
    }

    public static void saveFamilies(Context context, List<Family> families) {
        // One update-or-insert per member, in list order. An empty list writes nothing, and a null
        // list throws NullPointerException.
        for (Family family : families) {
            save(context, family);
        }
    }

    /**
     * Deletes the given rows through DbUtil.deleteAll, not by familyid; deleteFamilies makes the
     * same call.
     */
    public static void deleteAll(Context context, List<Family> families) {
        DbUtil.deleteAll(context, families);
    }

    public static void deleteFamilies(Context context, List<Family> families) {
        DbUtil.deleteAll(context, families);
    }
}
