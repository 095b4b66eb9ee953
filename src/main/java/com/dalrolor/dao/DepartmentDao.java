/*
 * Reads, saves and deletes stored Department rows, each method one DbUtil call with the Department
 * class. Most calls come under several names: queryAll and queryDepartments; queryOne, queryFirst,
 * queryDepartment and findOne; save and saveAll; deleteAll and clear. Aliases of one call give the
 * same result. A change made to one alias leaves the others as they are.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.Department;

import java.util.List;

/** The stored hospital departments. */
public class DepartmentDao {
    public static List<Department> query(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, Department.class, where, orderBy, desc);
    }

    /**
     * queryAll and queryDepartments both pass null where and orderBy with desc false, so neither
     * filters nor sorts on its side.
     */
    public static List<Department> queryAll(Context context) {
        return DbUtil.queryList(context, Department.class, null, null, false);
    }

    public static List<Department> queryDepartments(Context context) {
        return DbUtil.queryList(context, Department.class, null, null, false);
    }

    public static Department queryOne(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, Department.class, where, orderBy, desc);
    }

    /**
     * The same DbUtil.queryOne call as queryOne; orderBy and desc are passed on, not applied here.
     */
    public static Department queryFirst(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, Department.class, where, orderBy, desc);
    }

    public static Department queryDepartment(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, Department.class, where, orderBy, desc);
    }

    public static Department findOne(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, Department.class, where, orderBy, desc);
    }

    /**
     * insertAll goes to DbUtil.insertAll, while save and saveAll go to DbUtil.saveAll; these are
     * separate DbUtil calls.
     */
    public static void insertAll(Context context, List<Department> departments) {
        DbUtil.insertAll(context, departments);
    }

    public static void save(Context context, List<Department> departments) {
        DbUtil.saveAll(context, departments);
    }

    public static void saveAll(Context context, List<Department> departments) {
        DbUtil.saveAll(context, departments);
    }

    /**
     * Deletes by a where clause; deleteAll and clear below pass null in its place.
     */
    public static void delete(Context context, String where) {
        DbUtil.delete(context, Department.class, where);
    }

    public static void deleteAll(Context context) {
        DbUtil.delete(context, Department.class, null);
    }

    public static void clear(Context context) {
        DbUtil.delete(context, Department.class, null);
    }
}
