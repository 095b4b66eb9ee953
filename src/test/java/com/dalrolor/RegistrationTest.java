/*
 * Exercises the appointment flows against the test backend: finding hospitals by city, then
 * departments and doctors, then booking, cancelling and commenting on slots. It also covers the
 * person tab's lists of bookings, followed doctors and collected articles. openHospitals is the
 * entry point of most tests. It signs up the account in mobile, sets the self member's real name
 * in the backend's store, starts MainActivity into main and opens the hospital list, so main is
 * only set after it runs. Every screen is started through start, which records its controller for
 * destroyScreens to tear down. open takes the next intent a screen started and starts that
 * activity the same way, and the list helpers see through the pull-to-refresh header adapter.
 */
package com.dalrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.dao.HospitalDao;
import com.dalrolor.entities.AppSession;
import com.dalrolor.entities.Department;
import com.dalrolor.entities.Doctor;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.MyAttentionEntity;
import com.dalrolor.entities.MyCollectEntity;
import com.dalrolor.entities.MyRegisterHospitalEntity;
import com.dalrolor.entities.OrderDate;
import com.dalrolor.entities.OrderTimeSlot;
import com.dalrolor.entities.QuickToRegisterEntity;
import com.dalrolor.entities.Hospital;
import com.dalrolor.ui.activity.registration.CommentActivity;
import com.dalrolor.ui.activity.registration.CommentListActivity;
import com.dalrolor.ui.activity.registration.DoctorActivity;
import com.dalrolor.ui.activity.registration.DoctorDetailActivity;
import com.dalrolor.ui.activity.user.ChooseArea;
import com.dalrolor.ui.activity.user.ChooseArea2;
import com.dalrolor.ui.activity.user.ChooseDepartmentActivity;
import com.dalrolor.ui.activity.user.BookingRegisterGuildlineActivity;
import com.dalrolor.ui.activity.user.BookingRegisterOkActivity;
import com.dalrolor.ui.activity.user.ChooseHospitalActivity;
import com.dalrolor.ui.activity.user.DoctorGoodSkillActivity;
import com.dalrolor.ui.activity.user.DoctorIntroductionActivity;
import com.dalrolor.ui.activity.user.InfoMessageDetailActivity;
import com.dalrolor.ui.activity.user.MyAttentionActivity;
import com.dalrolor.ui.activity.user.MyCollectActivity;
import com.dalrolor.ui.activity.user.MyRegisterDetailActivity;
import com.dalrolor.ui.activity.user.MyRegisterHospitalActivity;
import com.dalrolor.ui.activity.user.QuickToRegisterActivity;
import com.dalrolor.ui.activity.user.RealName2Activity;
import com.dalrolor.ui.activity.user.SelectiPatientToRealName2Activity;
import com.dalrolor.ui.activity.user.TreatmentNoticeActivity;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.Backend;

/** Hospital appointments, from the home tab's 预约挂号 and the person tab's entries. */
public class RegistrationTest extends ScreenTest {

    /**
     * Default account for the tests; a test may set mobile to another account before openHospitals
     * signs it up.
     */
    private static final String MOBILE = "13800138009";

    /**
     * Set by openHospitals; tests that press the home or person tab buttons need it to have run
     * first.
     */
    private MainActivity main;
    /** Every screen a test started, destroyed after it so none of them answers the next test's events. */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    /**
     * Read by openHospitals and verifySelf, so any change must come before openHospitals.
     */
    private String mobile = MOBILE;
    /** Whether the self member's real name starts verified. */
    private boolean verified = true;

    @After
    public void destroyScreens() {
        // Screens are torn down from the last one started back to the first, each going through
        // pause, stop and destroy.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
    }

    /** The app locates its city again in each test. */
    @Before
    public void forgetTheCity() {
        // AppSession is a process-wide singleton that outlives each test. Without clearing the
        // area, openHospitals' wait for a located city would pass at once on the previous test's
        // value.
        AppSession.getInstance().area = null;
    }

