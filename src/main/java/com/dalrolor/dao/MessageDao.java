/*
 * Reads, stores and clears Message rows through DbUtil, passing each argument straight through.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.Message;

import java.util.List;

/** The stored push messages. */
public class MessageDao {
    public static List<Message> query(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryList(context, Message.class, where, orderBy, desc);
    }

    public static List<Message> queryAll(Context context) {
        // A null where and order give every row in SQLite's own order.
        return DbUtil.queryList(context, Message.class, null, null, false);
    }

    public static void insertAll(Context context, List<Message> messages) {
        DbUtil.insertAll(context, messages);
    }

    /**
     * Each message updates the row with its id, or is inserted when there is none.
     */
    public static void saveAll(Context context, List<Message> messages) {
        DbUtil.saveAll(context, messages);
    }

    public static void deleteAll(Context context) {
        // A null where clause deletes every Message row.
        DbUtil.delete(context, Message.class, null);
    }
}
