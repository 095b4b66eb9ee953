/*
 * Tests the family-record tab against the backend replacement. Setup uses start, launch and
 * fragment from ReportObtainTest and picture from RecordUploadTest. Each test seeds the
 * replacement through the app's own API classes or HTTP helper, then drives the tab. It switches
 * member through the dialog list, clicks the tab's buttons and checks the next started activity.
 * The tests cover the member's three most recent records, a report shown on its kind page, a
 * booking listed among treatment records, and a chosen member kept when the member list refreshes.
 */
package com.dalrolor;

import static com.dalrolor.RecordUploadTest.picture;
import static com.dalrolor.ReportObtainTest.fragment;
import static com.dalrolor.ReportObtainTest.launch;
import static com.dalrolor.ReportObtainTest.start;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.ApiClient;
import com.dalrolor.net.FamilyApi;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RegistrationApi;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.activity.FamilyRecordFragment;
import com.dalrolor.ui.activity.records.MedicalActivity;
import com.dalrolor.ui.activity.records.TreatmentRecordsActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/** The family-record tab: a member's recent records, records by kind and treatment records. */
public class FamilyRecordTest extends ScreenTest {

    @Test
    public void switchingToAMemberShowsTheRecentThreeAndItsRecordsByKind() throws Exception {
        MainActivity main = start(this);
        // Takes the member row registered by the user themselves (isregbyself=1) as the one to
        // bind records to.
        Family self = FamilyDao.queryOne(main, "isregbyself=1", null, false);
        Reply reply = new Reply();
        new RequestBuilder<RegistrationApi>().create(RequestBuilder.ApiType.MEDICAL)
                .bindCid(main, reply, self, "330102199001011234");
        // Binding an ID number to the member makes the replacement report three existing records
        // for it.
        assertEquals(3, new JSONObject(reply.await()).getInt("count"));
        UserInfo user = UserDao.getUser(main);
        // The upload form takes the signed-in user's uid and ticket from the local user row, plus
        // the member id as riid.
        Map<String, String> form = new HashMap<String, String>();
        form.put("uid", user.getUid());
        form.put("ticket", user.getTicket());
        form.put("riid", String.valueOf(self.id));
        form.put("hospitalname", "西湖区人民医院");
        form.put("department", "眼科");
        form.put("checktime", "2029-12-01");
        form.put("reporttype", "2");
        reply = new Reply();
        HttpHelper.postFile(ApiUrls.UPLOAD_URL, form, picture("a.jpg"), "a", reply);
        assertEquals("0", new JSONObject(reply.await()).getString("status"));

        main.findViewById(R.id.tab_family).performClick();
        View tab = fragment(main, FamilyRecordFragment.class).getView();
        tab.findViewById(R.id.switch_person).performClick();
        ListView members = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The click passes a freshly built row view for item 0, so the member dialog's listener
        // sees a real row and picks the first member.
        members.performItemClick(members.getAdapter().getView(0, null, members), 0, 0);
        ViewGroup latest = (ViewGroup) tab.findViewById(R.id.recent_item_1);
        // The first recent slot is polled until it shows the expected date, because the tab loads
        // records asynchronously after the switch. The other two slots are then checked without
        // waiting.
        waitUntil(() -> ((TextView) latest.getChildAt(0)).getText().toString().equals("01-08"));
        assertEquals("杭州市第一人民医院", ((TextView) latest.getChildAt(1)).getText().toString());
        assertEquals("01-06", ((TextView) ((ViewGroup) tab.findViewById(R.id.recent_item_2)).getChildAt(0)).getText());
        assertEquals("01-05", ((TextView) ((ViewGroup) tab.findViewById(R.id.recent_item_3)).getChildAt(0)).getText());

        tab.findViewById(R.id.layout_medicalReport).performClick();
        MedicalActivity byKind = next(main, MedicalActivity.class);
        ViewPager kinds = (ViewPager) byKind.findViewById(R.id.vp_list);
        // The by-kind screen opens on page 1 rather than page 0.
        assertEquals(1, kinds.getCurrentItem());
        // The pager is polled because each page loads its list asynchronously.
        waitUntil(() -> pageListing(kinds, "眼科"));
    }

