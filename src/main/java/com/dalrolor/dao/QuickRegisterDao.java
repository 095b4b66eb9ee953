/*
 * Lists, stores and removes QuickToRegisterEntity rows through DbUtil.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.QuickToRegisterEntity;

import java.util.List;

/** The stored doctors offered for a quick registration. */
public class QuickRegisterDao {
    public static List<QuickToRegisterEntity> getAll(Context context) {
        return DbUtil.queryList(context, QuickToRegisterEntity.class, null, null, false);
    }

    public static void save(Context context, List<QuickToRegisterEntity> entities) {
        DbUtil.saveAll(context, entities);
    }

    /**
     * Deletes only the rows of the given entities, by their ids, and not the whole table; a null
     * list does nothing.
     */
    public static void clear(Context context, List<QuickToRegisterEntity> entities) {
        DbUtil.deleteAll(context, entities);
    }
}
