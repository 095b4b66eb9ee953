/*
 * Tests real-name verification from the person tab. unverified opens the list of unverified
 * members and waits for its single member. check opens that member's check screen, types an ID
 * number and completes it. The tests cover a successful check, a check made from a cached list
 * while the server is stopped, and a refusal when the member has no real name. Results are checked
 * on the person tab label, in the list and in the server's isauth value.
 */
package com.dalrolor.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.MainActivity;
import com.dalrolor.R;
import com.dalrolor.ui.activity.user.RealName2Activity;
import com.dalrolor.ui.activity.user.RealNameActivity;
import com.dalrolor.ui.activity.user.RealnameGuildlineActivity;

import org.junit.Test;

/** Person tab → 实名认证: the replacement checks a member's name and ID number and marks it verified. */
public class RealNameTest extends FamilyScreenTest {

    /** The list of unverified members, opened from the person tab, once it shows one. */
    private static RealNameActivity unverified(MainActivity main) throws Exception {
        main.findViewById(R.id.btn_realname).performClick();
        RealNameActivity realName = next(main, RealNameActivity.class);
        ListView members = (ListView) realName.findViewById(R.id.realname_listview);
        // The list fills asynchronously; the test waits for exactly one row and for pending
        // replies so later screens see settled data.
        waitUntil(() -> members.getAdapter() != null && members.getAdapter().getCount() == 1);
        waitForReplies();
        return realName;
    }

    /** Checks cid for the first member of the list. */
    private static RealName2Activity check(RealNameActivity realName, String cid) {
        shadowOf((ListView) realName.findViewById(R.id.realname_listview)).performItemClick(0);
        RealName2Activity check = next(realName, RealName2Activity.class);
        ((EditText) check.findViewById(R.id.edt_cid)).setText(cid);
        check.findViewById(R.id.tv_complete).performClick();
        return check;
    }

    @Test
    public void verifiedSelfMemberShowsVerifiedOnThePersonTab() throws Exception {
        signUp(MOBILE, "secret8");
        // The member is named first because a check without a real name is refused, as the last
        // test shows.
        nameSelf("王强");
        MainActivity main = personTab();
        assertEquals("未实名认证", text(main, R.id.id_authentication));

        RealNameActivity list = unverified(main);
        RealName2Activity check = check(list, "330102198504091235");
        waitUntil(check::isFinishing);
        returnResult(list, check);

        waitUntil(() -> text(main, R.id.id_authentication).equals("已实名认证"));
        // Once verified, the member leaves the unverified list and the server's isauth becomes 1.
        assertEquals(0, ((ListView) list.findViewById(R.id.realname_listview)).getAdapter().getCount());
        assertEquals(1, serverMembers().getJSONObject(0).getInt("isauth"));
        list.findViewById(R.id.tv_realname).performClick();
        // The guideline screen's first child view holds its heading, 实名认证须知.
        ViewGroup page = (ViewGroup) ((ViewGroup) next(list, RealnameGuildlineActivity.class)
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("实名认证须知", ((TextView) page.getChildAt(0)).getText().toString());
    }

    @Test
    public void aMemberVerifiedFromTheCachedListLeavesItWhenTheListCouldNotBeFetched() throws Exception {
        signUp(MOBILE, "secret8");
        nameSelf("王强");
        MainActivity main = personTab();
        waitForReplies();
        // With the backend stopped, the list cannot be fetched, yet it still shows the one member
        // it had stored from before.
        backend.stop();
        main.findViewById(R.id.btn_realname).performClick();
        RealNameActivity list = next(main, RealNameActivity.class);
        ListView members = (ListView) list.findViewById(R.id.realname_listview);
        waitForReplies();
        assertEquals(1, members.getAdapter().getCount());

        // The backend is started again so the check itself can succeed; the member then leaves the
        // cached list.
        backend.start();
        RealName2Activity check = check(list, "330102198504091235");
        waitUntil(check::isFinishing);
        returnResult(list, check);
        assertEquals(0, members.getAdapter().getCount());
    }

    @Test
    public void refusedCheckShowsTheReplacementsMessage() throws Exception {
        signUp(MOBILE, "secret8");
        MainActivity main = personTab();

        RealName2Activity check = check(unverified(main), "330102198504091235");
        // Without a real name the check is refused with the server's 请先填写真实姓名 message, the screen
        // stays open, and isauth stays 0.
        waitUntil(() -> toasts().contains("请先填写真实姓名"));
        assertFalse(check.isFinishing());
        assertEquals("未实名认证", text(main, R.id.id_authentication));
        assertEquals(0, serverMembers().getJSONObject(0).getInt("isauth"));
    }
}