    @Test
    public void bookingButtonListsTheCitysHospitalsAndAnotherAreaCanBeChosen() throws Exception {
        ChooseHospitalActivity hospitals = openHospitals();
        // texts reads the hospital names from the adapter in list order.
        assertEquals("[杭州市第一人民医院, 杭州市儿童医院, 西湖区人民医院]", "" + texts(list(hospitals, R.id.hospital_listview)));

        hospitals.findViewById(R.id.hospital_location).performClick();
        ChooseArea provinces = open(hospitals, ChooseArea.class);
        ListView provinceList = list(provinces, R.id.area_listview);
        waitUntil(() -> count(provinceList) == 2);
        // Province position 1 has a single city, and that city has no bookable hospitals.
        click(provinceList, 1);
        ChooseArea2 cities = open(provinces, ChooseArea2.class);
        ListView cityList = list(cities, R.id.area_listview);
        waitUntil(() -> count(cityList) == 1);
        assertEquals("[南京市]", "" + texts(cityList));
        click(cityList, 0);
        // Results go back from the innermost screen outwards: the city screen answers the province
        // screen, which then answers the hospital list.
        returnResult(provinces, cities);
        returnResult(hospitals, provinces);
        // A city without hospitals hides the list and shows the unsupported layout, whose first
        // child holds the notice.
        waitUntil(() -> hospitals.findViewById(R.id.layout_unsurpport).getVisibility() == View.VISIBLE);
        assertEquals("南京市", ((TextView) hospitals.findViewById(R.id.hospital_location)).getText().toString());
        assertEquals(View.GONE, hospitals.findViewById(R.id.hospital_listview).getVisibility());
        assertEquals("该地区暂无可预约的医院",
                ((TextView) ((ViewGroup) hospitals.findViewById(R.id.layout_unsurpport)).getChildAt(0)).getText().toString());
    }

    @Test
    public void aReportsHospitalsShowAgainWhenACityWithHospitalsFollowsOneWithout() throws Exception {
        // Called only for its setup (account, main screen, stored hospitals); the hospital screen
        // under test is started separately with the report_scan label.
        openHospitals();
        ChooseHospitalActivity hospitals = start(ChooseHospitalActivity.class, new Intent()
                .putExtra("label", main.getString(R.string.report_scan)).putExtra("extra", ""));
        // 南京市 has no hospitals, 杭州市 has.
        for (final int province : new int[] {1, 0}) {
            hospitals.findViewById(R.id.hospital_location).performClick();
            ChooseArea provinces = open(hospitals, ChooseArea.class);
            ListView provinceList = list(provinces, R.id.area_listview);
            waitUntil(() -> count(provinceList) == 2);
            click(provinceList, province);
            ChooseArea2 cities = open(provinces, ChooseArea2.class);
            ListView cityList = list(cities, R.id.area_listview);
            waitUntil(() -> count(cityList) > 0);
            click(cityList, 0);
            returnResult(provinces, cities);
            returnResult(hospitals, provinces);
            // The condition holds once the list's visibility matches the province, hidden after
            // position 1 and shown after position 0, so each round waits for its own city's
            // result.
            waitUntil(() -> (hospitals.findViewById(R.id.hospital_listview).getVisibility() == View.VISIBLE) == (province == 0));
        }
        // After the empty city the list must be filled again with all three hospitals.
        assertEquals("[杭州市第一人民医院, 杭州市儿童医院, 西湖区人民医院]", "" + texts(list(hospitals, R.id.hospital_listview)));
    }

    @Test
    public void aHospitalShowsItsDepartmentsAndAChildDepartmentOpensItsDoctors() throws Exception {
        ChooseDepartmentActivity departments = openDepartments("杭州市第一人民医院");
        ListView tops = list(departments, R.id.department_listview_1);
        ListView children = list(departments, R.id.department_listview_2);
        // The first top department is selected at start, so its two children show without a click.
        waitUntil(() -> count(tops) == 3 && count(children) == 2);
        assertEquals("[内科, 外科, 儿科]", "" + texts(tops));
        assertEquals("[心血管内科, 消化内科]", "" + texts(children));

        // Choosing another top department replaces the child list; going back to position 0
        // restores the two children.
        click(tops, 1);
        waitUntil(() -> count(children) == 1);
        assertEquals("[骨科]", "" + texts(children));
        click(tops, 0);
        waitUntil(() -> count(children) == 2);
        click(children, 0);
        DoctorActivity doctors = open(departments, DoctorActivity.class);
        // The doctor list is started with the hospital's id as an int extra and the child
        // department's id as a long extra.
        assertEquals(101, doctors.getIntent().getIntExtra("hospital_id", -1));
        assertEquals(2, doctors.getIntent().getLongExtra("department_id", -1));

        // 杭州市儿童医院's 儿科 leads to 张伟 through its child department.
        ChooseDepartmentActivity children2 = start(ChooseDepartmentActivity.class, new Intent().putExtra("hospital_id", 102));
        // Started directly with only hospital_id, this screen's child list holds one department.
        ListView sub = list(children2, R.id.department_listview_2);
        waitUntil(() -> count(sub) == 1);
        click(sub, 0);
        ListView found = list(open(children2, DoctorActivity.class), R.id.list);
        waitUntil(() -> count(found) == 1);
        assertEquals("[张伟]", "" + texts(found));
    }

