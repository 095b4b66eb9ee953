/*
 * Drives the app's screens and its request clients against the backend to check how obtained
 * reports are analysed: the family tab's counts of abnormal reports and indexes, a report's
 * abnormal and normal items, an indicator's reference range, and the reminder of unread reports.
 * Each test starts with start(this), which signs MOBILE up and launches MainActivity. obtainByCard
 * then fetches the medical card's two reports for the self member, so the later screens and
 * queries have data to show.
 */
package com.dalrolor;

import static com.dalrolor.ReportObtainTest.MOBILE;
import static com.dalrolor.ReportObtainTest.fragment;
import static com.dalrolor.ReportObtainTest.lastToast;
import static com.dalrolor.ReportObtainTest.pickSelf;
import static com.dalrolor.ReportObtainTest.start;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.dao.FamilyDao;
import com.dalrolor.entities.Family;
import com.dalrolor.net.ApiClient;
import com.dalrolor.net.RegistrationApi;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.activity.FamilyRecordFragment;
import com.dalrolor.ui.activity.MainFragment;
import com.dalrolor.ui.activity.records.ObtainRecordActivity;
import com.dalrolor.ui.activity.user.ExceptionIndexActivity;
import com.dalrolor.ui.activity.user.ExceptionIndicatorActivity;
import com.dalrolor.ui.activity.user.ExceptionReportActivity;
import com.dalrolor.ui.activity.user.ReportDetailsActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The analysis of obtained reports (exception reports, exception indexes, an indicator's
 * explanation) and the reminder of unread ones.
 */
public class ReportAnalysisTest extends ScreenTest {

    @Test
    public void familyTabListsExceptionReportsAndIndexesAndExplainsAnIndicator() throws Exception {
        MainActivity main = start(this);
        // The card's two reports are obtained first; the expected counts of 2 below come from this
        // data.
        obtainByCard(main);
        main.findViewById(R.id.tab_family).performClick();
        View tab = fragment(main, FamilyRecordFragment.class).getView();
        tab.findViewById(R.id.switch_person).performClick();
        ListView members = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The row view is built through the adapter so the click carries a real view; position 0
        // is the member whose counts the tab then loads.
        members.performItemClick(members.getAdapter().getView(0, null, members), 0, 0);
        TextView reportCount = (TextView) tab.findViewById(R.id.tv_numOfExReports);
        TextView indexCount = (TextView) tab.findViewById(R.id.tv_numOfItems);
        // Both counts are filled in later, so the test waits for the two labels instead of
        // asserting at once.
        waitUntil(() -> reportCount.getText().toString().equals("异常报告(2)")
                && indexCount.getText().toString().equals("异常指标(2)"));

        tab.findViewById(R.id.tv_exceptionreport_more).performClick();
        ExceptionReportActivity reports = next(main, ExceptionReportActivity.class);
        ListView reportList = (ListView) reports.findViewById(R.id.list_items);
        waitUntil(() -> reportList.getCount() == 2);
        // A null view is enough for this list; the click opens the first report's detail, and the
        // test only checks that its abnormal list fills.
        reportList.performItemClick(null, 0, 0);
        ReportDetailsActivity detail = next(reports, ReportDetailsActivity.class);
        waitUntil(() -> ((ListView) detail.findViewById(R.id.list_abnormal)).getCount() > 0);

        tab.findViewById(R.id.tv_exceptionIndex_more).performClick();
        ExceptionIndexActivity indexes = next(main, ExceptionIndexActivity.class);
        ListView indexList = ((PullToRefreshListView) indexes.findViewById(R.id.registerhospital_listview))
                .getRefreshableView();
        // The count also includes the views the pull-to-refresh list adds around its rows, so more
        // than two are awaited and position 1 is clicked rather than 0.
        waitUntil(() -> indexList.getAdapter() != null && indexList.getCount() > 2);
        indexList.performItemClick(null, 1, 0);
        ExceptionIndicatorActivity indicator = next(indexes, ExceptionIndicatorActivity.class);
        TextView range = (TextView) indicator.findViewById(R.id.reference_ranges);
        waitUntil(() -> range.getText().length() > 0);
        assertEquals("白细胞计数", ((TextView) indicator.findViewById(R.id.textView2)).getText().toString());
        // The indicator screen shows the name and the reference range loaded for the index picked.
        assertEquals("3.5-9.5", range.getText().toString());
    }

