/*
 * Runs DbUtil's generic calls on ReportCategory rows in SQLite. Each test starts from a freshly
 * opened database and an emptied table, then checks that insert writes the new row id back into
 * the entity, that queryList applies where, order, direction, limit and offset, that update writes
 * only the columns it is given, and that delete returns the number of rows removed.
 */
package com.dalrolor.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.dalrolor.entities.ReportCategory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** DbUtil against SQLite: ids, where and order, named-column updates, deletes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DbUtilTest {
    private Context context;

    @Before
    public void setUp() {
        // The database handle is static and may still be open; closing it first makes this test
        // reopen it.
        DbUtil.close();
        context = RuntimeEnvironment.getApplication();
        // Emptying the table does not reset ids, so only their order and spacing are checked,
        // never a fixed value.
        DbUtil.delete(context, ReportCategory.class, null);
    }

    @After
    public void tearDown() {
        DbUtil.close();
    }

    private ReportCategory insert(int rid, String name) {
        ReportCategory category = new ReportCategory();
        category.rid = rid;
        category.name = name;
        DbUtil.insert(context, category);
        return category;
    }

    @Test
    public void insertGivesEachRowItsId() {
        ReportCategory first = insert(1, "a");
        ReportCategory second = insert(2, "b");
        assertTrue(first.id > 0);
        // Consecutive inserts get ids that are one apart.
        assertEquals(first.id + 1, second.id);
        assertEquals("b", DbUtil.queryOne(context, ReportCategory.class, "id=" + second.id, null, false).name);
    }

    @Test
    public void queryListFiltersAndOrdersDescending() {
        insert(2, "b");
        insert(1, "a");
        insert(3, "c");
        // "rid>1" drops "a", and true sorts descending, so "c" comes before "b".
        List<ReportCategory> list = DbUtil.queryList(context, ReportCategory.class, "rid>1", "rid", true);
        assertEquals(2, list.size());
        assertEquals("c", list.get(0).name);
        assertEquals("b", list.get(1).name);
        // From rids 1, 2 and 3 in ascending order, 2 is the limit and 1 the offset: skipping one
        // row and taking two gives 2 then 3.
        List<ReportCategory> page = DbUtil.queryList(context, ReportCategory.class, null, "rid", false, 2, 1);
        assertEquals(2, page.size());
        assertEquals(2, page.get(0).rid);
        assertEquals(3, page.get(1).rid);
    }

    @Test
    public void updateWritesOnlyTheNamedColumns() {
        ReportCategory category = insert(5, "old");
        category.rid = 99;
        category.name = "new";
        // Returns the number of rows changed; the row is found by category.id, and only "name" is
        // written, so the in-memory rid of 99 never reaches the table.
        assertEquals(1, DbUtil.update(context, category, "name"));
        ReportCategory stored = DbUtil.queryOne(context, ReportCategory.class, "id=" + category.id, null, false);
        assertEquals("new", stored.name);
        assertEquals(5, stored.rid);
    }

    @Test
    public void deleteRemovesTheEntityOrTheMatchingRows() {
        ReportCategory first = insert(1, "a");
        insert(2, "b");
        insert(3, "c");
        // Deleting an entity matches its id and returns 1; deleting with a where clause returns
        // the count of matching rows.
        assertEquals(1, DbUtil.delete(context, first));
        assertNull(DbUtil.queryOne(context, ReportCategory.class, "id=" + first.id, null, false));
        assertEquals(1, DbUtil.delete(context, ReportCategory.class, "rid=2"));
        List<ReportCategory> left = DbUtil.queryList(context, ReportCategory.class, null, null, false);
        assertEquals(1, left.size());
        assertEquals(3, left.get(0).rid);
    }
}
