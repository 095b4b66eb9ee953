package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.UserInfo;

import java.util.List;

/**
 * The accounts that have logged in on this device. The current user is the row with state 0: a
 * login gives every other account state 1 and a logout gives the current one state 1. A user is
 * saved over the row with the same uid.
 */
public class UserDao {
    private static final String CURRENT = "state=0";

    public static UserInfo getCurrentUser(Context context) {
        return DbUtil.queryOne(context, UserInfo.class, CURRENT, null, false);
    }

    public static UserInfo getCurrent(Context context) {
        return getCurrentUser(context);
    }

    public static UserInfo getUser(Context context) {
        return getCurrentUser(context);
    }

    public static UserInfo getUserInfo(Context context) {
        return getCurrentUser(context);
    }

    public static UserInfo getInstance(Context context) {
        return getCurrentUser(context);
    }

    public static UserInfo queryCurrentUser(Context context) {
        return getCurrentUser(context);
    }

    public static UserInfo queryUserInfo(Context context) {
        return getCurrentUser(context);
    }

    public static UserInfo queryUser(Context context) {
        return getCurrentUser(context);
    }

    public static UserInfo queryUser(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, UserInfo.class, where, orderBy, desc);
    }

    public static UserInfo query(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, UserInfo.class, where, orderBy, desc);
    }

    public static UserInfo queryOne(Context context, String where, String orderBy, boolean desc) {
        return DbUtil.queryOne(context, UserInfo.class, where, orderBy, desc);
    }

    public static List<UserInfo> queryAll(Context context) {
        return DbUtil.queryList(context, UserInfo.class, null, null, false);
    }

    public static List<UserInfo> queryAllUsers(Context context) {
        return DbUtil.queryList(context, UserInfo.class, null, null, false);
    }

    /** Writes the given columns (all when none are named) over the row with the user's uid, or inserts the user. */
    public static void saveUser(Context context, UserInfo user, String... columns) {
        if (!DbUtil.updateBy(context, user, "uid", columns)) {
            DbUtil.insert(context, user);
        }
    }

    public static void save(Context context, UserInfo user) {
        saveUser(context, user);
    }

    public static void saveUserInfo(Context context, UserInfo user) {
        saveUser(context, user);
    }

    public static void update(Context context, UserInfo user, String... columns) {
        DbUtil.update(context, user, columns);
    }

    public static void updateUser(Context context, UserInfo user, String... columns) {
        DbUtil.update(context, user, columns);
    }

    public static void update(Context context, List<UserInfo> users, String... columns) {
        for (UserInfo user : users) {
            DbUtil.update(context, user, columns);
        }
    }

    public static void updateUsers(Context context, List<UserInfo> users, String... columns) {
        update(context, users, columns);
    }
}
