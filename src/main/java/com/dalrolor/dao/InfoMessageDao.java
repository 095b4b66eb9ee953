/*
 * Reads, writes, updates and deletes stored InfoMessage rows, each method one DbUtil call with the
 * InfoMessage class. query comes in a full form and in a paged form with limit and offset.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.InfoMessage;

import java.util.List;

/** The stored health articles and reminder messages. */
public class InfoMessageDao {
    public static List<InfoMessage> query(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, InfoMessage.class, where, orderBy, desc);
    }

    /** At most limit rows, skipping the first offset ones. */
    public static List<InfoMessage> query(Context context, String where, String orderBy, boolean desc, int limit,
                                          int offset) {
        // For example, limit 20 with offset 40 gives the 41st to 60th rows of the result in
        // orderBy order, or fewer when the result has less than 60 rows.
        return DbUtil.queryList(context, InfoMessage.class, where, orderBy, desc, limit, offset);
    }

    public static void insertAll(Context context, List<InfoMessage> messages) {
        DbUtil.insertAll(context, messages);
    }

    /**
     * insertAll and saveAll go to separate DbUtil calls, DbUtil.insertAll and DbUtil.saveAll.
     */
    public static void saveAll(Context context, List<InfoMessage> messages) {
        DbUtil.saveAll(context, messages);
    }

    public static void updateField(Context context, InfoMessage message, String... columns) {
        // Passes the message and the column names to DbUtil.update; unlike updateWhere, it takes a
        // message object rather than a where clause.
        DbUtil.update(context, message, columns);
    }

    /** Sets one column to the value in every row the where clause matches. */
    public static void updateWhere(Context context, String where, String column, String value) {
        // The value is passed as a String whatever the column's type.
        DbUtil.updateWhere(context, InfoMessage.class, where, column, value);
    }

    /**
     * delete and deleteWhere make the same call; deleteAll takes rows instead of a where clause.
     */
    public static void delete(Context context, String where) {
        DbUtil.delete(context, InfoMessage.class, where);
    }

    public static void deleteWhere(Context context, String where) {
        DbUtil.delete(context, InfoMessage.class, where);
    }

    public static void deleteAll(Context context, List<InfoMessage> messages) {
        DbUtil.deleteAll(context, messages);
    }
}