    @Test
    public void doctorsByDoctorAndByDateAndADoctorsPageWithScheduleSlotsAndCollecting() throws Exception {
        DoctorActivity doctors = openDoctors();
        ListView list = list(doctors, R.id.list);
        waitUntil(() -> count(list) == 2);
        assertEquals("[王建国, 刘洋]", "" + texts(list));
        // The time tab switches the list to doctors by date, which shows only today's doctors.
        doctors.findViewById(R.id.tv_time).performClick();
        // Today only 王建国 works.
        waitUntil(() -> count(list) == 1);
        assertEquals("[王建国]", "" + texts(list));

        click(list, 0);
        DoctorDetailActivity detail = open(doctors, DoctorDetailActivity.class);
        TextView name = (TextView) detail.findViewById(R.id.tv_name);
        // The detail page loads asynchronously; its name field is filled once the load returns.
        waitUntil(() -> "王建国".equals(name.getText().toString()));
        assertEquals("杭州市第一人民医院,心血管内科", text(detail, R.id.tv_hospital_department));
        ListView schedule = list(detail, R.id.list_schedule);
        assertEquals(2, count(schedule));
        // The schedule's first row is today, compared as LocalDate's ISO text.
        assertEquals(LocalDate.now().toString(), ((OrderDate) schedule.getAdapter().getItem(0)).workDate);

        detail.findViewById(R.id.tv_attention).performClick();
        // Following the doctor selects the button and raises the follower count shown to 1.
        waitUntil(() -> detail.findViewById(R.id.tv_attention).isSelected());
        assertEquals(detail.getString(R.string.attention_count, 1), text(detail, R.id.tv_attention_count));

        // getView builds a fresh row from the schedule adapter, and pressing its order button
        // fills the slot drawer for that day.
        schedule.getAdapter().getView(0, null, schedule).findViewById(R.id.tv_order).performClick();
        ListView slots = list(detail, R.id.list_drawer);
        waitUntil(() -> count(slots) == 2);
        assertEquals("08:00-09:00", ((OrderTimeSlot) slots.getAdapter().getItem(0)).timeQuantum);
        // isOrder 1 marks a slot that can still be booked; later tests see it turn 0 once taken
        // and 1 again after cancelling.
        assertEquals(1, ((OrderTimeSlot) slots.getAdapter().getItem(0)).isOrder);

        // The specialty and introduction links each open a screen showing the doctor's full text.
        detail.findViewById(R.id.tv_specialty_desc).performClick();
        assertEquals("高血压、冠心病的诊治",
                text(open(detail, DoctorGoodSkillActivity.class), R.id.doctorgoodskill));
        detail.findViewById(R.id.tv_intro_more).performClick();
        assertEquals("从事心血管内科临床工作三十年。",
                text(open(detail, DoctorIntroductionActivity.class), R.id.doctorIntroduction));
    }

