/*
 * Reads, stores and removes MyRegisterHospitalEntity rows through DbUtil, passing arguments
 * straight through. query and findAll do the same, queryAll is query with no filter or order, and
 * delete and deleteAll on a list do the same. Every delete goes by the id of each given entity and
 * leaves the other rows alone.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.MyRegisterHospitalEntity;

import java.util.List;

/** The stored registrations (bookings) of the users. */
public class MyRegisterDao {
    public static List<MyRegisterHospitalEntity> query(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, MyRegisterHospitalEntity.class, where, orderBy, desc);
    }

    public static List<MyRegisterHospitalEntity> findAll(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, MyRegisterHospitalEntity.class, where, orderBy, desc);
    }

    public static List<MyRegisterHospitalEntity> queryAll(Context context) {
        return DbUtil.queryList(context, MyRegisterHospitalEntity.class, null, null, false);
    }

    public static MyRegisterHospitalEntity findOne(Context context, String where, String orderBy, boolean desc) {
        // Null when no row matches.
        return DbUtil.queryOne(context, MyRegisterHospitalEntity.class, where, orderBy, desc);
    }

    public static void insertAll(Context context, List<MyRegisterHospitalEntity> entities) {
        // Each entity gets its own new row, and a numeric id field gets that row's id.
        DbUtil.insertAll(context, entities);
    }

    /**
     * Each entity updates the row with its id, or is inserted when no row has it.
     */
    public static void save(Context context, List<MyRegisterHospitalEntity> entities) {
        DbUtil.saveAll(context, entities);
    }

    /**
     * Only the named columns are written, matched without regard to case; naming none writes all
     * columns. The row is found by the entity's id.
     */
    public static void update(Context context, MyRegisterHospitalEntity entity, String... columns) {
        DbUtil.update(context, entity, columns);
    }

    public static void delete(Context context, List<MyRegisterHospitalEntity> entities) {
        DbUtil.deleteAll(context, entities);
    }

    public static void deleteAll(Context context, List<MyRegisterHospitalEntity> entities) {
        DbUtil.deleteAll(context, entities);
    }
}
