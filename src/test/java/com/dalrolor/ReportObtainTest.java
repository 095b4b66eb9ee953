/*
 * Checks the ways the app obtains a hospital's reports: by mobile and SMS code, by a scanned QR
 * code or barcode, by medical card, by ID card through the quick query and the ID query, and the
 * refusals for unknown numbers and cards. It also checks how the family tab shows a second
 * member's reports and how a reminder message leads back to the last hospital. Tests drive real
 * activities under Robolectric, follow each started activity with next, and call the request
 * clients directly where only the reply matters. Every test but one begins with start, so MOBILE
 * is signed up and the home tab has stored the hospitals and members before any screen is used.
 * The static helpers here are shared by the other report tests.
 */
package com.dalrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.HospitalDao;
import com.dalrolor.dao.MedicalCardDao;
import com.dalrolor.entities.AppSession;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.MedicalCard;
import com.dalrolor.ui.activity.records.AutoPick2MedicalCardActivity;
import com.dalrolor.ui.activity.user.CardManagerActivity;
import com.dalrolor.ui.activity.FamilyRecordFragment;
import com.dalrolor.ui.activity.MainFragment;
import com.dalrolor.ui.activity.MessageFragment;
import com.dalrolor.ui.activity.message.MessageBaseActivity;
import com.dalrolor.ui.activity.records.MedicalActivity;
import com.dalrolor.ui.activity.records.ObtainRecordActivity;
import com.dalrolor.ui.activity.records.ObtainRecordResultActivity;
import com.dalrolor.net.FamilyApi;
import com.dalrolor.net.RegistrationApi;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.activity.user.ChooseHospitalActivity;
import com.dalrolor.ui.activity.user.ChoosePatientActivity;
import com.dalrolor.ui.activity.user.QueryTypeActivity;
import com.dalrolor.ui.activity.user.RealName2Activity;

import android.Manifest;

import com.dalrolor.ui.activity.records.ImagePagerActivity;
import com.dalrolor.ui.activity.records.MedicalDetailActivity;
import com.google.zxing.CaptureActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;


/** Obtaining a hospital's reports, from the home tab's buttons and the obtain tab. */
public class ReportObtainTest extends ScreenTest {

    /**
     * The account number the tests sign up with; SMS codes are read back from the backend by this
     * number.
     */
    static final String MOBILE = "13800138010";

