/*
 * Checks FamilyDao's save and update against rows that share a server familyid, and UserDao's
 * choice of current user across several logins. Setup closes the open database and empties both
 * tables, so the ids and counts asserted below start from nothing. Logins go through LoginStore,
 * so the user rows are the ones the app itself writes on login.
 */
package com.dalrolor.dao;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.dalrolor.common.utils.LoginStore;
import com.dalrolor.db.DbUtil;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** FamilyDao writes a member over its familyid row; UserDao's current user follows the logins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DaoTest {
    private Context context;

    @Before
    public void setUp() {
        // DbUtil keeps its database open in a static field; closing it makes this test open it
        // afresh.
        DbUtil.close();
        context = RuntimeEnvironment.getApplication();
        // A null where clause deletes every row of the table.
        DbUtil.delete(context, Family.class, null);
        DbUtil.delete(context, UserInfo.class, null);
    }

    @After
    public void tearDown() {
        DbUtil.close();
    }

    private static Family member(int familyId, String name) {
        Family family = new Family();
        // id is the server's familyid; the table's own key is localId.
        family.id = familyId;
        family.userId = 1;
        family.name = name;
        return family;
    }

    @Test
    public void savingAParsedFamilyUpdatesTheRowWithItsFamilyId() {
        Family stored = member(7, "old");
        FamilyDao.insert(context, stored);
        FamilyDao.insert(context, member(8, "other"));

        Family parsed = member(7, "new");
        // No third row appears: save finds the row with familyid 7, updates it and copies that
        // row's localId into parsed.
        FamilyDao.save(context, parsed);

        // Ordered by familyid ascending, so index 0 is member 7.
        List<Family> all = FamilyDao.queryList(context, "userID=1", "familyid", false);
        assertEquals(2, all.size());
        assertEquals("new", all.get(0).name);
        assertEquals(stored.localId, all.get(0).localId);
        assertEquals(stored.localId, parsed.localId);

        Family cid = member(7, "ignored");
        cid.cid = "110";
        // This object's localId was never set, yet the familyid 7 row gets the new cid while
        // keeping the name "new", so only the cid column is written, to the row found by familyid.
        FamilyDao.update(context, cid, "cid");
        Family row = FamilyDao.queryOne(context, "familyid=7", null, false);
        assertEquals("110", row.cid);
        assertEquals("new", row.name);
    }

    private void login(String uid) {
        // Each uid gets its own token and a mobile ending in the uid.
        LoginStore.saveLoginInfo(context, "{\"status\":\"0\",\"data\":{\"uid\":\"" + uid + "\",\"token\":\"t" + uid
                + "\",\"mobile\":\"1380000000" + uid + "\"}}", "pw");
    }

    @Test
    public void theLastLoginIsTheCurrentUser() {
        login("1");
        login("2");
        assertEquals("2", UserDao.getCurrentUser(context).uid);
        // The user who is no longer current is expected to have state 1.
        assertEquals(1, UserDao.queryUser(context, "uid='1'", null, false).state);

        login("1");
        assertEquals("1", UserDao.getCurrentUser(context).uid);
        assertEquals(1, UserDao.queryUser(context, "uid='2'", null, false).state);
        // Logging in as uid 1 again reuses its row instead of adding a third.
        assertEquals(2, UserDao.queryAllUsers(context).size());
    }
}
