/*
 * Maps entity classes onto tables of one SQLite database by reflection, giving the DAO classes
 * insert, update, save, delete and query. Every public call goes through table(), which opens the
 * shared helper when first needed. table() runs CREATE TABLE IF NOT EXISTS once per class and
 * remembers the class until close(). values() turns an entity into ContentValues, and read() turns
 * cursor rows back into new entities; both walk the field map from columns(). Rows are found
 * either by their id column (idWhere) or by a caller's where clause, which is passed with no bound
 * arguments.
 */
package com.dalrolor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrolor.entities.PdfModel;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores the annotated entities in one SQLite database: a table per class (@Table, or the class
 * name), a column per @Column field and the @Id field as the row id. Tables are made on first use.
 * Queries take a where clause, an order by list and whether that order is descending.
 */
public class DbUtil {
    private static final String DB_NAME = "dalrolor.db";
    /**
     * Shared by every call and made lazily in db(); null before the first call and again after
     * close().
     */
    private static SQLiteOpenHelper helper;
    /**
     * Classes whose CREATE TABLE has already run against the current helper.
     */
    private static final Set<Class<?>> created = new HashSet<Class<?>>();

    /**
     * Synchronized so two threads never build two helpers. The helper keeps the application
     * context rather than the caller's.
     */
    private static synchronized SQLiteDatabase db(Context context) {
        if (helper == null) {
            helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
                // Nothing is created up front: table() makes each table when its class is first
                // used. With version 1 and an empty upgrade, a table that already exists is left
                // as it is when fields change.
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        // Opens the database on the first call, creating the file when it is missing; later calls
        // get the same open instance.
        return helper.getWritableDatabase();
    }

    /** Closes the database; the next call opens it again. */
    public static synchronized void close() {
        if (helper != null) {
            helper.close();
            helper = null;
            // Cleared so that, after reopening, each class runs its CREATE TABLE IF NOT EXISTS
            // again, which leaves existing tables untouched.
            created.clear();
        }
    }

    private static String tableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        // An empty @Table name falls back to the simple class name, as does a class with no
        // @Table.
        return table != null && table.name().length() > 0 ? table.name() : type.getSimpleName();
    }