    @Test
    public void abnormalAndNormalResultsFollowTheReferenceRanges() throws Exception {
        MainActivity main = start(this);
        Family self = obtainByCard(main);
        // ApiType.NONE gives the client whose queryReportDetail is called directly, without going
        // through the screens.
        ApiClient api = new RequestBuilder<ApiClient>().create(RequestBuilder.ApiType.NONE);
        Reply reply = new Reply();
        // Report 30001 holds two items in itemList, of which exactly one is listed in exItemList
        // with its result marked by an upward arrow.
        api.queryReportDetail(main, String.valueOf(self.id), "30001", reply);
        JSONObject detail = new JSONObject(reply.await()).getJSONObject("data");
        JSONArray abnormal = detail.getJSONArray("exItemList");
        assertEquals(1, abnormal.length());
        assertEquals("白细胞计数", abnormal.getJSONObject(0).getString("projectName"));
        assertEquals("11.2 10^9/L ↑", abnormal.getJSONObject(0).getString("checkResult"));
        assertEquals(2, detail.getJSONArray("itemList").length());

        reply = new Reply();
        api.queryReportDetail(main, String.valueOf(self.id), "30003", reply);
        // Report 30003 has no interpretation, so only the msg field is checked.
        assertEquals("该报告暂无解读结果", new JSONObject(reply.await()).getString("msg"));
    }

    @Test
    public void reportReminderListsTheMembersUnreadReports() throws Exception {
        MainActivity main = start(this);
        fragment(main, MainFragment.class).getView().findViewById(R.id.layout_Reportremind).performClick();
        ObtainRecordActivity remind = next(main, ObtainRecordActivity.class);
        assertEquals(MOBILE, ((TextView) remind.findViewById(R.id.edt_phone)).getText().toString());
        pickSelf(remind);
        // The reminder opens the obtain screen with MOBILE filled in; confirming after picking the
        // self member shows the unread reports in a toast.
        remind.findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> lastToast() != null);
        assertEquals("您有2份报告未读：血常规(2030-01-05)、生化(2030-01-06)", lastToast());

        // Report 30001's detail is read here, and the test expects that to leave only the other
        // report unread on the next confirm.
        Family self = obtainByCard(main);
        Reply reply = new Reply();
        new RequestBuilder<ApiClient>().create(RequestBuilder.ApiType.NONE)
                .queryReportDetail(main, String.valueOf(self.id), "30001", reply);
        reply.await();
        remind.findViewById(R.id.btn_confirm).performClick();
        // lastToast keeps returning the previous toast until a new one appears, so the test waits
        // for the text to change.
        waitUntil(() -> !lastToast().startsWith("您有2份"));
        assertEquals("您有1份报告未读：生化(2030-01-06)", lastToast());
    }

    /** Obtains the two reports of MOBILE's medical card at the home tab's hospital for the self member. */
    static Family obtainByCard(MainActivity main) throws Exception {
        // The member the where clause isregbyself=1 selects is returned, so callers can pass its
        // id to later queries.
        Family self = FamilyDao.queryOne(main, "isregbyself=1", null, false);
        Reply reply = new Reply();
        new RequestBuilder<RegistrationApi>().create(RequestBuilder.ApiType.MEDICAL).queryBarcodeReport(main, reply,
                MOBILE, "宁波市临床检验中心", "PSA1608020301", self, "6001234567");
        // A count of 2 confirms that both reports were found before callers rely on them.
        assertEquals(2, new JSONObject(reply.await()).getInt("count"));
        return self;
    }
}