    @Test
    public void aSlotIsBookedForAChosenFamilyMemberAndIsThenRefusedASecondTime() throws Exception {
        DoctorDetailActivity detail = openDoctor();
        // Schedule row 1, first slot; the booking page below dates it two days ahead.
        BookingRegisterOkActivity confirm = chooseSlot(detail, 1, 0);
        assertEquals("下午13:30-14:30", text(confirm, R.id.tv_regTime));
        assertEquals("专家门诊", text(confirm, R.id.tv_isExpert));
        confirm.findViewById(R.id.tv_bookingRegisterNotice).performClick();
        assertEquals("请携带就诊卡按时就诊。",
                text(open(confirm, BookingRegisterGuildlineActivity.class), R.id.treatment_txt));

        // confirmFor picks the family member, confirms and waits for the booking's page.
        MyRegisterDetailActivity booked = confirmFor(confirm, "张三");
        assertEquals("张三", text(booked, R.id.tv_realname));
        assertEquals("杭州市第一人民医院", text(booked, R.id.tv_hospitalName));
        assertEquals(LocalDate.now().plusDays(2).toString(), text(booked, R.id.tv_regDate));
        assertEquals("下午13:30-14:30", text(booked, R.id.tv_regTime));
        assertEquals("专家门诊", text(booked, R.id.tv_isExpert));
        assertEquals("取消预约", text(booked, R.id.tv_complete));

        // The slot now shows as full, and the same booking again is refused.
        ListView schedule = list(detail, R.id.list_schedule);
        // After booking, the same day's drawer shows its only slot with isOrder 0, and pressing it
        // gives the full toast instead of a screen.
        schedule.getAdapter().getView(1, null, schedule).findViewById(R.id.tv_order).performClick();
        ListView slots = list(detail, R.id.list_drawer);
        waitUntil(() -> count(slots) == 1 && ((OrderTimeSlot) slots.getAdapter().getItem(0)).isOrder == 0);
        click(slots, 0);
        // settle lets the toast post, because this class's toast() reads without waiting.
        settle(100);
        assertEquals(detail.getString(R.string.order_full), toast());

        // A fresh confirm screen built from the first one's intent sends the same booking again.
        // The backend refuses it, the toast says so and no booking page starts.
        BookingRegisterOkActivity again = start(BookingRegisterOkActivity.class, confirm.getIntent());
        choosePatient(again, "张三");
        again.findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> "该时段已约满，请选择其他时段".equals(toast()));
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void anUnverifiedPatientIsVerifiedOnceAndThenBooked() throws Exception {
        // With verified false, verifySelf stores the self member as unverified, so the first
        // confirm asks for a real-name check.
        verified = false;
        BookingRegisterOkActivity confirm = chooseSlot(openDoctor(), 1, 0);
        // The self member's stored name is already filled in.
        assertEquals("张三", text(confirm, R.id.edt_name));
        confirm.findViewById(R.id.btn_confirm).performClick();
        RealName2Activity check = open(confirm, RealName2Activity.class);
        ((EditText) check.findViewById(R.id.edt_cid)).setText("330102198504091235");
        check.findViewById(R.id.tv_complete).performClick();
        waitUntil(check::isFinishing);
        // Only after the check's result reaches the confirm screen does the second confirm go
        // through to the booking page.
        returnResult(confirm, check);

        confirm.findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        assertEquals("张三", text(open(confirm, MyRegisterDetailActivity.class), R.id.tv_realname));
    }

    @Test
    public void myBookingsFromThePersonTabAndCancellingOneFreesItsSlot() throws Exception {
        DoctorDetailActivity detail = openDoctor();
        // This booking becomes the single row on the person tab's booking list.
        confirmFor(chooseSlot(detail, 1, 0), "张三");

        // The booking list sits behind the person tab's entry, so the tab is shown first.
        main.findViewById(R.id.tab_person).performClick();
        main.findViewById(R.id.my_registerhospital).performClick();
        MyRegisterHospitalActivity mine = open(main, MyRegisterHospitalActivity.class);
        ListView bookings = refreshable(mine);
        waitUntil(() -> count(bookings) == 1);
        MyRegisterHospitalEntity entry = (MyRegisterHospitalEntity) rows(bookings).getItem(0);
        assertEquals("王建国", entry.doctorname);
        assertEquals("张三", entry.realname);
        // Status 0 is a fresh booking; the comment test sees 3 after commenting.
        assertEquals(0, entry.status);

        // Position 1 skips the pull header.
        bookings.performItemClick(null, 1, 0);
        MyRegisterDetailActivity booking = open(mine, MyRegisterDetailActivity.class);
        assertEquals(entry.reserveid, text(booking, R.id.tv_reserveid));
        booking.findViewById(R.id.ll_treatmentNotice).performClick();
        assertEquals("就诊当日请提前30分钟取号。", text(open(booking, TreatmentNoticeActivity.class), R.id.tv_content));

        booking.findViewById(R.id.tv_complete).performClick();
        // Cancelling asks for confirmation in a dialog; its sure button sends the cancel.
        ShadowDialog.getLatestDialog().findViewById(R.id.userout_btn_sure).performClick();
        waitUntil(() -> "已退号".equals(text(booking, R.id.tv_complete)));
        assertEquals("取消预约成功", toast());
        // After cancelling, the button shows the cancelled text and stays disabled.
        assertEquals(false, booking.findViewById(R.id.tv_complete).isEnabled());

        // The slot is free again.
        ListView schedule = list(detail, R.id.list_schedule);
        schedule.getAdapter().getView(1, null, schedule).findViewById(R.id.tv_order).performClick();
        ListView slots = list(detail, R.id.list_drawer);
        // The cancelled slot reads isOrder 1 again.
        waitUntil(() -> count(slots) == 1 && ((OrderTimeSlot) slots.getAdapter().getItem(0)).isOrder == 1);
    }