    /** Stored fields by column name, the id first; a field hides one of its name further up. */
    private static Map<String, Field> columns(Class<?> type) {
        Map<String, Field> map = new LinkedHashMap<String, Field>();
        Set<String> names = new HashSet<String>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // names records every instance field name seen, annotated or not. So a subclass
                // field hides a same-named field further up even when the subclass field is not
                // stored itself.
                if (Modifier.isStatic(f.getModifiers()) || !names.add(f.getName())) {
                    continue;
                }
                String name = columnName(f);
                // Unannotated fields give null and are skipped; a later field that maps to a
                // column name already taken is dropped.
                if (name != null && !map.containsKey(name)) {
                    f.setAccessible(true);
                    // The map is rebuilt with the id first, so CREATE TABLE lists the primary key
                    // first and idField finds it at once.
                    if (f.getAnnotation(Id.class) != null) {
                        Map<String, Field> withId = new LinkedHashMap<String, Field>();
                        withId.put(name, f);
                        withId.putAll(map);
                        map = withId;
                    } else {
                        map.put(name, f);
                    }
                }
            }
        }
        return map;
    }

    private static String columnName(Field f) {
        // @Id wins over @Column on the same field; an empty column attribute means the Java field
        // name is used.
        Id id = f.getAnnotation(Id.class);
        if (id != null) {
            return id.column().length() > 0 ? id.column() : f.getName();
        }
        Column column = f.getAnnotation(Column.class);
        if (column != null) {
            return column.column().length() > 0 ? column.column() : f.getName();
        }
        return null;
    }

    private static Field idField(Class<?> type) {
        for (Field f : columns(type).values()) {
            if (f.getAnnotation(Id.class) != null) {
                return f;
            }
        }
        return null;
    }

    /**
     * The types stored as INTEGER: whole numbers and booleans, with booleans written as 1 or 0.
     */
    private static boolean isNumber(Class<?> t) {
        return t == int.class || t == long.class || t == short.class || t == Integer.class || t == Long.class
                || t == Short.class || t == boolean.class || t == Boolean.class;
    }

    private static synchronized SQLiteDatabase table(Context context, Class<?> type) {
        SQLiteDatabase db = db(context);
        // add returns false for a class already seen, so the CREATE statement runs once per class
        // for each open helper.
        if (created.add(type)) {
            // Table and column names are wrapped in double quotes, so names that are SQL keywords
            // still work.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + tableName(type) + "\" (");
            boolean first = true;
            for (Map.Entry<String, Field> e : columns(type).entrySet()) {
                Class<?> t = e.getValue().getType();
                sql.append(first ? "" : ", ").append('"').append(e.getKey()).append('"');
                if (e.getValue().getAnnotation(Id.class) != null) {
                    // A numeric id becomes an AUTOINCREMENT key that SQLite assigns; an id of any
                    // other type is a text key that the entity must supply.
                    sql.append(isNumber(t) ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " TEXT PRIMARY KEY");
                } else if (isNumber(t)) {
                    sql.append(" INTEGER");
                } else if (t == double.class || t == float.class || t == Double.class || t == Float.class) {
                    sql.append(" REAL");
                } else {
                    sql.append(" TEXT");
                }
                first = false;
            }
            // For example, a class T with an int id, a String name and a double price gives CREATE
            // TABLE IF NOT EXISTS "T" ("id" INTEGER PRIMARY KEY AUTOINCREMENT, "name" TEXT,
            // "price" REAL).
            db.execSQL(sql.append(")").toString());
        }
        return db;
    }

    private static ContentValues values(Object entity, String... only) {
        ContentValues values = new ContentValues();
        Set<String> wanted = new HashSet<String>();
        // The names in only are matched without regard to case; an empty only means every column
        // is written.
        for (String name : only) {
            wanted.add(name.toLowerCase());
        }
        try {
            for (Map.Entry<String, Field> e : columns(entity.getClass()).entrySet()) {
                Field f = e.getValue();
                boolean isId = f.getAnnotation(Id.class) != null;
                // A numeric id is always left out, so insert lets SQLite assign it and update
                // never changes it. A text id is always written, even when only limits the
                // columns. For example, only = {"Name"} on an entity with a text id, name and age
                // gives id and name but not age.
                if (isId ? isNumber(f.getType()) : !wanted.isEmpty() && !wanted.contains(e.getKey().toLowerCase())) {
                    continue;
                }
                Object v = f.get(entity);
                if (v == null) {
                    values.putNull(e.getKey());
                } else if (v instanceof Boolean) {
                    // Booleans are written as 1 or 0, matching read()'s test for nonzero.
                    values.put(e.getKey(), ((Boolean) v) ? 1 : 0);
                } else if (v instanceof Double || v instanceof Float) {
                    values.put(e.getKey(), ((Number) v).doubleValue());
                } else if (v instanceof Number) {
                    // Every other Number is written as its long value.
                    values.put(e.getKey(), ((Number) v).longValue());
                } else {
                    // Anything else is written as its text. read() sets only String fields from
                    // text, so fields of other types come back at their default.
                    values.put(e.getKey(), String.valueOf(v));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /** Stores the entity as a new row and gives a numeric id field the row's id. */
    public static long insert(Context context, Object entity) {
        // The numeric id column is absent from the values, so SQLite picks the next id; insert
        // gives -1 when the row cannot be stored.
        long rowId = table(context, entity.getClass()).insert(tableName(entity.getClass()), null, values(entity));
        Field id = idField(entity.getClass());
        try {
            // The new id is written back so that a later update, save or delete of the same object
            // finds its row. For example, an entity with int id 0 stored as row 12 ends with id
            // 12.
            if (rowId != -1 && id != null && isNumber(id.getType())) {
                // The id is narrowed to the field's type: long stays long, short becomes short,
                // and anything else becomes int.
                if (id.getType() == long.class || id.getType() == Long.class) {
                    id.set(entity, rowId);
                } else if (id.getType() == short.class || id.getType() == Short.class) {
                    id.set(entity, (short) rowId);
                } else {
                    id.set(entity, (int) rowId);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return rowId;
    }

    /**
     * Each entity is inserted on its own, with no shared transaction, so an exception partway
     * through leaves the earlier rows stored.
     */
    public static void insertAll(Context context, List<?> entities) {
        if (entities == null) {
            return;
        }
        for (Object entity : entities) {
            insert(context, entity);
        }
    }

    public static void saveAll(Context context, List<?> entities) {
        if (entities == null) {
            return;
        }
        for (Object entity : entities) {
            save(context, entity);
        }
    }

    /**
     * Deletes only each entity's own row, by id; the rest of the table stays.
     */
    public static void deleteAll(Context context, List<?> entities) {
        if (entities == null) {
            return;
        }
        for (Object entity : entities) {
            delete(context, entity);
        }
    }

    /**
     * Adds the entity's id value as text to args and returns an equality on the quoted id column.
     * For example, an id column named id holding 7 gives "id"=? with the argument 7.
     */
    private static String idWhere(Object entity, List<String> args) {
        Field id = idField(entity.getClass());
        try {
            args.add(String.valueOf(id.get(entity)));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return "\"" + columnName(id) + "\"=?";
    }

    /** Writes the given columns (all when none are named) of the row with the entity's id. */
    public static int update(Context context, Object entity, String... columns) {
        // The entity must carry the id it got from insert or from a read. The result is the number
        // of rows changed, which is 0 when no row has that id.
        List<String> args = new ArrayList<String>();
        String where = idWhere(entity, args);
        return table(context, entity.getClass()).update(tableName(entity.getClass()), values(entity, columns),
                where, args.toArray(new String[0]));
    }

    /**
     * Writes the given columns (all when none are named) over the first row whose key column holds
     * the entity's value, giving the entity that row's id; false when there is no such row.
     */
    public static boolean updateBy(Context context, Object entity, String key, String... columns) {
        // UserDao.saveUser calls this with the key uid: it finds the stored row for that uid,
        // copies that row's id into the entity, then updates by id.
        Class<?> type = entity.getClass();
        Field id = idField(type);
        try {
            // key is a column name. The entity's value for it is bound as text, and the limit of 1
            // keeps only the first matching row.
            Cursor cursor = table(context, type).query(tableName(type), null, "\"" + key + "\"=?",
                    new String[]{String.valueOf(columns(type).get(key).get(entity))}, null, null, null, "1");
            List<?> rows;
            try {
                rows = read(cursor, type);
            } finally {
                cursor.close();
            }
            if (rows.isEmpty()) {
                // With no matching row the entity is left unchanged, and the caller decides what
                // to do; UserDao inserts it.
                return false;
            }
            // The entity may be a fresh object with a default id, so it takes the stored row's id
            // before update() matches on it.
            id.set(entity, id.get(rows.get(0)));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        update(context, entity, columns);
        return true;
    }

    /** Sets one column to the value in every row the where clause matches. */
    public static int updateWhere(Context context, Class<?> type, String where, String column, String value) {
        // The value is put as text, and SQLite converts it by the column's affinity. The where
        // clause has no bound arguments, and a null where updates every row.
        ContentValues values = new ContentValues();
        values.put(column, value);
        return table(context, type).update(tableName(type), values, where, null);
    }

    /** Updates the row with the entity's id, or inserts the entity when there is no such row. */
    public static void save(Context context, Object entity) {
        // The update writes every column. When no row has the entity's id, the entity is inserted
        // instead; a numeric id is then replaced by the id SQLite assigns.
        if (update(context, entity) == 0) {
            insert(context, entity);
        }
    }

    /**
     * Deletes the row with the entity's id and returns how many rows went, which for a primary key
     * is 0 or 1.
     */
    public static int delete(Context context, Object entity) {
        List<String> args = new ArrayList<String>();
        String where = idWhere(entity, args);
        return table(context, entity.getClass()).delete(tableName(entity.getClass()), where, args.toArray(new String[0]));
    }

    public static int delete(Context context, Class<?> type, String where) {
        // where goes in as written, with no arguments; null deletes every row of the class's
        // table, as MessageDao.deleteAll relies on.
        return table(context, type).delete(tableName(type), where, null);
    }

    public static void execSQL(Context context, String sql) {
        // Runs straight on the open database without making any table first.
        db(context).execSQL(sql);
    }

    /** Runs a raw query on the tables of the given classes, which are made first if missing. */
    public static Cursor rawQuery(Context context, String sql, Class<?>... types) {
        // Each class's table is made first, so the query does not fail on a missing table; the
        // caller must close the returned cursor.
        for (Class<?> type : types) {
            table(context, type);
        }
        return db(context).rawQuery(sql, null);
    }

    private static String order(String orderBy, boolean desc) {
        if (orderBy == null || orderBy.trim().length() == 0) {
            // A missing or blank order gives SQLite's own row order.
            return null;
        }
        if (!desc) {
            return orderBy;
        }
        StringBuilder sb = new StringBuilder();
        // desc applies to every comma-separated part: "date,id" becomes "date DESC,id DESC".
        for (String part : orderBy.split(",")) {
            sb.append(sb.length() == 0 ? "" : ",").append(part.trim()).append(" DESC");
        }
        return sb.toString();
    }

    public static <T> List<T> queryList(Context context, Class<T> type, String where, String orderBy, boolean desc) {
        return query(context, type, where, orderBy, desc, null);
    }

    /** Like queryList, but at most limit rows after skipping offset rows. */
    public static <T> List<T> queryList(Context context, Class<T> type, String where, String orderBy, boolean desc,
                                        int limit, int offset) {
        // SQLite reads the limit "offset,count" as skip offset, then take count. For example,
        // limit 20 with offset 40 gives "40,20", which returns rows 41 to 60.
        return query(context, type, where, orderBy, desc, offset + "," + limit);
    }

    public static <T> T queryOne(Context context, Class<T> type, String where, String orderBy, boolean desc) {
        // With no match the list is empty and null is returned.
        List<T> list = query(context, type, where, orderBy, desc, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /** The first stored PdfModel that matches, or null. */
    public static PdfModel queryOne(Context context, String where, String orderBy, boolean desc) {
        // A call with these four arguments and no class picks this overload, which is fixed to
        // PdfModel.
        return queryOne(context, PdfModel.class, where, orderBy, desc);
    }

    private static <T> List<T> query(Context context, Class<T> type, String where, String orderBy, boolean desc,
                                     String limit) {
        // The where clause has no bound arguments, so callers write values into it; a null where
        // matches every row.
        Cursor cursor = table(context, type).query(tableName(type), null, where, null, null, null,
                order(orderBy, desc), limit);
        try {
            return read(cursor, type);
        } finally {
            // The entities hold plain field values with no tie to the cursor, so the cursor can be
            // closed before the list is returned.
            cursor.close();
        }
    }

    /** Makes an entity of each row, setting the fields whose columns the cursor holds. */
    private static <T> List<T> read(Cursor cursor, Class<T> type) {
        List<T> list = new ArrayList<T>();
        Map<String, Field> columns = columns(type);
        try {
            while (cursor.moveToNext()) {
                // Needs an accessible no-argument constructor; without one, the failure is
                // rethrown as IllegalStateException.
                T entity = type.newInstance();
                for (Map.Entry<String, Field> e : columns.entrySet()) {
                    int index = cursor.getColumnIndex(e.getKey());
                    // A column absent from the cursor, or NULL in this row, leaves the field at
                    // its default, such as 0 or null.
                    if (index < 0 || cursor.isNull(index)) {
                        continue;
                    }
                    Field f = e.getValue();
                    Class<?> t = f.getType();
                    if (t == int.class || t == Integer.class) {
                        f.set(entity, cursor.getInt(index));
                    } else if (t == long.class || t == Long.class) {
                        f.set(entity, cursor.getLong(index));
                    } else if (t == short.class || t == Short.class) {
                        f.set(entity, cursor.getShort(index));
                    } else if (t == boolean.class || t == Boolean.class) {
                        // Any nonzero integer reads back as true, matching the 1 or 0 that
                        // values() writes.
                        f.set(entity, cursor.getInt(index) != 0);
                    } else if (t == double.class || t == Double.class) {
                        f.set(entity, cursor.getDouble(index));
                    } else if (t == float.class || t == Float.class) {
                        f.set(entity, cursor.getFloat(index));
                    } else if (t == String.class) {
                        f.set(entity, cursor.getString(index));
                    }
                }
                list.add(entity);
            }
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }
}