    /** Whether a page of the kinds pager lists one record only, of that department. */
    static boolean pageListing(ViewPager kinds, String department) {
        // Only the pager's attached child pages are searched, so a page that has not been created
        // yet cannot match.
        for (int i = 0; i < kinds.getChildCount(); i++) {
            ListView rows = ((PullToRefreshListView) kinds.getChildAt(i)).getRefreshableView();
            // The wrapped adapter's count excludes header views, so 1 means exactly one record.
            // Its row is then read at adapter position 1, after the header.
            if (rows.getAdapter() != null && ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() == 1
                    && department.equals(((TextView) rows.getAdapter().getView(1, null, rows)
                    .findViewById(R.id.tv_department)).getText().toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theTabOpensTheMembersTreatmentRecordsListingItsBookings() throws Exception {
        MainActivity main = start(this);
        Family self = FamilyDao.queryOne(main, "isregbyself=1", null, false);
        // Real-name entry names the member on the replacement, then a slot of 王建国 is booked for it
        // as the booking screens book it.
        Reply reply = new Reply();
        new RequestBuilder<FamilyApi>().create(RequestBuilder.ApiType.FAMILY)
                .updateRealName(main, String.valueOf(self.id), "张三", reply);
        reply.await();
        reply = new Reply();
        // The booking day is two days ahead, so it is always in the future, and the same string is
        // expected in the row's date.
        String day = LocalDate.now().plusDays(2).toString();
        new RequestBuilder<ApiClient>().create(RequestBuilder.ApiType.NONE)
                .confirmReserve(main, String.valueOf(self.id), "1001", "2", day, "13:30-14:30", reply);
        assertEquals("0", new JSONObject(reply.await()).getString("status"));
        self.name = "张三";
        // Only the name column of the local member row is updated to match the replacement.
        FamilyDao.update(main, self, "name");
        // the tab reloads its members when the member list is saved again, as after real-name entry
        EventBus.getInstance().refreshFamilies();
        settle(100);
        main.findViewById(R.id.tab_family).performClick();
        View tab = fragment(main, FamilyRecordFragment.class).getView();
        tab.findViewById(R.id.switch_person).performClick();
        ListView members = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        members.performItemClick(members.getAdapter().getView(0, null, members), 0, 0);
        tab.findViewById(R.id.guildlogin).performClick();
        TreatmentRecordsActivity treatments = next(main, TreatmentRecordsActivity.class);
        // The treatment screen receives the chosen member's name under the extra key faimyName.
        assertEquals("张三", treatments.getIntent().getStringExtra("faimyName"));
        ListView records = ((PullToRefreshListView) treatments.findViewById(R.id.registerhospital_listview))
                .getRefreshableView();
        waitUntil(() -> records.getAdapter() != null
                && ((HeaderViewListAdapter) records.getAdapter()).getWrappedAdapter().getCount() == 1);
        View row = records.getAdapter().getView(1, null, records);
        // The date cell joins the day with the afternoon slot; the status reads as booked.
        assertEquals(day + " 下午13:30-14:30", ((TextView) row.findViewById(R.id.tv_record_date)).getText().toString());
        assertEquals("已预约", ((TextView) row.findViewById(R.id.tv_record_status)).getText().toString());
        assertEquals("杭州市第一人民医院", ((TextView) row.findViewById(R.id.tv_record_hospital)).getText().toString());
        assertEquals("王建国  主任医师", ((TextView) row.findViewById(R.id.tv_record_doctor)).getText().toString());
    }

    @Test
    public void refreshingTheMembersKeepsTheChosenMemberWhoseRecordsTheTabOpens() throws Exception {
        signUp(ReportObtainTest.MOBILE, "abc123");
        addMember("李四", "父亲", "");
        MainActivity main = launch();
        // The launch is done before the member list is synced; waiting for two local rows ensures
        // the added member is present before the dialog is opened.
        waitUntil(() -> FamilyDao.queryAll(main).size() == 2);
        main.findViewById(R.id.tab_family).performClick();
        View tab = fragment(main, FamilyRecordFragment.class).getView();
        tab.findViewById(R.id.switch_person).performClick();
        ListView members = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Picks the second member at position 1, so the check below shows whether a refresh falls
        // back to the first member.
        members.performItemClick(members.getAdapter().getView(1, null, members), 1, 0);
        // the member list is saved again, as after adding a member or real-name entry
        EventBus.getInstance().refreshFamilies();
        settle(100);
        // After the refresh the name shown on the tab and the name passed to the treatment screen
        // must both still be the second member.
        assertEquals("李四", ((TextView) tab.findViewById(R.id.tv_name)).getText().toString());
        tab.findViewById(R.id.guildlogin).performClick();
        assertEquals("李四", next(main, TreatmentRecordsActivity.class).getIntent().getStringExtra("faimyName"));
    }
}