    @Test
    public void homeCheckReportByMobileAndCodeListsTheReports() throws Exception {
        MainActivity main = start(this);
        fragment(main, MainFragment.class).getView().findViewById(R.id.layout_checkReport).performClick();
        QueryTypeActivity queryType = next(main, QueryTypeActivity.class);
        ViewGroup departments = (ViewGroup) queryType.findViewById(R.id.container);
        // The query type screen fills its container with two entries once loaded, and its skip
        // button stays hidden.
        waitUntil(() -> departments.getChildCount() == 2);
        assertEquals(View.GONE, queryType.findViewById(R.id.tv_skip).getVisibility());
        queryType.findViewById(R.id.layout_search).performClick();
        ObtainRecordActivity obtain = next(queryType, ObtainRecordActivity.class);
        pickSelf(obtain);
        obtain.findViewById(R.id.tv_erification).performClick();
        waitUntil(() -> backend.lastCode(MOBILE) != null);
        ((TextView) obtain.findViewById(R.id.edt_erification)).setText("000000".equals(backend.lastCode(MOBILE))
                ? "111111" : "000000");
        obtain.findViewById(R.id.btn_confirm).performClick();
        ObtainRecordResultActivity refused = next(obtain, ObtainRecordResultActivity.class);
        // The refusal shows the result screen's error layout and a toast with the backend's
        // message.
        waitUntil(() -> refused.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
        assertEquals("验证码错误或已过期", lastToast());
        ((TextView) obtain.findViewById(R.id.edt_erification)).setText(backend.lastCode(MOBILE));
        obtain.findViewById(R.id.btn_confirm).performClick();
        ObtainRecordResultActivity result = next(obtain, ObtainRecordResultActivity.class);
        waitUntil(() -> shadowOf(result).peekNextStartedActivity() != null);
        MedicalActivity list = next(result, MedicalActivity.class);
        // The list screen receives the number of reports found, 2 for this account, as its count
        // extra.
        assertEquals(2, list.getIntent().getIntExtra("count", 0));
        ListView rows = ((PullToRefreshListView) ((ViewPager) list.findViewById(R.id.vp_list)).getChildAt(0))
                .getRefreshableView();
        // Rows are laid out only after the adapter fills, so the test waits for a child view
        // before reading the hospital name.
        waitUntil(() -> rows.getChildCount() > 0);
        assertEquals("宁波市临床检验中心", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_hospital)).getText().toString());
    }

    @Test
    public void scanningAQrCodeShowsTheReportAndABarcodeFindsIt() throws Exception {
        MainActivity main = start(this);
        // The camera permission is granted first so the scan button starts the capture screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The scan result is set before the scan starts; the URL names report 30001, and the
        // second argument is 2 here and 1 for the barcode scan below.
        CaptureActivity.setScanResult("http://qr.example.com/report/30001", "2");
        main.findViewById(R.id.btn_scan).performClick();
        // returnResult hands the capture screen's result back to MainActivity, which then starts
        // the result screen.
        returnResult(main, next(main, CaptureActivity.class));
        ObtainRecordResultActivity shown = next(main, ObtainRecordResultActivity.class);
        waitUntil(() -> shadowOf(shown).peekNextStartedActivity() != null);
        ImagePagerActivity pager = next(shown, ImagePagerActivity.class);
        // The pager's 1/1 title shows that the scanned report has a single image.
        assertEquals("1/1", ((TextView) pager.findViewById(R.id.tv_title)).getText().toString());

        // Scanned from the query type screen, the barcode fills the obtain screen's barcode field,
        // and the query runs only on confirm.
        CaptureActivity.setScanResult("B300020002", "1");
        fragment(main, MainFragment.class).getView().findViewById(R.id.layout_checkReport).performClick();
        QueryTypeActivity queryType = next(main, QueryTypeActivity.class);
        queryType.findViewById(R.id.layout_scan).performClick();
        returnResult(queryType, next(queryType, CaptureActivity.class));
        ObtainRecordActivity obtain = next(queryType, ObtainRecordActivity.class);
        assertEquals("B300020002", ((TextView) obtain.findViewById(R.id.edt_barcode)).getText().toString());
        pickSelf(obtain);
        obtain.findViewById(R.id.btn_confirm).performClick();
        ObtainRecordResultActivity result = next(obtain, ObtainRecordResultActivity.class);
        waitUntil(() -> shadowOf(result).peekNextStartedActivity() != null);
        MedicalDetailActivity detail = next(result, MedicalDetailActivity.class);
        assertEquals("检验科", ((TextView) detail.findViewById(R.id.tv_department)).getText().toString());
        // The detail shows the department and check time of the report the barcode found.
        assertEquals("01-06", ((TextView) detail.findViewById(R.id.tv_chek_time)).getText().toString());
    }

    @Test
    public void medicalCardQueryPicksHospitalAndCardAndListsTheReports() throws Exception {
        MainActivity main = start(this);
        Family self = FamilyDao.queryOne(main, "isregbyself=1", null, false);
        // A medical card with the hospital's code is stored for the self member, so the card
        // manager lists it at position 0.
        MedicalCard card = new MedicalCard();
        card.subjectionId = self.id;
        card.cardtype = 1;
        card.cardNum = "6001234567";
        card.hospitalCode = "PSA1608020301";
        card.hospitalName = "宁波市临床检验中心";
        MedicalCardDao.insertMedicalCard(main, card);
        ObtainRecordActivity obtain = openQuery(main, R.id.layout_medical);
        pickSelf(obtain);

        obtain.findViewById(R.id.layout_hospital).performClick();
        AutoPick2MedicalCardActivity hospitals = next(obtain, AutoPick2MedicalCardActivity.class);
        ListView names = (ListView) hospitals.findViewById(R.id.list);
        // Three hospitals are listed, and position 2 is the one matching the card, as the hospital
        // field then shows.
        waitUntil(() -> names.getCount() == 3);
        names.performItemClick(null, 2, 2);
        // The chosen hospital reaches the obtain screen only through the returned result, which
        // returnResult delivers.
        returnResult(obtain, hospitals);
        assertEquals("宁波市临床检验中心", ((TextView) obtain.findViewById(R.id.edt_hospital)).getText().toString());

        obtain.findViewById(R.id.layout_medical).performClick();
        CardManagerActivity cards = next(obtain, CardManagerActivity.class);
        ((ListView) cards.findViewById(R.id.list_items)).performItemClick(null, 0, 0);
        returnResult(obtain, cards);
        obtain.findViewById(R.id.btn_confirm).performClick();
        ObtainRecordResultActivity result = next(obtain, ObtainRecordResultActivity.class);
        waitUntil(() -> shadowOf(result).peekNextStartedActivity() != null);
        assertEquals(2, next(result, MedicalActivity.class).getIntent().getIntExtra("count", 0));
    }

    @Test
    public void quickQueryTakesTheReportsOfTheMembersIdCard() throws Exception {
        MainActivity main = start(this);
        Family self = FamilyDao.queryOne(main, "isregbyself=1", null, false);
        Reply named = new Reply();
        // The self member is named before the quick query; the empty-string concatenation turns
        // the numeric id into the String the call takes.
        new RequestBuilder<FamilyApi>().create(RequestBuilder.ApiType.FAMILY).updateRealName(main, "" + self.id, "张三", named);
        named.await();
        fragment(main, MainFragment.class).getView().findViewById(R.id.layout_quick_checkReport).performClick();
        ChoosePatientActivity chooser = next(main, ChoosePatientActivity.class);
        ListView members = (ListView) chooser.findViewById(R.id.list_friends);
        members.performItemClick(null, 0, 0);
        // The member is not verified yet: the real-name check comes first.
        RealName2Activity check = next(chooser, RealName2Activity.class);
        ((TextView) check.findViewById(R.id.edt_cid)).setText("330102199001011234");
        check.findViewById(R.id.tv_complete).performClick();
        // RealName2Activity finishes after the ID number is saved, and only then is its result
        // returned to the chooser.
        waitUntil(check::isFinishing);
        returnResult(chooser, check);
        ObtainRecordResultActivity result = next(chooser, ObtainRecordResultActivity.class);
        waitUntil(() -> shadowOf(result).peekNextStartedActivity() != null);
        MedicalActivity list = next(result, MedicalActivity.class);
        // The quick query finds three reports for the entered ID number.
        assertEquals(3, list.getIntent().getIntExtra("count", 0));
    }

    @Test
    public void idCardQueryWithoutReportsShowsTheErrorPage() throws Exception {
        MainActivity main = start(this);
        Family self = FamilyDao.queryOne(main, "isregbyself=1", null, false);
        // An ID number with no reports is stored for the self member, so the ID query ends on the
        // error page with the backend's message.
        self.cid = "330102199202022345";
        FamilyDao.update(main, self, "cid");
        ObtainRecordActivity obtain = openQuery(main, R.id.layout_sfz);
        pickSelf(obtain);
        obtain.findViewById(R.id.btn_confirm).performClick();
        ObtainRecordResultActivity result = next(obtain, ObtainRecordResultActivity.class);
        waitUntil(() -> result.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
        assertEquals("未查询到该身份证号的报告", lastToast());
    }

    @Test
    public void reportsAreFoundByTheirCardAndRefusedForAnUnknownNumberOrCard() throws Exception {
        MainActivity main = start(this);
        Family self = FamilyDao.queryOne(main, "isregbyself=1", null, false);
        RegistrationApi api = new RequestBuilder<RegistrationApi>().create(RequestBuilder.ApiType.MEDICAL);
        Reply reply = new Reply();
        api.queryBarcodeReport(main, reply, MOBILE, "宁波市临床检验中心", "PSA1608020301", self, "6001234567");
        // The stored card number finds both reports.
        assertEquals(2, new JSONObject(reply.await()).getInt("count"));
        reply = new Reply();
        // An unknown card number returns a message instead of a count.
        api.queryBarcodeReport(main, reply, MOBILE, "宁波市临床检验中心", "PSA1608020301", self, "6009999999");
        assertEquals("未查询到该就诊卡的报告", new JSONObject(reply.await()).getString("msg"));

        // A second number gets its own SMS code; since that code is the one the backend recorded,
        // the refusal concerns the missing reports rather than the code.
        String other = "13800138019";
        reply = new Reply();
        api.requestSmsCode(main, reply, other, "宁波市临床检验中心");
        reply.await();
        reply = new Reply();
        api.submitRegistration(main, reply, other, "宁波市临床检验中心", "PSA1608020301", self, backend.lastCode(other));
        assertEquals("未查询到该手机号的报告", new JSONObject(reply.await()).getString("msg"));
    }

    @Test
    public void aReportObtainedForTheSecondMemberShowsWhenTheFamilyTabSwitchesToThatMemberOnly() throws Exception {
        // The account and a second member exist before launch, so the home tab stores two members.
        signUp(MOBILE, "abc123");
        addMember("李四", "父亲", "");
        MainActivity main = launch();
        waitUntil(() -> FamilyDao.queryAll(main).size() == 2);
        ObtainRecordActivity obtain = openQuery(main, R.id.layout_search);
        obtain.findViewById(R.id.layout_name).performClick();
        ListView picker = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Position 1 of the picker is the added member; the item id is taken from the adapter so
        // the click matches a real selection.
        picker.performItemClick(picker.getAdapter().getView(1, null, picker), 1, picker.getAdapter().getItemId(1));
        assertEquals("李四", ((TextView) obtain.findViewById(R.id.edt_name)).getText().toString());
        ((TextView) obtain.findViewById(R.id.edt_phone)).setText(MOBILE);
        obtain.findViewById(R.id.tv_erification).performClick();
        // The send button is disabled once a code has been requested; the test waits for that
        // before reading the last code.
        waitUntil(() -> !obtain.findViewById(R.id.tv_erification).isEnabled());
        ((TextView) obtain.findViewById(R.id.edt_erification)).setText(backend.lastCode(MOBILE));
        obtain.findViewById(R.id.btn_confirm).performClick();
        ObtainRecordResultActivity result = next(obtain, ObtainRecordResultActivity.class);
        waitUntil(() -> shadowOf(result).peekNextStartedActivity() != null);
        assertEquals(2, next(result, MedicalActivity.class).getIntent().getIntExtra("count", 0));

        main.findViewById(R.id.tab_family).performClick();
        View tab = fragment(main, FamilyRecordFragment.class).getView();
        ViewGroup latest = (ViewGroup) tab.findViewById(R.id.recent_item_1);
        // Switching to the second member shows the reports just obtained for it: 01-06 first, then
        // 01-05, no third item, and two exception reports.
        switchTo(tab, 1);
        waitUntil(() -> tab.findViewById(R.id.layout_recent).getVisibility() == View.VISIBLE
                && ((TextView) latest.getChildAt(0)).getText().toString().equals("01-06"));
        assertEquals("李四", ((TextView) tab.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("01-05", ((TextView) ((ViewGroup) tab.findViewById(R.id.recent_item_2)).getChildAt(0)).getText());
        assertEquals(View.GONE, tab.findViewById(R.id.recent_item_3).getVisibility());
        TextView exceptionReports = (TextView) tab.findViewById(R.id.tv_numOfExReports);
        waitUntil(() -> exceptionReports.getText().toString().equals("异常报告(2)"));
        // Switching back to the first member hides the recent reports and drops the number from
        // the exception label, since none were obtained for it.
        switchTo(tab, 0);
        waitUntil(() -> tab.findViewById(R.id.layout_recent).getVisibility() == View.GONE);
        waitUntil(() -> exceptionReports.getText().toString().equals("异常报告"));
    }

    @Test
    public void aReminderToScanAReportOffersTheHospitalOfTheLastQueryAgain() throws Exception {
        MainActivity main = start(this);
        Reply reply = new Reply();
        new RequestBuilder<RegistrationApi>().create(RequestBuilder.ApiType.MEDICAL).queryBarcodeReport(main, reply,
                MOBILE, "宁波市临床检验中心", "PSA1608020301", FamilyDao.queryOne(main, "isregbyself=1", null, false), "6001234567");
        // A card query is run first so that the hospital it used is recorded as the last query.
        reply.await();
        // A REMIND message of mtype 2 is pushed for MOBILE; the test then expects it under the
        // first of three message categories.
        backend.sendMessage(MOBILE, "{\"category\":\"REMIND\",\"msgcontent\":\"请扫码取报告\",\"mtype\":2}");
        main.findViewById(R.id.tab_message).performClick();
        ListView categories = (ListView) fragment(main, MessageFragment.class).getView().findViewById(R.id.listView);
        waitUntil(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 3);
        categories.performItemClick(null, 0, 0);
        MessageBaseActivity reminders = next(main, MessageBaseActivity.class);
        ListView list = ((PullToRefreshListView) reminders.findViewById(R.id.listView)).getRefreshableView();
        // Waits until a data row exists beyond the header and footer views, then clicks the first
        // data row, whose position equals the header count.
        waitUntil(() -> list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        ChooseHospitalActivity hospitals = next(reminders, ChooseHospitalActivity.class);
        waitUntil(() -> hospitals.findViewById(R.id.layout_last).getVisibility() == View.VISIBLE);
        assertEquals("上次选择的医院", ((TextView) hospitals.findViewById(R.id.tv_last)).getText().toString());
        assertEquals("宁波市临床检验中心", ((TextView) hospitals.findViewById(R.id.tv_last_hos)).getText().toString());
        waitForReplies();
        hospitals.findViewById(R.id.layout_last).performClick();
        // Choosing the last hospital passes its code to the query type screen as hospital_id.
        assertEquals("PSA1608020301", next(hospitals, QueryTypeActivity.class).getIntent().getStringExtra("hospital_id"));
    }

    // ---- helpers ----

    /** Signs MOBILE up and launches the app. */
    static MainActivity start(ScreenTest test) throws Exception {
        // Every test account uses the same password.
        test.signUp(MOBILE, "abc123");
        return launch();
    }

    /**
     * Starts the app as a returning user who lets it locate the phone, and waits until the home tab
     * stored the hospitals and members and the city is known.
     */
    static MainActivity launch() throws Exception {
        // commit writes synchronously, so the flag is in place before MainActivity reads it during
        // setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isFirstStart", false).commit();
        // The location permission is granted before the activity is built, so locating can set the
        // area without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home tab stores the hospitals and members and sets the area asynchronously, so
        // launch returns only once all three are present.
        waitUntil(() -> HospitalDao.queryOne(main, "code='PSA1608020301'", null, false) != null
                && FamilyDao.queryOne(main, "isregbyself=1", null, false) != null
                && AppSession.getInstance().area != null);
        waitForReplies();
        return main;
    }

    /** The text of the app's latest toast (ToastHelper shows it in a view of its own). */
    static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast was shown; otherwise it reads the text from the first child
        // of the toast's view.
        return toast == null ? null : ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
    }

    /**
     * Returns the first fragment of the given type in the support fragment manager, or fails the
     * test with the type's simple name when none is found.
     */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Opens the member picker of a query screen and picks the self member, named first as after
     * real-name entry.
     */
    /** Opens the report query that queryId picks from the home tab's 查报告. */
    static ObtainRecordActivity openQuery(MainActivity main, int queryId) {
        // The home tab's check-report entry leads to the query type screen, where queryId picks
        // the kind of query.
        fragment(main, MainFragment.class).getView().findViewById(R.id.layout_checkReport).performClick();
        QueryTypeActivity queryType = next(main, QueryTypeActivity.class);
        queryType.findViewById(queryId).performClick();
        return next(queryType, ObtainRecordActivity.class);
    }

    /**
     * Renames the self member to 张三 in the database before opening the picker, so the name shown
     * after picking row 0 can be checked against a known value.
     */
    static void pickSelf(Activity query) {
        Family self = FamilyDao.queryOne(query, "isregbyself=1", null, false);
        self.name = "张三";
        FamilyDao.update(query, self, "name");
        query.findViewById(R.id.layout_name).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = (ListView) picker.findViewById(R.id.list);
        // The row view is built through the adapter and the item id is read from it, so the click
        // matches a real selection.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        assertEquals("张三", ((TextView) query.findViewById(R.id.edt_name)).getText().toString());
    }

    /** Opens the family-record tab's member switcher and picks the member at position. */
    private static void switchTo(View tab, int position) {
        // Each switch opens a new dialog, so the latest one holds the member list for this click.
        tab.findViewById(R.id.switch_person).performClick();
        ListView members = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        members.performItemClick(members.getAdapter().getView(position, null, members), position, 0);
    }
}
