/*
 * Signs up recommenders and registers further numbers under their recommend numbers through the
 * user API. It then checks the person tab's recommend screen, its query screen for a range of
 * days, the guidelines page, and the month and ranking answers of the recommend API. Order
 * matters: signUp changes the signed-in user, and recommendNumber reads that user. Each
 * recommender's number must therefore be read after signing them up and before the next signUp,
 * and the recommender signed up last stays signed in for the screens.
 */
package com.dalrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalrolor.common.crypto.PasswordEncoder;
import com.dalrolor.common.utils.Encryptor;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.RankInfo;
import com.dalrolor.entities.RecommendCheck;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.RecommendApi;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.activity.user.CheckRecommendActivity;
import com.dalrolor.ui.activity.user.RecommendActivity;
import com.dalrolor.ui.activity.user.RecommendGuidelinesActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Recommending the app from the person tab: the user's months, place, count and the ranking, the
 * users recommended between two days, and the guidelines. Users are recommended by registering
 * with the recommender's number as the register screen's recommend code.
 */
public class RecommendTest extends ScreenTest {

    @Test
    public void recommendScreenShowsTheMonthsPlaceCountAndRanking() throws Exception {
        // The number ending 13 recommends two registrations and the number ending 43 one, so 43,
        // signed in last, is second of two this month with a count of 1.
        signUp("13800138013", "secret1");
        String first = recommendNumber();
        registerWith("13800138023", first);
        registerWith("13800138033", first);
        signUp("13800138043", "secret1");
        registerWith("13800138053", recommendNumber());

        RecommendActivity recommend = openRecommend();
        final ListView ranking = ((PullToRefreshListView) recommend.findViewById(R.id.lv_ranking)).getRefreshableView();
        // There are four adapter entries, of which positions 1 and 2 are the two recommenders'
        // rows.
        waitUntil(() -> ranking.getAdapter().getCount() == 4);
        ViewPager months = (ViewPager) recommend.findViewById(R.id.pager);
        // Only the current month is paged, as every registration happened in it.
        assertEquals(1, months.getAdapter().getCount());
        View month = months.getChildAt(0);
        // Calendar.MONTH is zero-based, hence the + 1 for the month label.
        assertEquals((Calendar.getInstance().get(Calendar.MONTH) + 1) + "月", text(month, R.id.tv_month));
        assertEquals("本月第2名", text(month, R.id.tv_ranking));
        assertEquals("1", text(month, R.id.tv_num));
        // The tip gives the gap to the place above: 2 registrations against 1, so one person
        // short.
        assertEquals("距上一名还差1人", text(month, R.id.tv_month_tip));
        // Each row reads ranking|referrerNum|recommendNum, so the number ending 13 ranks first
        // with 2.
        assertEquals("1|13800138013|2", row(ranking, 1));
        assertEquals("2|13800138043|1", row(ranking, 2));
    }

    @Test
    public void recommendedUsersTodayYesterdayAndBetweenTwoDays() throws Exception {
        // The number ending 13 stays signed in and recommends both registrations, which are both
        // made today.
        signUp("13800138013", "secret1");
        registerWith("13800138023", recommendNumber());
        registerWith("13800138033", recommendNumber());
        RecommendActivity recommend = openRecommend();
        recommend.findViewById(R.id.img_more).performClick();
        popup().findViewById(R.id.btn_query).performClick();
        CheckRecommendActivity check = next(recommend, CheckRecommendActivity.class);
        final TextView count = (TextView) check.findViewById(R.id.recommend_count);
        final ListView list = ((PullToRefreshListView) check.findViewById(R.id.listView2)).getRefreshableView();
        // The query screen opens on today, where both registrations count.
        waitUntil(() -> count.getText().toString().equals("2"));
        check.findViewById(R.id.yesterday_btn).performClick();
        waitUntil(() -> count.getText().toString().equals("0"));
        // With yesterday's count at 0, the list's adapter still reports two entries.
        assertEquals(2, list.getAdapter().getCount());

        // from yesterday to today: both, newest first
        pickDate(check, R.id.btn_start, -1);
        check.findViewById(R.id.btn_sure).performClick();
        waitUntil(() -> count.getText().toString().equals("2"));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        // Positions 1 and 2 are the rows: the number registered last comes first, and its
        // registerDay begins with today's date.
        RecommendCheck newest = (RecommendCheck) list.getAdapter().getItem(1);
        assertEquals("13800138033", newest.registerNum);
        assertTrue(newest.registerDay.startsWith(today));
        assertEquals("13800138023", ((RecommendCheck) list.getAdapter().getItem(2)).registerNum);

        // an end before the start is refused on the screen
        pickDate(check, R.id.btn_end, -2);
        settle(100);
        ViewGroup toast = (ViewGroup) ShadowToast.getLatestToast().getView();
        assertEquals("请选择正确的日期", ((TextView) toast.getChildAt(0)).getText().toString());
        // The refused end date also leaves the confirm button unclickable.
        assertFalse(check.findViewById(R.id.btn_sure).isClickable());
    }