    @Test
    public void aVisitedBookingIsCommentedOnAndTheCommentShowsOnTheDoctorsList() throws Exception {
        DoctorDetailActivity detail = openDoctor();
        // Today's slot: its number counts as taken at once, so the visit can be commented on.
        confirmFor(chooseSlot(detail, 0, 0), "张三");
        main.findViewById(R.id.tab_person).performClick();
        main.findViewById(R.id.my_registerhospital).performClick();
        MyRegisterHospitalActivity mine = open(main, MyRegisterHospitalActivity.class);
        ListView bookings = refreshable(mine);
        waitUntil(() -> count(bookings) == 1);
        // rows unwraps the header adapter, so view 0 is the booking. It shows its number as taken,
        // and its comment button opens the comment screen.
        View row = rows(bookings).getView(0, null, bookings);
        assertEquals("已取号", ((TextView) row.findViewById(R.id.quhao)).getText().toString());
        row.findViewById(R.id.comment).performClick();
        CommentActivity comment = open(mine, CommentActivity.class);

        ((RatingBar) comment.findViewById(R.id.ratingBar)).setRating(4);
        // A rating without text is refused with a toast, and the screen stays open.
        comment.findViewById(R.id.btn_submit).performClick();
        settle(100);
        assertEquals(comment.getString(R.string.comment_content_toast), toast());
        assertEquals(false, comment.isFinishing());

        ((EditText) comment.findViewById(R.id.edt_comment)).setText("医生很耐心");
        comment.findViewById(R.id.btn_submit).performClick();
        waitUntil(comment::isFinishing);
        assertEquals(comment.getString(R.string.comment_successfully), toast());
        // Returning the comment's result makes the booking list reload; its one booking then has
        // status 3.
        returnResult(mine, comment);
        assertEquals(1, count(bookings));
        assertEquals(3, ((MyRegisterHospitalEntity) rows(bookings).getItem(0)).status);

        // Pulling the doctor's page down reloads it.
        detail.onRefresh((PullToRefreshScrollView) detail.findViewById(R.id.pull_refresh_scrollview));
        waitUntil(() -> detail.getString(R.string.valu_count, 1).equals(text(detail, R.id.tv_value_count)));
        detail.findViewById(R.id.tv_value_more).performClick();
        CommentListActivity comments = open(detail, CommentListActivity.class);
        ListView list = ((PullToRefreshListView) comments.findViewById(R.id.list_comment)).getRefreshableView();
        waitUntil(() -> count(list) == 1);
        // Position 0 of the unwrapped adapter is the single comment.
        View item = rows(list).getView(0, null, list);
        assertEquals("张三", ((TextView) item.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("医生很耐心", ((TextView) item.findViewById(R.id.tv_desc)).getText().toString());
        assertEquals(4f, ((RatingBar) item.findViewById(R.id.ratingBar)).getRating(), 0f);
    }

    @Test
    public void aQuestionMarkTypedBeforeAFullCommentIsTakenBackAgain() throws Exception {
        // A null intent starts the comment screen on its own, outside any booking.
        EditText edit = (EditText) start(CommentActivity.class, null).findViewById(R.id.edt_comment);
        StringBuilder full = new StringBuilder();
        // 200 characters fill the comment field to its limit.
        for (int i = 0; i < 200; i++) {
            full.append('好');
        }
        edit.setText(full);
        edit.setSelection(0);
        edit.getText().insert(0, "?");
        // Inserting one more character at the front leaves the text as it was, so input past the
        // limit is dropped wherever it is typed.
        assertEquals(full.toString(), edit.getText().toString());
    }

    @Test
    public void theRecentlyBookedHospitalDepartmentAndDoctorAreOfferedAgainAndQuickRegistrationListsTheDoctor()
            throws Exception {
        // A booking is made first so that the hospital, department and doctor screens each show
        // their last-used entry.
        confirmFor(chooseSlot(openDoctor(), 1, 0), "张三");

        main.findViewById(R.id.layout_bookingRegister).performClick();
        ChooseHospitalActivity hospitals = open(main, ChooseHospitalActivity.class);
        // The last-used strip appears asynchronously once the last booking has been read.
        waitUntil(() -> hospitals.findViewById(R.id.layout_last).getVisibility() == View.VISIBLE);
        assertEquals("杭州市第一人民医院", text(hospitals, R.id.tv_last_hos));
        assertEquals(hospitals.getString(R.string.last_order_hospital), text(hospitals, R.id.tv_last));
        hospitals.findViewById(R.id.layout_last).performClick();
        ChooseDepartmentActivity departments = open(hospitals, ChooseDepartmentActivity.class);
        waitUntil(() -> departments.findViewById(R.id.layout_last).getVisibility() == View.VISIBLE);
        assertEquals("心血管内科", text(departments, R.id.tv_last_hos));
        departments.findViewById(R.id.layout_last).performClick();
        DoctorActivity doctors = open(departments, DoctorActivity.class);
        waitUntil(() -> doctors.findViewById(R.id.layout_last).getVisibility() == View.VISIBLE);
        assertEquals("王建国", text(doctors, R.id.tv_last_hos));
        doctors.findViewById(R.id.layout_last).performClick();
        // The strip leads straight to the booked doctor's page, whose id arrives as a long extra.
        assertEquals(1001, open(doctors, DoctorDetailActivity.class).getIntent().getLongExtra("doctorId", -1));

        // Quick registration lists doctors booked before; the item click below uses position 1 to
        // skip the pull header.
        QuickToRegisterActivity quick = start(QuickToRegisterActivity.class, null);
        ListView recent = refreshable(quick);
        waitUntil(() -> count(recent) == 1);
        QuickToRegisterEntity entry = (QuickToRegisterEntity) rows(recent).getItem(0);
        assertEquals("王建国", entry.doctorname);
        assertEquals("杭州市第一人民医院", entry.hospitalname);
        recent.performItemClick(null, 1, 0);
        assertEquals(1001, open(quick, DoctorDetailActivity.class).getIntent().getLongExtra("doctorId", -1));
        // nowGo opens the hospital list labelled for ordinary booking.
        quick.findViewById(R.id.nowGo).performClick();
        assertEquals(quick.getString(R.string.order_registration),
                open(quick, ChooseHospitalActivity.class).getIntent().getStringExtra("label"));
    }

    @Test
    public void myAttentionsListTheCollectedDoctorsAndMyCollectionsTheAccountsArticles() throws Exception {
        // The data file gives this account two collected articles.
        mobile = "13800138099";
        DoctorDetailActivity detail = openDoctor();
        // Following the doctor puts it on the person tab's followed list.
        detail.findViewById(R.id.tv_attention).performClick();
        waitUntil(() -> detail.findViewById(R.id.tv_attention).isSelected());

        main.findViewById(R.id.tab_person).performClick();
        main.findViewById(R.id.my_attention).performClick();
        MyAttentionActivity attentions = open(main, MyAttentionActivity.class);
        ListView doctors = list(attentions, R.id.list_items);
        waitUntil(() -> count(doctors) == 1);
        MyAttentionEntity doctor = (MyAttentionEntity) rows(doctors).getItem(0);
        assertEquals("王建国 心血管内科", doctor.doctorname + " " + doctor.departmentname);
        click(doctors, 0);
        DoctorDetailActivity page = open(attentions, DoctorDetailActivity.class);
        waitUntil(() -> page.findViewById(R.id.tv_attention).isSelected());
        // Unfollowing on the doctor's page and going back makes the followed list reload empty.
        page.findViewById(R.id.tv_attention).performClick();
        waitUntil(() -> !page.findViewById(R.id.tv_attention).isSelected());
        page.findViewById(R.id.backBtn).performClick();
        returnResult(attentions, page);
        waitUntil(() -> count(doctors) == 0);

        main.findViewById(R.id.my_collect).performClick();
        MyCollectActivity collects = open(main, MyCollectActivity.class);
        ListView articles = list(collects, R.id.list_items);
        waitUntil(() -> count(articles) == 2);
        assertEquals("宝宝发烧怎么办", ((MyCollectEntity) rows(articles).getItem(0)).bsTitle);
        assertEquals("每天喝多少水合适", ((MyCollectEntity) rows(articles).getItem(1)).bsTitle);
        click(articles, 0);
        // An article row opens the article screen with its id as a string extra.
        assertEquals("9002", open(collects, InfoMessageDetailActivity.class).getIntent().getStringExtra("infoid"));
    }

    // ---- helpers ----

    /** Like next, keeping the screen to destroy it after the test. */
    private <T extends Activity> T open(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off the screen's queue, so each started screen
        // is opened once. The asserts stop the test when nothing, or another class, was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The activity is built from that very intent, so its extras reach it.
        return start(expected, intent);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the screen through create, start and resume until visible; the kept
        // controller lets destroyScreens tear it down.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Signs the test's user up, starts the app as a returning user and presses 预约挂号 on the home tab. */
    private ChooseHospitalActivity openHospitals() throws Exception {
        // verifySelf edits the member that signing up creates, so it has to follow signUp.
        signUp(mobile, "secret1");
        verifySelf("张三");
        // commit writes the flag synchronously, before MainActivity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isFirstStart", false).commit();
        main = start(MainActivity.class, null);
        // The app locates its city, and the home tab stores the configured hospitals and family members
        // (emptying the hospital table) before the user goes on.
        waitUntil(() -> AppSession.getInstance().area != null && !HospitalDao.queryAll(main).isEmpty());
        main.findViewById(R.id.layout_bookingRegister).performClick();
        ChooseHospitalActivity hospitals = open(main, ChooseHospitalActivity.class);
        ListView list = list(hospitals, R.id.hospital_listview);
        // Returns once the hospital list has rows, so callers can click into it.
        waitUntil(() -> count(list) > 0);
        return hospitals;
    }

    private ChooseDepartmentActivity openDepartments(String hospital) throws Exception {
        ChooseHospitalActivity hospitals = openHospitals();
        ListView list = list(hospitals, R.id.hospital_listview);
        // The hospital is clicked at the position of its name in the list.
        click(list, texts(list).indexOf(hospital));
        return open(hospitals, ChooseDepartmentActivity.class);
    }

    /** 心血管内科 of 杭州市第一人民医院. */
    private DoctorActivity openDoctors() throws Exception {
        ChooseDepartmentActivity departments = openDepartments("杭州市第一人民医院");
        ListView children = list(departments, R.id.department_listview_2);
        // The first top department's children load at start; child 0 opens its doctors.
        waitUntil(() -> count(children) == 2);
        click(children, 0);
        return open(departments, DoctorActivity.class);
    }

    /** The page of 王建国, with the self member verified by the name given (as a real-name check does). */
    private DoctorDetailActivity openDoctor() throws Exception {
        DoctorActivity doctors = openDoctors();
        ListView list = list(doctors, R.id.list);
        // The first of the two doctors is opened, and the page is returned only once its schedule
        // has rows.
        waitUntil(() -> count(list) == 2);
        click(list, 0);
        DoctorDetailActivity detail = open(doctors, DoctorDetailActivity.class);
        waitUntil(() -> count(list(detail, R.id.list_schedule)) > 0);
        return detail;
    }

    /** Presses 预约 on the schedule's row, then the drawer's slot row. */
    private BookingRegisterOkActivity chooseSlot(DoctorDetailActivity detail, int day, int slot) throws Exception {
        ListView schedule = list(detail, R.id.list_schedule);
        // day is a schedule row and slot a drawer row. The drawer fills after the button is
        // pressed, so the slot is clicked only once it exists.
        schedule.getAdapter().getView(day, null, schedule).findViewById(R.id.tv_order).performClick();
        ListView slots = list(detail, R.id.list_drawer);
        waitUntil(() -> count(slots) > slot);
        click(slots, slot);
        return open(detail, BookingRegisterOkActivity.class);
    }

    private void choosePatient(BookingRegisterOkActivity confirm, String name) throws Exception {
        confirm.findViewById(R.id.layout_name).performClick();
        SelectiPatientToRealName2Activity patients = open(confirm, SelectiPatientToRealName2Activity.class);
        ListView list = list(patients, R.id.list_items);
        List<String> names = new ArrayList<String>();
        // Names are read from the adapter's Family items, so the member is found by name rather
        // than by position.
        for (int i = 0; i < count(list); i++) {
            names.add(((Family) list.getAdapter().getItem(i)).name);
        }
        click(list, names.indexOf(name));
        // The chosen member comes back to the confirm screen, which then shows its name.
        returnResult(confirm, patients);
        assertEquals(name, text(confirm, R.id.edt_name));
    }

    /** Chooses the family member named, confirms, and gives the booking's page that opens. */
    private MyRegisterDetailActivity confirmFor(BookingRegisterOkActivity confirm, String name) throws Exception {
        choosePatient(confirm, name);
        confirm.findViewById(R.id.btn_confirm).performClick();
        // peek leaves the intent queued for open to take.
        waitUntil(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        MyRegisterDetailActivity booked = open(confirm, MyRegisterDetailActivity.class);
        // Idling the main looper runs the work the booking posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return booked;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Gives the account's own member a verified real name straight in the replacement's store, as
     * the real-name check of the family-member screens would (that job has tests of its own).
     */
    private void verifySelf(String realName) throws Exception {
        // Reflection reaches the backend's private store and its relatives map, whose values are
        // JSON members.
        Field storeField = Backend.class.getDeclaredField("store");
        storeField.setAccessible(true);
        Object store = storeField.get(backend);
        Field relativesField = store.getClass().getDeclaredField("relatives");
        relativesField.setAccessible(true);
        for (Object relative : ((Map<?, ?>) relativesField.get(store)).values()) {
            JsonObject member = (JsonObject) relative;
            // Only the self member of the test's account changes. isauth follows verified at the
            // time of the call, so a test must set verified before openHospitals.
            if (member.get("isregself").getAsInt() == 1 && member.get("mobile").getAsString().equals(mobile)) {
                member.addProperty("realname", realName);
                member.addProperty("cid", "330102199001011234");
                member.addProperty("isauth", verified ? 1 : 0);
            }
        }
    }

    /** The text of the latest toast (the app's toasts show it in a view of their own). */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // null when no toast was shown; otherwise the text of the first child of the toast's view.
        return toast == null ? null : ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
    }

    /** The list inside a screen's pull-to-refresh list; its rows count the pull header first. */
    private static ListView refreshable(Activity activity) {
        // Each screen read this way uses the same list id.
        return ((PullToRefreshListView) activity.findViewById(R.id.registerhospital_listview)).getRefreshableView();
    }

    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    /** The list's own adapter, inside the one that adds a pull-to-refresh list's header and footer. */
    private static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static int count(ListView list) {
        // A list with no adapter counts as 0, so waits can poll before the list is filled.
        return rows(list) == null ? 0 : rows(list).getCount();
    }

    /** The text each row shows: its first TextView, or the name of the entity behind it. */
    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // Reads the list's adapter as it is, header wrapper included, and gives an empty list when
        // no adapter is set.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Hospital) {
                texts.add(((Hospital) item).name);
            } else if (item instanceof Doctor) {
                texts.add(((Doctor) item).name);
            } else if (item instanceof Department) {
                texts.add(((Department) item).departmentName);
            } else {
                // Other items fall back to their string form.
                texts.add(String.valueOf(item));
            }
        }
        return texts;
    }

    private static void click(ListView list, int position) {
        // populateItems lays out the rows so getChildAt finds the row's view; the click passes the
        // adapter's item id for that position.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    }
}
