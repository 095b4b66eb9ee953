/*
 * Reads, fills and empties the stored Category rows, each method one DbUtil call with the Category
 * class.
 */
package com.dalrolor.dao;

import android.content.Context;

import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.Category;

import java.util.List;

/** The stored message categories of the message tab. */
public class CategoryCache {
    public static List<Category> queryAll(Context context) {
        return DbUtil.queryList(context, Category.class, null, null, false);
    }

    public static void insertAll(Context context, List<Category> categories) {
        DbUtil.insertAll(context, categories);
    }

    /**
     * Hands DbUtil.delete a null where clause rather than a list of rows.
     */
    public static void deleteAll(Context context) {
        DbUtil.delete(context, Category.class, null);
    }
}