    @Test
    public void guidelinesShowTheReplacementsPage() throws Exception {
        signUp("13800138013", "secret1");
        RecommendActivity recommend = openRecommend();
        recommend.findViewById(R.id.img_more).performClick();
        popup().findViewById(R.id.btn_know).performClick();
        RecommendGuidelinesActivity guidelines = next(recommend, RecommendGuidelinesActivity.class);
        final WebView page = (WebView) guidelines.findViewById(R.id.wv_agreement);
        // The screen sets the page address itself, so the test waits for a loaded URL and then
        // fetches that URL directly to check its heading.
        waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(DiscoverTest.fetch(shadowOf(page).getLastLoadedUrl()).contains("<h1>推荐须知</h1>"));
    }

    /** A registration counts for the number it names, in the month it happened and no other. */
    @Test
    public void registrationsCountForTheirRecommenderInTheirMonth() throws Exception {
        // The number ending 63 registers the number ending 73 with an empty code, which credits no
        // recommender. The number ending 13 then recommends the number ending 23 and stays signed
        // in.
        signUp("13800138063", "secret1");
        registerWith("13800138073", "");
        signUp("13800138013", "secret1");
        registerWith("13800138023", recommendNumber());
        RecommendApi api = new RequestBuilder<RecommendApi>().create(RequestBuilder.ApiType.RECOMMEND);
        Calendar now = Calendar.getInstance();
        // Months are formatted yyyyMM; taking one month off now gives last month, and the year
        // rolls back in January.
        String thisMonth = new SimpleDateFormat("yyyyMM").format(now.getTime());
        now.add(Calendar.MONTH, -1);
        String lastMonth = new SimpleDateFormat("yyyyMM").format(now.getTime());

        Reply reply = new Reply();
        api.getMinMonth(RuntimeEnvironment.getApplication(), reply);
        // The earliest month with data is this month.
        assertEquals(thisMonth, new JSONObject(reply.await()).getString("data"));
        reply = new Reply();
        api.getRecMonth(RuntimeEnvironment.getApplication(), thisMonth, reply);
        JSONObject month = new JSONObject(reply.await()).getJSONObject("data");
        // This month gives rank 1 and count 1; last month gives 0|0, as rank and count cover only
        // the month asked for.
        assertEquals("1|1", month.getString("rank") + "|" + month.getString("count"));
        reply = new Reply();
        api.getRecMonth(RuntimeEnvironment.getApplication(), lastMonth, reply);
        month = new JSONObject(reply.await()).getJSONObject("data");
        assertEquals("0|0", month.getString("rank") + "|" + month.getString("count"));
        reply = new Reply();
        // A page from offset 0 of size 10 holds a single recommender, so the empty-code
        // registration placed no one in the ranking.
        api.getRankList(RuntimeEnvironment.getApplication(), thisMonth, 0, 10, reply);
        assertEquals(1, new JSONObject(reply.await()).getJSONArray("data").length());
    }

    private RecommendActivity openRecommend() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The person tab must show its header image and the recommend button before the button is
        // clicked.
        main.findViewById(R.id.tab_person).performClick();
        assertTrue(main.findViewById(R.id.twoimage).isShown());
        View button = main.findViewById(R.id.btn_recommend);
        assertTrue(button.isShown());
        button.performClick();
        return next(main, RecommendActivity.class);
    }

    private static View popup() {
        // The popup menu opened by img_more is the latest popup window the application has seen.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }

    /** Opens the date picker from button and sets the day days from today. */
    private static void pickDate(CheckRecommendActivity check, int button, int days) throws Exception {
        // The click opens a DatePickerDialog. updateDate takes a zero-based month, as
        // Calendar.MONTH gives, and the positive button confirms. Adding days rolls over months
        // and years, so -1 on the 1st of a month gives the previous month's last day.
        check.findViewById(button).performClick();
        settle(100);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String recommendNumber() {
        // Reads the signed-in user, so it names whoever signUp made current.
        return UserDao.getUser(RuntimeEnvironment.getApplication()).recommendNumber;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String row(ListView ranking, int position) {
        // Joins the ranking row as ranking|referrerNum|recommendNum for one-string checks.
        RankInfo rank = (RankInfo) ranking.getAdapter().getItem(position);
        return rank.ranking + "|" + rank.referrerNum + "|" + rank.recommendNum;
    }

    /** Registers mobile through the app's API with barcode as the register screen's recommend code. */
    private void registerWith(String mobile, String barcode) throws Exception {
        // The mobile is encrypted and URL-encoded for the code request, while register takes it
        // plain with the code backend last issued for it. Each reply is awaited, so the code
        // exists before registering and the registration is finished before the caller goes on.
        ApiService api = new RequestBuilder<ApiService>().create(RequestBuilder.ApiType.USER);
        Reply reply = new Reply();
        api.getRegisterCode(URLEncoder.encode(Encryptor.encrypt(mobile), "utf-8"), reply);
        reply.await();
        reply = new Reply();
        api.register(mobile, backend.lastCode(mobile), PasswordEncoder.encode("secret1"), barcode, reply);
        reply.await();
    }
}
