/*
 * Gives the current user: the stored UserInfo row with state 0, or null when no row has that
 * state.
 */
package com.dalrolor.data;

import android.content.Context;

import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.UserInfo;

/** Gives the signed-in user. */
public class UserManager {
    public static UserInfo getInstance(Context context) {
        return UserDao.getCurrentUser(context);
    }
}
