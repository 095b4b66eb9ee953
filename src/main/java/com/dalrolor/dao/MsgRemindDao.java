/*
 * Reads and writes MsgRemind rows through DbUtil, one call each.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.MsgRemind;

/** The stored ring setting for new messages, one row per user. */
public class MsgRemindDao {
    public static MsgRemind query(Context context, String where, String orderBy, boolean desc) {
        // Null when no row matches.
        return DbUtil.queryOne(context, MsgRemind.class, where, orderBy, desc);
    }

    public static void insert(Context context, MsgRemind remind) {
        DbUtil.insert(context, remind);
    }

    public static void update(Context context, MsgRemind remind) {
        // Writes every column of the row with the remind's id; changes nothing when no row has
        // that id.
        DbUtil.update(context, remind);
    }
}
