/*
 * Shows the doctors of one department of one hospital, either as a list fetched by department or
 * as a list for a day picked from a one-week calendar strip. Server results are saved to the
 * doctor table with an isExpertSort flag (0 for the department list, 1 for the dated list), and
 * the list view is then filled from that table, not from the response. The calendar starts at
 * today in the constructor, calcWeek keeps the shown week inside a valid month, and horizontal
 * flings rebuild the grid one week forward or back. Each request is stored under its URL so a
 * newer call of the same kind cancels the older one, and onResponse routes results back by that
 * same URL.
 */
package com.dalrolor.ui.activity.registration;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalrolor.R;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.dialog.GsonHelper;
import com.dalrolor.common.tools.EventCenter;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.CalendarUtils;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.dao.DepartmentDao;
import com.dalrolor.dao.DoctorDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.Department;
import com.dalrolor.entities.Doctor;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RegistrationApi;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.adapter.CalendarAdapter;
import com.dalrolor.ui.adapter.DoctorAdapter;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.view.DoctorView;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as gesture listener for the calendar, click listener for the tabs and back button, item
 * listener for both the doctor list and the calendar grid, HTTP callback for all three requests
 * and doctor-click callback for the list adapter, so handlers tell their source apart by view id
 * or request URL.
 */
public class DoctorActivity extends BaseActivity implements GestureDetector.OnGestureListener,
        View.OnClickListener ,AdapterView.OnItemClickListener, DoctorView, HttpHelper.HttpCallback, DoctorAdapter.OnDoctorClickListener {

    /**
     * The pref stored under this key holds the doctorname field returned by the latest-doctor
     * request; the full pref key is built per user, hospital and department in saveLastDepartment.
     */
    private static final String LAST_DEPARTMENT_NAME_KEY = "last_department_name";
    private static final String LAST_DEPARTMENT_ID_KEY = "last_department_id";
    private static final String TAG = "DoctorActivity";
    /**
     * These three URLs serve both as keys into pendingCalls and as the values onResponse compares
     * against to route results.
     */
    private static final String LATEST_DOCTOR_URL = ApiUrls.getLatestRegDoctor;
    private static final String DOCTORS_BY_DEPT_URL = ApiUrls.getRegDoctorListByDeptId;
    private static final String DOCTORS_BY_DATE_URL = ApiUrls.getRegDoctorListByDate;
    private static int counterA = 0;
    private static int counterB = 0;
    private static int counterC = 0;
    private int hospitalId;
    private long departmentId;

    private TextView dateLabel;
    private RegistrationApi apiClient = (RegistrationApi) new RequestBuilder<>().build(RequestBuilder.ApiType.REGISTRATION);
    /**
     * Holds at most one Call per URL key; a new request cancels the old call and overwrites the
     * entry, and entries are never removed, so cancelAllRequests also visits finished calls.
     */
    private Map<String, Call> pendingCalls = new HashMap<String, Call>();
    private ListView doctorListView;
    private ViewFlipper viewFlipper = null;
    private GestureDetector gestureDetector = null;
    private GridView calendarGrid;
    private CalendarAdapter calendarAdapter;

    /**
     * Today's date, parsed once in the constructor and not changed afterwards.
     */
    private int publicYear = 0;
    private int publicMonth = 0;
    private int publicDay = 0;

    private int privateTotalWeekRow = 0;
    /**
     * Scratch result shared by getWeekRow and getCurrentWeekRow; each overwrites it and returns
     * it.
     */
    private int privateIntWeekRow = 0;
    private int privateTotalDay = 0;
    /**
     * Weekday of the first day of today's month as returned by CalendarUtils; the row code treats
     * 7 the same as 0.
     */
    private int privateFirstLastWeekDayIndex = 0;
    private boolean leapYear = false;
    /**
     * Grid column (0 to 6) of the highlighted day and the day text it held; onFling uses both to
     * decide whether the highlight survives a week change.
     */
    private int selectedIndex;
    private String selectedDay;

    /**
     * Today formatted as yyyy-M-d, so month and day carry no zero padding; it is sent unchanged
     * when the date tab is opened.
     */
    private String privateWeek2DayString = "";
    private CalendarUtils calendarUtils = null;

    /**
     * Day-of-month strings for the seven columns of the shown week, replaced from each new
     * CalendarAdapter.
     */
    private String[] days = new String[7];

    /**
     * Runs before onCreate, so it uses only plain Java and CalendarUtils, with no views or
     * resources.
     */
    public DoctorActivity() {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-d");
        privateWeek2DayString = dateFormat.format(date);
        // The single M and d give unpadded month and day, so each split part parses as a plain
        // number.
        publicYear = Integer.parseInt(privateWeek2DayString.split("-")[0]);
        publicMonth = Integer.parseInt(privateWeek2DayString.split("-")[1]);
        publicDay = Integer.parseInt(privateWeek2DayString.split("-")[2]);
        displayYear = publicYear;
        displayMonth = publicMonth;
        displayDay = publicDay;
        calendarUtils = new CalendarUtils();
        // With a month starting at offset 3 and 31 days, getCurrentWeekRow gives (3 + 31) / 7 + 1
        // = 5 rows, because 34 is not a multiple of 7.
        initMonthInfo(publicYear, publicMonth);
        privateTotalWeekRow = getCurrentWeekRow();
        displayTotalWeekRow = privateTotalWeekRow;
        // Finds the row holding today; with offset 7, treated as 0, the row is publicDay / 7 + 1.
        if (privateFirstLastWeekDayIndex == 7) {
            displayCurrentWeekRow = publicDay / 7 + 1;
        } else {
            // Otherwise the first row holds days 1 to 7 - offset. With offset 3 it holds days 1 to
            // 4; day 11 gives 11 - 4 = 7, an exact multiple, so row 7 / 7 + 1 = 2, while day 12
            // gives 8 and row 8 / 7 + 2 = 3.
            if (publicDay <= 7 - privateFirstLastWeekDayIndex) {
                displayCurrentWeekRow = 1;
            } else {
                if ((publicDay - (7 - privateFirstLastWeekDayIndex)) % 7 == 0) {
                    displayCurrentWeekRow = (publicDay - (7 - privateFirstLastWeekDayIndex)) / 7 + 1;
                } else {
                    displayCurrentWeekRow = (publicDay - (7 - privateFirstLastWeekDayIndex)) / 7 + 2;
                }
            }
        }
        displayWeek = displayCurrentWeekRow;
        // Normalises the starting week, which moves the display to week 1 of the next month when
        // today sits in a partial last row.
        calcWeek();
    }

    /**
     * 指定年月的周数
     *
     * @param year  年份
     * @param month 月份
     * @return 周数
     */
    public int getWeekRow(int year, int month) {
        // Same row count as getCurrentWeekRow but for any month, and it overwrites
        // privateIntWeekRow. A 28-day month at offset 0 needs exactly 4 rows; at offset 1 it needs
        // (1 + 28) / 7 + 1 = 5.
        int firstWlastDay = getFirstWeekDay(year, month);
        int totalDay = calendarUtils.getDaysOfMonth(calendarUtils.isLeapYear(year), month);
        if (firstWlastDay == 7) {
            firstWlastDay = 0;
        }
        if ((totalDay + firstWlastDay) % 7 == 0) {
            privateIntWeekRow = (firstWlastDay + totalDay) / 7;
        } else {
            privateIntWeekRow = (firstWlastDay + totalDay) / 7 + 1;
        }
        return privateIntWeekRow;
    }


    /**
     * 当前月份的周数
     *
     * @return 多少周
     */
    public int getCurrentWeekRow() {
        // Reads the month loaded by initMonthInfo, so that must run first; the constructor calls
        // them in that order.
        int firstlastDay = 0;
        if (privateFirstLastWeekDayIndex != 7) {
            firstlastDay = privateFirstLastWeekDayIndex;
        }
        if ((firstlastDay + privateTotalDay) % 7 == 0) {
            privateIntWeekRow = (firstlastDay + privateTotalDay) / 7;
        } else {
            privateIntWeekRow = (firstlastDay + privateTotalDay) / 7 + 1;
        }
        return privateIntWeekRow;
    }

    /**
     * 返回月第一天是星期几
     *
     * @param year  年
     * @param month 月
     * @return 星期
     */
    public int getFirstWeekDay(int year, int month) {
        return calendarUtils.getWeekdayOfMonth(year, month);
    }

    /**
     * 计算当前周并且调整日历
     */
    public void calcWeek() {
        // Meant to run after displayWeek has moved by one; a week strictly inside the month is
        // left alone, and only the boundary cases below change the month.
        if (displayWeek > displayTotalWeekRow) {
            // After December the month rolls over to January of the next year.
            if (displayMonth + 1 <= 12) {
                displayMonth = displayMonth + 1;
            } else {
                displayMonth = 1;
                displayYear = displayYear + 1;
            }
            displayWeek = 1;
            // The row count is recomputed for the new month so later comparisons use it.
            displayTotalWeekRow = getWeekRow(displayYear, displayMonth);
        } else if (displayWeek == displayTotalWeekRow) {
            if (getLastWeekDayIndex(displayYear, displayMonth) != 6) {
                if (displayMonth + 1 <= 12) {
                    displayMonth = displayMonth + 1;
                } else {
                    displayMonth = 1;
                    displayYear = displayYear + 1;
                }
                displayWeek = 1;
                displayTotalWeekRow = getWeekRow(displayYear, displayMonth);
            }
        } else if (displayWeek < 1) {
            // Going back past week 1 lands on the second-to-last row of the previous month when its
            // last row does not end in column 6, because that row is the week just left. A full
            // last row is shown as is.
            if (displayMonth - 1 >= 1) {
                displayMonth = displayMonth - 1;
            } else {
                displayMonth = 12;
                displayYear = displayYear - 1;
            }
            displayTotalWeekRow = getWeekRow(displayYear, displayMonth);
            if (getLastWeekDayIndex(displayYear, displayMonth) == 6) {
                displayWeek = displayTotalWeekRow;
            } else {
                displayWeek = displayTotalWeekRow - 1;
            }
        }
    }

    /**
     * 月最后一天是星期几
     *
     * @param year  年
     * @param month 月
     * @return 位置
     */
    public int getLastWeekDayIndex(int year, int month) {
        // The day count uses the leap status worked out from year.
        return calendarUtils.getLastWeekdayOfMonth(year, month, calendarUtils.getDaysOfMonth(calendarUtils.isLeapYear(year), month));
    }

    /**
     * 初始化月参数
     *
     * @param year  年份
     * @param month 月份
     */
    public void initMonthInfo(int year, int month) {
        // Fills leapYear, privateTotalDay and the first-day offset that getCurrentWeekRow reads.
        leapYear = calendarUtils.isLeapYear(year);
        privateTotalDay = calendarUtils.getDaysOfMonth(leapYear, month);
        privateFirstLastWeekDayIndex = calendarUtils.getWeekdayOfMonth(year, month);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor);

        // Missing extras default to -1, which flows unchanged into the DB queries, pref keys and
        // request parameters.
        hospitalId = getHospitalIdFromIntent();
        departmentId = getDepartmentIdFromIntent();
        loadDepartmentTitle();

        // Must run before setupCalendar, which sets an adapter on the grid that
        // rebuildCalendarGrid creates, and before the posted loadDoctors task touches the list
        // view.
        initViews();

        showLastDepartment();

        // Shows whatever department doctors are cached right away; the response to
        // requestDoctorsByDept replaces them.
        loadDoctors(0);
        setupCalendar();

        // The two requests use different URL keys, so the second does not cancel the first.
        requestLatestDoctor();
        requestDoctorsByDept();

        registerEventBus();

    }

    private int getHospitalIdFromIntent() {
        return getIntent().getIntExtra("hospital_id", -1);
    }

    private long getDepartmentIdFromIntent() {
        return getIntent().getLongExtra("department_id", -1);
    }

    private void loadDepartmentTitle() {

        // The lookup matches both department and hospital; when no row matches, the title keeps
        // its layout text. departmentName is preferred, falling back to name when it is empty.
        String where1 = "did='" + departmentId + "' AND hospitalId='" + hospitalId + "'";
        Department department = DepartmentDao.queryDepartment(this, where1, null, false);
        if (department != null) {
            String str = !TextUtils.isEmpty(department.departmentName) ? department.departmentName : department.name;
            ((TextView) findViewById(R.id.title)).setText(str);
        }
    }

    private void initViews() {
        View tvExpert = findViewById(R.id.tv_expert);

        doctorListView = (ListView) findViewById(R.id.list);
        doctorListView.setOnItemClickListener(this);

        gestureDetector = new GestureDetector(this, this);

        rebuildCalendarGrid();

        dateLabel =  (TextView) findViewById(R.id.tv_date);

        // Add ViewFlipper
        viewFlipper = (ViewFlipper) findViewById(R.id.flipper1);
        // The flipper starts with this grid as child 0; each fling adds the replacement at index 1
        // and removes index 0, keeping one grid.
        viewFlipper.addView(calendarGrid, 0);


        tvExpert.setOnClickListener(this);
        tvExpert.setSelected(true);//默认选中

        findViewById(R.id.backBtn).setOnClickListener(this);
        findViewById(R.id.tv_time).setOnClickListener(this);

        calendarGrid.setOnItemClickListener(this);

        calendarGrid.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private void rebuildCalendarGrid() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The old grid stays in the flipper during a fling until removeViewAt, so its listeners
        // are cleared first to stop it sending taps and touches to this activity.
        if (calendarGrid != null) {
            calendarGrid.setOnItemClickListener(null);
            calendarGrid.setOnTouchListener(null);
        }
        // Seven columns, one per weekday; getWeekDayLabel treats column 0 as Sunday.
        calendarGrid = new GridView(this);
        calendarGrid.setNumColumns(7);
        calendarGrid.setGravity(Gravity.CENTER_VERTICAL);
        calendarGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        calendarGrid.setVerticalSpacing(1);
        calendarGrid.setHorizontalSpacing(1);
        calendarGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches go to the shared gestureDetector, whose onFling drives week paging; the
                // field is read at touch time, so it only has to exist before the first touch.
                return gestureDetector.onTouchEvent(event);
            }
        });
        calendarGrid.setOnItemClickListener(this);
        calendarGrid.setLayoutParams(p);
    }

    /**
     * Year and month are taken per position from the adapter because one week can span two months;
     * the weekday comes from the column.
     */
    private void updateDateLabel(int pos) {
        //更新日期
        String label = calendarAdapter.getYearForPosition(pos) + "年" + calendarAdapter.getMonthForPosition(pos) + "月" + days[pos] + "日 周" + getWeekDayLabel(pos);
        dateLabel.setText(label);
    }

    /**
     * Keeps exactly one tab selected; onClick reads this state to skip repeat clicks, and
     * refreshAfterDoctorChange reads it to choose which list to reload.
     */
    private void setExpertTabSelected(boolean isExpert) {
        if (isExpert) {
            findViewById(R.id.tv_expert).setSelected(true);
            findViewById(R.id.tv_time).setSelected(false);
        } else {
            findViewById(R.id.tv_expert).setSelected(false);
            findViewById(R.id.tv_time).setSelected(true);
        }

    }

    /**
     * GONE rather than INVISIBLE, so the hidden calendar takes no space above the list.
     */
    private void setDateLayoutHidden(boolean hidden) {
        if (!hidden) {
            findViewById(R.id.layout_date).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_date).setVisibility(View.GONE);
        }
    }

    private void showLastDepartment() {
        // Posts the work to handler4; it runs at creation and again after the latest-doctor
        // response saves a new name.
        handler4.post(new Runnable() {
            @Override
            public void run() {
                String lastDepartmentName = getPrefString(LAST_DEPARTMENT_NAME_KEY);
                // The row is revealed only when a name is stored; nothing here hides it again once
                // shown.
                if (!TextUtils.isEmpty(lastDepartmentName)) {

                    findViewById(R.id.layout_last).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_last).setOnClickListener(DoctorActivity.this);
                    ((TextView) findViewById(R.id.tv_last_hos)).setText(lastDepartmentName);
                }
            }
        });

    }

    private void requestLatestDoctor() {
        showLoading(this);

        // Cancelling the previous call of this URL before storing the new one keeps at most one
        // latest-doctor request in flight.
        cancelRequest(LATEST_DOCTOR_URL);

        String depId = "" + departmentId;

        Call call = apiClient.getLatestDoctor(this,depId, this);
        pendingCalls.put(LATEST_DOCTOR_URL, call);

    }

    private void requestDoctorsByDept() {
        showLoading(this);

        // Both list requests are cancelled because they fill the same list view, so only the
        // newest list request stays in flight.
        cancelRequest(DOCTORS_BY_DEPT_URL);
        cancelRequest(DOCTORS_BY_DATE_URL);

        String depId = "" + departmentId;
        String hosId = "" + hospitalId;

        Call call = apiClient.getDoctorsByDept(this,depId, hosId, this);
        pendingCalls.put(DOCTORS_BY_DEPT_URL, call);

    }

    /**
     * date is a year-month-day string without zero padding, either today's string from the
     * constructor or one built from a calendar cell.
     */
    private void requestDoctorsByDate(String date) {
        Logger.info(TAG, "requestDoctorsByDate : " + date);

        showLoading(this);

        cancelRequest(DOCTORS_BY_DATE_URL);
        cancelRequest(DOCTORS_BY_DEPT_URL);


        String depId = "" + departmentId;
        String hosId = "" + hospitalId;

        // Argument order here is date, hospital, department, unlike getDoctorsByDept, which takes
        // department first.
        Call call = apiClient.getDoctorsByDate(this,date, hosId, depId,this);
        pendingCalls.put(DOCTORS_BY_DATE_URL, call);

    }

    /**
     * The key is uid + key + hospitalId + "_" + departmentId; for uid 42, hospital 3 and
     * department 7 the name key is "42last_department_name3_7", so each user and department pair
     * keeps its own entry. A stored user is required, since userInfo is dereferenced unchecked;
     * commit writes synchronously.
     */
    private void saveLastDepartment(String idKey, String titleKey, long id, String name) {
        final UserInfo userInfo = UserDao.queryUserInfo(this);

        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong(userInfo.uid + idKey + hospitalId + "_" + departmentId, id)
                .putString(userInfo.uid + titleKey + hospitalId + "_" + departmentId, name).commit();
    }

    /**
     * Builds the key exactly as saveLastDepartment does; an absent key yields an empty string,
     * which keeps the last-doctor row hidden.
     */
    private String getPrefString(String titleKey) {

        final UserInfo userInfo = UserDao.queryUserInfo(this);
        return PreferenceManager.getDefaultSharedPreferences(this).getString(userInfo.uid + titleKey + hospitalId + "_" + departmentId, "");

    }

    /**
     * Returns -1 when nothing was saved; onClick passes that value on to openDoctorDetail as the
     * doctor id.
     */
    private long getPrefLong(String idKey) {
        final UserInfo userInfo = UserDao.queryUserInfo(this);
        return PreferenceManager.getDefaultSharedPreferences(this).getLong(userInfo.uid + idKey + hospitalId + "_" + departmentId, -1);
    }


    /**
     * 设置日历
     */
    private void setupCalendar() {
        // Builds the week from the display fields, not from today, so after paging it shows the
        // week last paged to.
        calendarAdapter = new CalendarAdapter(this, this.getResources(), displayYear, displayMonth, displayWeek, displayTotalWeekRow, 0,
                displayWeek == 1);
        days = calendarAdapter.getDays();

        calendarGrid.setAdapter(calendarAdapter);

        // The highlight goes to the adapter's today index, and selectedIndex and selectedDay are
        // reset so later fling and refresh code compare against this cell.
        int index = calendarAdapter.getTodayIndex();
        calendarAdapter.setSelectedIndex(index);
        selectedIndex = index;
        selectedDay = days[index];

        updateDateLabel(index);
    }

    private void loadDoctors(final int isExpertSort) {
        // Queries the cached rows of the given kind in a posted task; the first call creates the
        // adapter and later calls swap its data, so one adapter serves both tabs.
        handler4.post(new Runnable() {
            @Override
            public void run() {
                String where = "isExpertSort='" + isExpertSort +"'";
                List<Doctor> list = DoctorDao.queryDoctorList(DoctorActivity.this, where, null, false);
                if (doctorListView.getAdapter() == null) {
                    DoctorAdapter adapter = new DoctorAdapter(DoctorActivity.this, list, hospitalId,departmentId, DoctorActivity.this);
                    doctorListView.setAdapter(adapter);
                } else {
                    ((DoctorAdapter) doctorListView.getAdapter()).setDoctors(list);
                }
            }
        });
    }

    /**
     * Clears only rows of one kind, so saving the department list leaves the dated cache intact,
     * and vice versa.
     */
    private void deleteDoctorsBySort(int isExpertSort){
        String where1 = "isExpertSort='" + isExpertSort +"'";
        DoctorDao.deleteDoctors(DoctorActivity.this, where1);
    }

    /**
     * A missing or already cancelled entry is a no-op; the entry stays in the map either way.
     */
    private void cancelRequest(String url) {
        Call call = pendingCalls.get(url);
        if( call != null && !call.isCanceled()){
            call.cancel();
        }
    }

    /**
     * Used from onDestroy to stop every stored call that is not already cancelled.
     */
    protected void cancelAllRequests() {
        for (Call call : pendingCalls.values()) {
            if( !call.isCanceled()){
                call.cancel();
            }
        }

    }

    /**
     * Request code 101 is what onActivityResult checks for; SINGLE_TOP stops a second detail
     * screen from starting while one is already on top.
     */
    private void openDoctorDetail(long id) {
        Intent intent = new Intent(this, DoctorDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("doctorId", id);
        startActivityForResult(intent, 101);
    }

    /**
     * Packs eight display values in a fixed order: photo, name, grade, order count, collection
     * count, hospital id, department id, comment count. The doctor row must exist, as it is
     * dereferenced unchecked.
     */
    private String[] buildDoctorParams(long id) {
        String[] params = new String[8];
        String where = "doctorId='" + id + "'";
        Doctor doctor = DoctorDao.queryDoctor(this, where, null, false);
        params[0] = doctor.photo;
        params[1] = doctor.name;
        params[2] = doctor.grade;
        params[3] = String.valueOf(doctor.orderCount);
        params[4] = String.valueOf(doctor.collectionCount);
        params[5] = String.valueOf(hospitalId);
        params[6] = String.valueOf(departmentId);
        params[7] = String.valueOf(doctor.commentCount);
        return params;
    }

    private void registerEventBus() {
        EventCenter.getInstance().register(this);
    }

    private void unregisterEventBus() {
        EventCenter.getInstance().unregister(this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Only hides the loading indicator and logs; the list keeps its cached content and nothing
        // is retried.
        hideLoading();
        Logger.info(TAG, " on failure error !! ");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        hideLoading();
        // The body can be read only once, so it is kept in result for both the status check and
        // the parsing.
        String result = response.body().string();
        Logger.info(TAG, " onResponse : " + result);

        // Needs both an HTTP success code and a status the JSON helper accepts; if either fails,
        // the error branch runs.
        boolean ok = response.isSuccessful() && JsonParseUtil.isStatusOk(result);

        if (ok) {
            // Responses are routed by comparing response.request().url() as text with the URL constants. A
            // URL that differs in any way matches no branch and is dropped.
            if (response.request().url().toString().equals(LATEST_DOCTOR_URL)) {
                // data arrives as a string field that is parsed a second time; if that gives null
                // nothing is saved, but the last-doctor row is still refreshed.
                JSONObject data = JsonParseUtil.parseObject(JsonParseUtil.parseObject(result).optString("data"));
                if (data != null) {
                    saveLastDepartment(LAST_DEPARTMENT_ID_KEY, LAST_DEPARTMENT_NAME_KEY, data.optLong("doctorid"), data.optString("doctorname"));
                }

                showLastDepartment();

            } else if (response.request().url().toString().equals(DOCTORS_BY_DEPT_URL)) {
                // Department results are tagged 0 and replace the cached 0 rows before the list
                // reloads from the table.
                ArrayList<Doctor> doctors = GsonHelper.parseDoctors(result);
                for(Doctor doctor : doctors){
                    doctor.isExpertSort = 0;
                }
                deleteDoctorsBySort(0);
                DoctorDao.saveDoctors(this,doctors);
                loadDoctors(0);
            } else if (response.request().url().toString().equals(DOCTORS_BY_DATE_URL)) {
                // Dated results are tagged 1; the same delete, save and reload order keeps the two
                // caches apart.
                ArrayList<Doctor> doctors = GsonHelper.parseDoctors(result);
                for(Doctor doctor : doctors){
                    doctor.isExpertSort = 1;
                }
                deleteDoctorsBySort(1);
                DoctorDao.saveDoctors(this,doctors);
                loadDoctors(1);
            }
        } else {

            // showCrowdedOfflineIfNeeded handles error bodies first; only when it returns false is
            // the server's msg field toasted, or an empty text if the body does not parse.
            if(!showCrowdedOfflineIfNeeded(result)){
                final JSONObject jsonObject = JsonParseUtil.parseObject(result);
                showToast(this, jsonObject != null ? jsonObject.optString("msg") : "", true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Calls are cancelled first, then the doctor DAO is closed and the event-bus registration
        // from onCreate is undone.
        cancelAllRequests();
        DoctorDao.close(this);
        unregisterEventBus();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 101 && resultCode == RESULT_OK) {
            // A RESULT_OK without data closes this screen too and passes RESULT_OK up to the
            // caller.
            if(data ==null){
                setResult(RESULT_OK);
                finish();
                return;
            }

            long doctor_id = data.getLongExtra("doctor_id", -1);
            String where1 = "doctorId='" + doctor_id + "'";
            Doctor doctor = DoctorDao.queryDoctor(this, where1, null, false);
            if(doctor==null){
                return;
            }
            // Missing extras default to -1, which never exceeds a non-negative count, so only a
            // reported increase reloads the list: with a cached orderCount of 5, an order_count of
            // 6 refetches and 5 does not.
            int order_count = data.getIntExtra("order_count", -1);
            int attention_count = data.getIntExtra("attention_count", -1);
            if( order_count > doctor.orderCount || attention_count > doctor.collectionCount){
                Logger.info(TAG,"onActivityResult");
                refreshAfterDoctorChange(false, doctor_id);
            }
        }

    }

    @Override
    public void onClick(View v) {
        Logger.info(TAG, " id : " + v.getId());
        if (v.getId() == R.id.backBtn) {
            finish();
        } else if (v.getId() == R.id.layout_last) {
            // Opens the doctor whose id was saved alongside the name shown in layout_last.
            long id = getPrefLong(LAST_DEPARTMENT_ID_KEY);
            openDoctorDetail(id);

        } else if (v.getId() == R.id.tv_expert) {
            // A click on the tab that is already selected does nothing, so the same list is not
            // refetched.
            if (!v.isSelected()) {
                doctorListView.setSelection(0);

                setExpertTabSelected(true);

                setDateLayoutHidden(true);
                // Cached department rows show at once while the fresh request runs.
                loadDoctors(0);
                requestDoctorsByDept();
            }
        } else if (v.getId() == R.id.tv_time) {
            if (!v.isSelected()) {
                doctorListView.setSelection(0);

                setExpertTabSelected(false);

                setDateLayoutHidden(false);

                // Recreates the calendar adapter with the highlight on today's cell, then requests
                // doctors for the constructor's date string, not for the selected cell.
                setupCalendar();
                requestDoctorsByDate(privateWeek2DayString);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The doctor list and the calendar grid share this listener, so the parent's id picks the
        // branch; for the list, id is the adapter's item id, passed on as a doctor id.
        if (((AdapterView<?>) parent).getId() == R.id.list) {
            openDoctorDetail(id);

        } else {
            if (view != null) {
                // 不可选的日期不响应
                if (view.findViewById(R.id.tv_num).isEnabled()) {
                    Logger.info(TAG, "day:" + days[position]);
                    // The adapter gets the new cell and is redrawn, and the column and day text
                    // are kept for onFling's check.
                    calendarAdapter.setSelectedIndex(position);
                    selectedIndex = position;
                    selectedDay = days[position];
                    calendarAdapter.notifyDataSetChanged();

                    int year = calendarAdapter.getYearForPosition(position);
                    int month = calendarAdapter.getMonthForPosition(position);
                    String day = days[position];

                    String label = year + "年" + month + "月" + day + "日 周" + getWeekDayLabel(position);
                    dateLabel.setText(label);

                    doctorListView.setSelection(0);

                    // Sent without zero padding, matching the yyyy-M-d form used for today.
                    requestDoctorsByDate("" + year + "-" + month + "-" + day);

                }
            }
        }
    }

    /**
     * Maps a grid column to its weekday character, column 0 being Sunday; any position outside 0
     * to 6 keeps the initial Sunday value.
     */
    private String getWeekDayLabel(int position) {
        String zs = "日";
        if (position == 0) {
            zs = "日";
        } else if (position == 1) {
            zs = "一";
        } else if (position == 2) {
            zs = "二";
        } else if (position == 3) {
            zs = "三";
        } else if (position == 4) {
            zs = "四";
        } else if (position == 5) {
            zs = "五";
        } else if (position == 6) {
            zs = "六";
        }
        return zs;
    }


    /**
     * The display fields track the week on screen, apart from today's date; calcWeek and onFling
     * change them while the public fields stay fixed.
     */
    private int displayYear;// 当前年

    private int displayMonth;// 当前月

    private int displayDay;// 当前日

    /**
     * Row count of displayMonth, recomputed by calcWeek whenever the month changes.
     */
    private int displayTotalWeekRow;

    private int displayWeek;// 当前周次

    /**
     * Set only in the constructor as today's row, then copied into displayWeek.
     */
    private int displayCurrentWeekRow; // 显示当前周

    /**
     * Only onFling does work; the other gesture callbacks report nothing consumed, so the grid's
     * own taps and item clicks still go through.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Fling left
        if (e1.getX() - e2.getX() > 80) {
            // A leftward drag of more than 80 px pages forward one week; the new grid is built,
            // with the old one detached, before the week moves.
            rebuildCalendarGrid();
            displayWeek = displayWeek + 1;
            // Moves to the next month when displayWeek runs past the last row or lands on a
            // partial last row.
            calcWeek();

            calendarAdapter = new CalendarAdapter(this, this.getResources(), displayYear, displayMonth, displayWeek, displayTotalWeekRow, 0,
                    displayWeek == 1);
            days = calendarAdapter.getDays();

            calendarGrid.setAdapter(calendarAdapter);

            // The highlight carries over only if the same column still holds the same day text:
            // with column 3 showing 12, one week later it shows 19, so no cell is highlighted,
            // while selectedIndex and selectedDay keep their old values.
            if(days[selectedIndex].equals(selectedDay)){
                calendarAdapter.setSelectedIndex(selectedIndex);
            }

            // The new grid goes in at index 1 and is shown with showNext, then the old grid at
            // index 0 is removed, leaving the flipper with one child.
            viewFlipper.addView(calendarGrid, 1);
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
            viewFlipper.showNext();
            viewFlipper.removeViewAt(0);

            return true;
        } else if (e1.getX() - e2.getX() < -80) {
            // A rightward drag of more than 80 px pages back one week, and calcWeek handles
            // stepping into the previous month.
            rebuildCalendarGrid();
            displayWeek = displayWeek - 1;
            calcWeek();

            calendarAdapter = new CalendarAdapter(this, this.getResources(), displayYear, displayMonth, displayWeek, displayTotalWeekRow, 0,
                    displayWeek == 1);
            days = calendarAdapter.getDays();

            calendarGrid.setAdapter(calendarAdapter);

            if(days[selectedIndex].equals(selectedDay)){
                calendarAdapter.setSelectedIndex(selectedIndex);
            }

            viewFlipper.addView(calendarGrid, 1);
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));

            // With two children and index 0 shown, showPrevious wraps to index 1, the new grid, so
            // the same removal of index 0 applies.
            viewFlipper.showPrevious();
            viewFlipper.removeViewAt(0);

            return true;
        }


        // Shorter flings, and those not crossing the 80 px horizontal threshold, are left
        // unconsumed.
        return false;
    }


    @Override
    public void refreshAfterDoctorChange(boolean isFav, long doctor_id) {

        // Reloads whichever list the active tab shows; on the date tab the date is rebuilt from
        // selectedIndex in the current adapter, so after paging it is that column's day in the
        // week on screen.
        handler4.post(new Runnable() {
            @Override
            public void run() {

                if (findViewById(R.id.tv_time).isSelected()) {
                    int year = calendarAdapter.getYearForPosition(selectedIndex);
                    int month = calendarAdapter.getMonthForPosition(selectedIndex);
                    String day = days[selectedIndex];
                    requestDoctorsByDate("" + year + "-" + month + "-" + day);
                } else {
                    requestDoctorsByDept();

                }
            }


        });
    }

    @Override
    public void onDoctorClick(View view, Doctor doctor) {
        // Opens the same detail screen, with the same request code, as a tap on a list row.
        openDoctorDetail(doctor.doctorId);
    }

}
