/*
 * Shows one family member's medical records, grouped into report-category tabs, each tab holding a
 * pull-to-refresh list of records with their attachment images. Records and categories are read
 * from local DAOs, while network responses replace the stored rows and then trigger a reload from
 * the database, so the lists are always drawn from local storage. handler7 carries the delayed
 * work on the thread that created it: the upload-badge polling loop, debounced record requests and
 * debounced database reloads. The family comes from the intent's "rid" extra and must be resolved
 * before records load, since most methods dereference family.id. Event-bus listeners registered in
 * onCreate are removed in onDestroy along with pending calls and handler messages.
 */
package com.dalrolor.ui.activity.records;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.dalrolor.MainActivity;
import com.dalrolor.R;
import com.dalrolor.dao.AttachDao;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.MedicalRecordStore;
import com.dalrolor.dao.ReportCategoryDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.listener.FamilyChangeListener;
import com.dalrolor.listener.FamilyListener;
import com.dalrolor.common.CommonConstants;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.dialog.GsonHelper;
import com.dalrolor.common.dialog.UploadManager;
import com.dalrolor.common.tools.DensityUtil;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.ListUtils;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.MedicalLRecord;
import com.dalrolor.entities.MedicalRecordAttach;
import com.dalrolor.entities.RecordWithAttachments;
import com.dalrolor.entities.ReportCategory;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RegistrationApi;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.adapter.MedicalListItemAdapter;
import com.dalrolor.ui.activity.user.FriendInfoActivity;
import com.dalrolor.ui.base.BaseActivity2;
import com.dalrolor.ui.gallery.activity.GalleryActivity;
import com.dalrolor.ui.view.HorizontalListView;
import com.dalrolor.ui.view.NoScrollViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.readystatesoftware.viewbadger.BadgeView;

import okhttp3.Response;
import okhttp3.Call;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own listener for page changes, clicks, event-bus family and record events,
 * HTTP results and pull-to-refresh, so all of these callbacks share the fields below.
 */
public class MedicalActivity extends BaseActivity2 implements ViewPager.OnPageChangeListener, View.OnClickListener, FamilyListener, FamilyChangeListener, HttpHelper.HttpCallback, PullToRefreshBase.OnRefreshListener<ListView> {
    public static final String TAG = "MedicalActivity";
    /**
     * Static, so the big/small layout choice is shared by every instance and kept while the
     * process lives; getView and showMorePopup both read it.
     */
    public static boolean bigPicture = true;
    private static final int REQUEST_FINISH = 1002;
    private static final int REQUEST_PICK_IMAGES = 1;
    private static final int REQUEST_UPLOAD_MEDICAL = 1122;
    private static final int VALUE_ZERO = 0;
    private static final int VALUE_ONE = 1;
    private static final int MSG_RELOAD_RECORDS = 2;
    private static final int MSG_UPLOAD_PROGRESS = 3;
    private static final int VALUE_TWO = 2;
    private static final int VALUE_THREE = 3;
    private static final int MSG_INIT_DATA = 4;
    /**
     * The request keys are the endpoint URLs themselves, so onResponse can tell the two responses
     * apart by comparing the request URL with CATEGORY_REQUEST_KEY.
     */
    private final static String RECORD_REQUEST_KEY = ApiUrls.findReport;
    private final static String CATEGORY_REQUEST_KEY = ApiUrls.getReportTypeList;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private RecordPagerAdapter pagerAdapter;

    private RelativeLayout familyLayout;
    private Family family;

    private TextView titleText;
    private RelativeLayout contentLayout;
    private LinearLayout emptyLayout;
    private BadgeView uploadBadge;
    private ImageView uploadProgressImage;
    private boolean fromUpload;
    private boolean fromQuickQuery;
    private String type;
    private int recordCount;
    private int DEFAULT_PAGE_LIMIT = 3;
    /**
     * Created as a field, so it binds to the looper of the thread that constructs the activity;
     * every runnable posted here touches views on that thread.
     */
    private Handler handler7 = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_UPLOAD_PROGRESS) {
                // Pending work is the uploading list plus the waiting list, so the badge counts
                // both.
                int count = getPendingCount();
                if (count == VALUE_ZERO) {
                    uploadBadge.hide();
                    // show done animation here.
                    uploadProgressImage.setImageResource(R.drawable.anim_upload_done);
                    AnimationDrawable animation = (AnimationDrawable) uploadProgressImage.getDrawable();
                    animation.start();
                    // Lets the done animation play for one second before the progress icon is
                    // hidden.
                    postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            AnimationDrawable animation = (AnimationDrawable) uploadProgressImage.getDrawable();
                            animation.stop();
                            uploadProgressImage.setVisibility(View.GONE);
                        }
                    }, 1000);
                } else {
                    updateUploadBadge(count);
                    // Polls again every 200 ms (VALUE_TWO * 100) until the pending count reaches
                    // zero, which ends the loop.
                    sendEmptyMessageDelayed(MSG_UPLOAD_PROGRESS, VALUE_TWO * 100);
                }
            } else if (msg.what == MSG_RELOAD_RECORDS) {
                // Reached after onDetailItemAdd's two-second delay, so a burst of add events
                // produces a single network request.
                startRecordRequest();
            } else if (msg.what == MSG_INIT_DATA) {
                loadMedicalRecords();
            }
        }

        ;

    };

    /**
     * Holds at most one call per request key; cancelCall removes the previous entry before a new
     * one is stored, and onDestroy cancels whatever remains.
     */
    private Map<String, Call> pendingCalls = new HashMap<String, Call>();
    private RegistrationApi medicalRequest = new RequestBuilder<RegistrationApi>().create(RequestBuilder.ApiType.MEDICAL);

    /**
     * Order matters: extras are read before initViews because isReadOnly depends on type and
     * fromQuickQuery, and the family header must be resolved before updateUploadProgress, which
     * reads family.id.
     */
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_medical_main);
        readIntentExtras();

        initViews();

        setupFamilyHeader();

        // Tabs are first built from the categories cached in the database; a later category
        // response rebuilds them through postSetupTabs.
        List<ReportCategory> categories = normalizeCategories(loadReportCategories());
        setupTabs(categories);
        // For example, a type extra of "2" opens the third tab, while quick-query or a missing
        // type opens the first.
        selectPage(getTypeIndex(fromQuickQuery));
        updateUploadProgress();

        registerUploadListener();
        registerFamilyListener();
        super.onCreate(savedInstanceState);
        // The first database load is deferred by 100 ms, after the pager has had a chance to
        // instantiate its pages, because refreshPages skips pages that have no view yet.
        handler7.postDelayed(new Runnable() {

            @Override
            public void run() {
                loadMedicalRecords();
            }
        }, 100);

    }

    @Override
    protected void onResume() {

        updateUploadProgress();
        // Clearing queued poll messages first keeps a single polling chain alive, instead of one
        // more chain per resume.
        handler7.removeMessages(MSG_UPLOAD_PROGRESS);
        handler7.sendEmptyMessageDelayed(MSG_UPLOAD_PROGRESS, VALUE_TWO * 100);

        if (isLockTimedOut()) {
        }

        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls, such as in getFamilyFromIntent, read its
        // extras.
        setIntent(intent);
        Logger.debug(TAG, "onNewIntent");
    }

    private void initViews() {
        this.titleText = (TextView) findViewById(R.id.title);
        this.contentLayout = (RelativeLayout) findViewById(R.id.layout_content);
        this.emptyLayout = (LinearLayout) findViewById(R.id.layout_empty);
        findViewById(R.id.tv_upload).setOnClickListener(this);
        // In read-only mode the upload-report button is kept in the layout but hidden, and it gets
        // no click listener.
        if (isReadOnly()) {
            findViewById(R.id.tv_upload_report).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.tv_upload_report).setOnClickListener(this);
        }

        findViewById(R.id.tv_obtain).setOnClickListener(this);

        this.uploadProgressImage = (ImageView) findViewById(R.id.img_upload_progress);
        TextView numberTextView = (TextView) findViewById(R.id.uoload_number_text);
        // The badge is attached to the number text view and shows the pending upload count set in
        // updateUploadBadge.
        this.uploadBadge = new BadgeView(this, numberTextView);
        this.uploadBadge.setBadgeBackgroundColor(getResources().getColor(R.color.red_ff6d5e));

        this.uploadProgressImage.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_more).setOnClickListener(this);
        this.familyLayout = (RelativeLayout) findViewById(R.id.title_family_layout);
    }

    /**
     * Tab rebuilding touches views, so it is posted to handler7 from the network callback instead
     * of running in place.
     */
    private void postSetupTabs(final List<ReportCategory> categories) {
        handler7.post(new Runnable() {
            @Override
            public void run() {
                List<ReportCategory> categories1 = normalizeCategories(categories);
                setupTabs(categories1);
            }
        });
    }

    private void setupTabs(final List<ReportCategory> categories) {
        this.tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabStrip.setVisibility(View.VISIBLE);
        viewPager = (ViewPager) findViewById(R.id.vp_list);
        // Keeping as many offscreen pages as there are categories keeps every page view alive, so
        // refreshPages and stopRefreshing can reach all of them through pageViews.
        viewPager.setOffscreenPageLimit(categories.size());
        pagerAdapter = new RecordPagerAdapter();
        pagerAdapter.setCategories(categories);
        ((NoScrollViewPager) viewPager).setNoScroll(true);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setDividerColor(0); //设置透明色
        tabStrip.setIndicatorHeight(6);
        tabStrip.setIndicatorColorResource(R.color.main_theme_color);
        tabStrip.setTextColorResource(R.color.app_tab_color);
        tabStrip.setTextSize(14);
        tabStrip.setViewPager(viewPager);
        tabStrip.setOnPageChangeListener(this);
        // A freshly built strip starts at page 0, so that tab is coloured right away instead of
        // waiting for onPageSelected.
        highlightTab(0,getResources().getColor(R.color.main_theme_color));
    }

    private int getPendingCount() {
        int count = UploadManager.getInstance().getUploadList().size() + UploadManager.getInstance().getWaitingList().size();
        return count;
    }

    private void updateUploadBadge(int count) {
        // Badge changes apply only when the upload manager is working for the family shown here;
        // uploads for another family leave this screen untouched.
        if (UploadManager.getInstance().getFamilyId() == family.id) {
            if (count == VALUE_ZERO) {
                this.uploadBadge.setText("");
                uploadBadge.hide();
            } else {
                findViewById(R.id.img_upload_progress).setVisibility(View.VISIBLE);
                uploadBadge.setText(String.valueOf(count));
                this.uploadBadge.setTextColor(Color.parseColor("#FFFFFF"));
                uploadBadge.show();
            }
        }
    }

    private void updateUploadProgress() {
        // The uploading animation shows when this family owns the upload manager and either an
        // upload is running or items are still waiting.
        if (UploadManager.getInstance().getFamilyId() == family.id && (UploadManager.getInstance().isUploading() || !UploadManager.getInstance().getWaitingList().isEmpty())) {
            uploadProgressImage.setVisibility(View.VISIBLE);
            uploadProgressImage.setImageResource(R.drawable.anim_uploading);
            AnimationDrawable animation = (AnimationDrawable) uploadProgressImage.getDrawable();
            animation.start();
            findViewById(R.id.uoload_number_text).setVisibility(View.VISIBLE);
        } else {
            // The cast assumes the image view already holds an AnimationDrawable, as the layout or
            // an earlier call set it.
            AnimationDrawable animation = (AnimationDrawable) uploadProgressImage.getDrawable();
            animation.stop();
            uploadProgressImage.setVisibility(View.GONE);
            findViewById(R.id.uoload_number_text).setVisibility(View.GONE);
        }
    }

    private void selectPage(int page) {
        viewPager.setCurrentItem(page);
    }

    /**
     * Integer.parseInt requires type to be numeric whenever it is non-empty and the screen is not
     * a quick query.
     */
    private int getTypeIndex(boolean isReadOnly) {
        if (isReadOnly || TextUtils.isEmpty(type)) {
            return 0;
        }
        return Integer.parseInt(type);
    }

    private void setupFamilyHeader() {
        // The family field is replaced only when a match is found, so a failed lookup keeps the
        // previously shown family.
        Family family = getFamilyFromIntent();
        if (family != null) {
            titleText.setText(family.name);
            this.family = family;
        }
    }

    private void updateEmptyState(String rid) {
        MedicalLRecord record = MedicalRecordStore.queryOne(this, "rid=" + rid, null, false);
        if (record != null) {
            emptyLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            contentLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Type, the two origin flags and the expected record count are read once here, and the other
     * methods consult these fields rather than the intent.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        fromUpload = intent.getBooleanExtra("from_upload", false);
        fromQuickQuery = intent.getBooleanExtra("from_quick_query", false);

        recordCount = intent.getIntExtra("count", 0);
    }

    /**
     * Takes the user row whose state column is 0 as the logged-in user.
     */
    private String getLoginUserId() {

        UserInfo userInfo = UserDao.query(this, "state=0", null, false);

        if (userInfo != null) {
            return userInfo.getUserId();
        }

        return "";
    }

    /**
     * The family row must belong to the logged-in user and have familyid equal to the intent's
     * "rid" extra.
     */
    private Family getFamilyFromIntent() {
        Intent intent = getIntent();
        if (intent != null && intent.getStringExtra("rid") != null) {
            String rid = intent.getStringExtra("rid");
            return FamilyDao.query(this, "userID="
                    + getLoginUserId()
                    + " AND familyid=" + rid, null, false);
        }
        return null;
    }

    /**
     * Read-only means no type was supplied or the screen came from a quick query. It hides
     * uploading, disables pull-to-refresh and suppresses network record requests.
     */
    private boolean isReadOnly() {
        return TextUtils.isEmpty(type) || fromQuickQuery;
    }

    private List<ReportCategory> loadReportCategories() {
        List<ReportCategory> categories = ReportCategoryDao.queryAll(this);
        if (categories == null) {
            categories = new ArrayList<ReportCategory>();
        }
        return categories;
    }

    private List<ReportCategory> normalizeCategories(List<ReportCategory> categories) {
        if (!categories.isEmpty()) {
        }
        return categories;
    }

    private void loadMedicalRecords() {
        Logger.debug(TAG, " init data");
        List medicals = null;

        // Stored records for this family, ordered by the checktime column.
        medicals = MedicalRecordStore.queryList(this,
                "rid=" + family.id, "checktime", true);
        List<RecordWithAttachments> infos = new ArrayList<RecordWithAttachments>();
        if (medicals != null) {
            int mSize = medicals.size();

            // In read-only mode with an expected count, once the stored list holds at least that
            // many rows it is replaced by the records passed in the intent's "data" map.
            if (isReadOnly() && recordCount != 0 && medicals.size() >= recordCount) {

                HashMap map = (HashMap) getIntent().getSerializableExtra("data");

                medicals.clear();
                medicals.addAll(map.values());
                mSize = medicals.size();
            }
            MedicalLRecord record;
            // Each record is paired with its attachments; the selection matches all seven columns
            // that saveRecordsFromJson copied into each attachment, with every value escaped by
            // sqlLiteral.
            for (int i = 0; i < mSize; i++) {
                record = (MedicalLRecord) medicals.get(i);
                StringBuilder attachSelection = new StringBuilder();
                attachSelection.append("checktime=")
                        .append(sqlLiteral(record.checkTime))
                        .append(" AND checkhospitalname=")
                        .append(sqlLiteral(record.checkhospitalname))
                        .append(" AND departmentname=")
                        .append(sqlLiteral(record.departmentname))
                        .append(" AND raid=")
                        .append(sqlLiteral(record.rid))
                        .append(" AND reportId=")
                        .append(sqlLiteral(record.mid))
                        .append(" AND reportType=")
                        .append(sqlLiteral(record.type))
                        .append(" AND uploadType=")
                        .append(sqlLiteral(record.uploadType));
                List<MedicalRecordAttach> attachs = AttachDao.queryList(this,
                        attachSelection.toString(), null, false);
                Logger.debug(TAG, record.toString());
                // Records without any attachment are left out of the lists entirely.
                if (attachs == null || attachs.isEmpty()) {
                    continue;
                }
                RecordWithAttachments info = new RecordWithAttachments(record, attachs);
                infos.add(info);
            }
            Logger.debug(TAG, " init data  medicals size : " + infos.size());

            // Runs only when the query returned a list; the empty-state check below runs either
            // way.
            refreshPages(infos);
        }
        updateEmptyState("" + family.id);
    }

    /**
     * Cancels any category request still in flight, so only the newest response rebuilds the tabs.
     */
    private void startCategoryRequest() {
        cancelCall(CATEGORY_REQUEST_KEY);

        Call call = medicalRequest.requestUserInfo(this, this);
        pendingCalls.put(CATEGORY_REQUEST_KEY, call);
    }

    private void startRecordRequest() {
        // Read-only screens and screens without a resolved family never ask the server for
        // records.
        if (isReadOnly() || family == null) {
            return;
        }
        cancelCall(RECORD_REQUEST_KEY);

        // The family id is sent as a string, and the call is stored so a newer request or
        // onDestroy can cancel it.
        Call call = medicalRequest.requestRecordList(this, this, "" + family.id);
        pendingCalls.put(RECORD_REQUEST_KEY, call);
    }

    private boolean isValidResponse(String data) {
        return JsonParseUtil.isStatusOk(data);
    }

    private List<ReportCategory> parseCategories(String json) {
        return GsonHelper.parseReportCategories(json);
    }

    /**
     * Expects a "data" array of records, each with an "attachlist" array. Every record is stored
     * under this family's id.
     */
    private void saveRecordsFromJson(JSONObject object) {
        JSONArray recordList = object.optJSONArray("data");
        JSONObject jsonObject;
        JSONArray attachList;
        MedicalLRecord record;
        MedicalRecordAttach attach;
        String rid = "" + family.id;
        for (int j = 0; j < recordList.length(); j++) {
            jsonObject = recordList.optJSONObject(j);
            record = JsonParseUtil.parseMedicalRecord(jsonObject, rid);
            MedicalRecordStore.insert(this, record);

            attachList = jsonObject.optJSONArray("attachlist");

            Logger.debug(TAG, record.toString());

            for (int k = 0; k < attachList.length(); k++) {
                JSONObject attachObj = attachList.optJSONObject(k);
                // Each attachment receives its record's time, hospital, department, rid, mid, type
                // and upload type, which are the keys loadMedicalRecords later uses to find it.
                attach = JsonParseUtil.parseMedicalRecordAttach(attachObj,
                        record.checkTime, record.checkhospitalname,
                        record.departmentname, "" + record.rid, record.mid, record.type, record.uploadType);
                AttachDao.insert(this, attach);
                Logger.debug(TAG, attach.toString());
            }
        }
    }

    /**
     * Deletes every stored record of this family together with its attachments, so the server
     * response fully replaces local data rather than merging with it.
     */
    private void deleteStaleRecords() {
        // Remove local records.
        List<MedicalLRecord> records = MedicalRecordStore.queryList(this,
                "rid=" + family.id, "createtime", true);

        for (MedicalLRecord record : records) {

            // This attachment match uses five keys, without type and upload type, so it can cover
            // more attachments than loadMedicalRecords' seven-key match.
            List<MedicalRecordAttach> attachInfos = AttachDao.queryList(this,
                    "checktime=" + sqlLiteral(record.checkTime)
                            + " AND checkhospitalname="
                            + sqlLiteral(record.checkhospitalname)
                            + " AND departmentname="
                            + sqlLiteral(record.departmentname)
                            + " AND raid=" + sqlLiteral(record.rid)
                            + " AND reportId="
                            + sqlLiteral(record.mid), null, true);
            AttachDao.delete(this, attachInfos);

        }
        MedicalRecordStore.delete(this, records);
    }

    /**
     * String.valueOf runs first, so a null becomes the text null. sqlEscapeString then wraps the
     * value in single quotes and doubles inner quotes, e.g. O'Neil becomes 'O''Neil'.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Cancels the stored calls but leaves them in the map; used only when the activity is
     * destroyed.
     */
    private void cancelPendingCalls() {
        Collection<Call> calls = pendingCalls.values();
        for (Call call : calls) {
            if (!call.isCanceled()) {
                call.cancel();
            }
        }
    }

    private void cancelCall(String key) {
        if (pendingCalls.containsKey(key)) {
            Call call = pendingCalls.remove(key);
            if (call != null && !call.isCanceled()) {
                call.cancel();
            }
        }
    }

    private void openUploadProgress() {
        Intent intent = new Intent(this, UploadProgressActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Sends the current family as JSON to the main screen with tab index 0, brings that screen to
     * the front, and closes this one.
     */
    private void openMainWithData() {
        String json = JsonParseUtil.toFamilyString(family, null);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("current_item", VALUE_ZERO);
        intent.putExtra("data", json);
        startActivity(intent);
        finish();
    }

    /**
     * The record travels inside a HashMap under "data", so the detail screen must read a
     * serializable map rather than the record itself.
     */
    private void openRecordDetail(MedicalLRecord record) {
        Intent intent = new Intent(this, MedicalDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        HashMap<String, MedicalLRecord> map = new HashMap<String, MedicalLRecord>();
        map.put("data", record);
        intent.putExtra("data", map);
        // "uploading" is true when the upload manager is currently working on this same record,
        // judged by family, check time, hospital and department.
        intent.putExtra("uploading", isSameFamily(family.id, record.checkTime, record.checkhospitalname, record.departmentname));
        startActivity(intent);
    }

    private void openFriendInfo(String id) {
        Intent intent = new Intent(this, FriendInfoActivity.class);
        intent.putExtra("id", Integer.parseInt(id));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    protected void openActivityForResult(Class clazz, int requestCode) {
        Intent intent = new Intent(this, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The comparison is made on the manager's values, so its check time, department and hospital
     * must be non-null when this is called.
     */
    private boolean isSameFamily(int rid,
                                 String checkTime,
                                 String checkhospitalname,
                                 String departmentname) {
        UploadManager manager = UploadManager.getInstance();
        int mid = manager.getFamilyId();
        String check = manager.getCheckTime();
        String checkhos = manager.getHospitalName();
        String depart = manager.getDepartmentName();

        return rid == mid
                && check.equals(checkTime)
                && depart.equals(departmentname)
                && checkhos.equals(checkhospitalname);
    }

    private void registerUploadListener() {
        EventBus.getInstance().addFamilyChangeListener((FamilyChangeListener) this);
    }

    private void registerFamilyListener() {
        EventBus.getInstance().addFamilyListener((FamilyListener) this);
    }

    private void unregisterUploadListener() {
        EventBus.getInstance().removeFamilyChangeListener(this);
    }

    private void unregisterFamilyListener() {
        EventBus.getInstance().removeFamilyListener((FamilyListener) this);
    }

    /**
     * Reports whether the topmost activity of the most recent running task is the detail screen,
     * matched by its class simple name within the component string.
     */
    protected boolean isTopTask() {
        String cls = MedicalDetailActivity.class.getSimpleName();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tis = am.getRunningTasks(VALUE_ONE);
        boolean isTopTask = false;
        if (tis != null && tis.size() > VALUE_ZERO) {
            if (tis.get(VALUE_ZERO).topActivity.toString().contains(cls)) {
                isTopTask = true;
            }
        }
        Logger.debug(TAG, "isTopTask : " + isTopTask);
        return isTopTask;
    }

    private void openMainTab() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("current_item", VALUE_ONE);
        startActivity(intent);
    }

    /**
     * Distributes the records across the pages; category rid 0 receives all of them, and any other
     * rid receives the records whose type equals that rid as text, e.g. rid 3 keeps type "3".
     */
    private void refreshPages(List<RecordWithAttachments> infos) {

        if (pagerAdapter != null) {
            Map<Integer, PullToRefreshListView> views = pagerAdapter.getPageViews();

            int count = pagerAdapter.getCount();
            for (int i = 0; i < count; i++) {
                int rid = pagerAdapter.getRidAt(i);
                List<RecordWithAttachments> subInfos;
                if (rid == 0) {
                    subInfos = new ArrayList<RecordWithAttachments>(infos);
                } else {
                    subInfos = new ArrayList<RecordWithAttachments>(filterByType(infos, String.valueOf(rid)));
                }
                PullToRefreshListView pullToRefreshListView = views.get(i);
                // Pages that have not been instantiated have no entry in pageViews and are
                // skipped.
                if (pullToRefreshListView == null) {
                    subInfos.clear();
                    continue;
                }

                pullToRefreshListView.onRefreshComplete();

                ListView listView = pullToRefreshListView.getRefreshableView();
                ListAdapter adapter = listView.getAdapter();
                // A new RecordListAdapter is installed when the list has no adapter or reports a
                // header wrapper; otherwise the existing adapter is refilled.
                if (adapter == null || adapter instanceof HeaderViewListAdapter) {
                    RecordListAdapter recordListAdapter = new RecordListAdapter(this, subInfos);
                    listView.setAdapter(recordListAdapter);
                    listView.setOnItemClickListener(recordListAdapter);
                } else {
                    // subInfos is a fresh copy for each page, so setItems clearing the adapter's
                    // list never touches the shared infos.
                    RecordListAdapter recordListAdapter = (RecordListAdapter) adapter;
                    recordListAdapter.setItems(subInfos);
                }
            }
        }
    }

    /**
     * Posted to handler7 because it may be called from a network callback and it changes views.
     */
    private void stopRefreshing() {
        handler7.post(new Runnable() {
            @Override
            public void run() {
                if (pagerAdapter != null) {
                    Map<Integer, PullToRefreshListView> views = pagerAdapter.getPageViews();

                    int count = pagerAdapter.getCount();
                    for (int i = 0; i < count; i++) {

                        PullToRefreshListView pullToRefreshListView = views.get(i);

                        pullToRefreshListView.onRefreshComplete();
                    }
                }
            }
        });
    }

    /**
     * The comparison is exact string equality on record.type.
     */
    private List<RecordWithAttachments> filterByType(List<RecordWithAttachments> infos, String type) {
        List<RecordWithAttachments> list = new ArrayList<RecordWithAttachments>();
        for (RecordWithAttachments info : infos) {
            if (info.record.type.equals(type)) {
                list.add(info);
            }
        }
        return list;
    }

    /**
     * Hands the picked image paths to the upload screen with this family's id; its result comes
     * back as REQUEST_UPLOAD_MEDICAL.
     */
    private void openUploadRecord(ArrayList<String> list) {
        Intent intent = new Intent(this, UpLoadMedicaRecordActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putStringArrayListExtra("data", list);
        intent.putExtra("flag", VALUE_ONE);
        intent.putExtra("familyId", family.id);
        startActivityForResult(intent, REQUEST_UPLOAD_MEDICAL);

    }

    @Override
    public void finish() {
        if (fromUpload) {
        }
        super.finish();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        stopRefreshing();
    }

    /**
     * The body is read once into data, which serves both the status check and parsing; a second
     * read of the body would not yield it again.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String data = response.body().string();
        Logger.debug(TAG, " onResponse : " + data);
        if (response.isSuccessful() && isValidResponse(data)) {
            // Anything that is not the category URL is treated as the record list response.
            if (response.request().url().toString().equals(CATEGORY_REQUEST_KEY)) {
                hideLoading();

                List<ReportCategory> categories = parseCategories(data);

                // The category table is cleared and then refilled, so the cached categories match
                // the server's list exactly.
                ReportCategoryDao.deleteAll(this);
                ReportCategoryDao.insertAll(this, categories);
                postSetupTabs(categories);
            } else {
                stopRefreshing();

                JSONObject object = JsonParseUtil.parseObject(data);
                // Delete and insert run under the MedicalRecordStore class lock, so other code
                // locking on that class never sees this family's records half replaced.
                synchronized (MedicalRecordStore.class) {
                    deleteStaleRecords();
                    saveRecordsFromJson(object);
                }

                EventBus.getInstance().notifyRecordsUpdated(true);
                handler7.removeMessages(MSG_INIT_DATA);
                // Reloading from the database happens on handler7 after 500 ms; removing the
                // earlier message first collapses rapid responses into one reload.
                handler7.sendEmptyMessageDelayed(MSG_INIT_DATA, 500);
            }
        } else {

            stopRefreshing();
            // When the base class does not handle the response itself, the server's "msg" is
            // shown, or the default error string if the message is empty.
            if (!showCrowdedOfflineIfNeeded(data)) {
                JSONObject object = JsonParseUtil.parseObject(data);
                String msg = "";
                if (object != null) {
                    msg = object.optString("msg");
                }
                if (TextUtils.isEmpty(msg)) {
                    showToast(MedicalActivity.this, R.string.toast_get_medical_error, true);
                } else {
                    showToast(MedicalActivity.this, msg, true);
                }
            }
        }


    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Only the selected tab gets the theme colour; highlightTab resets every other tab.
     */
    @Override
    public void onPageSelected(int position) {
        highlightTab(position, getResources().getColor(R.color.main_theme_color));
    }

    /** Gives the tab at position the given text color and the other tabs the strip's own color. */
    private void highlightTab(int position, int color) {
        ViewGroup tabs = (ViewGroup) tabStrip.getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            if (tab instanceof TextView) {
                ((TextView) tab).setTextColor(i == position ? color : tabStrip.getTextColor());
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                this.setResult(RESULT_CANCELED);
                this.finish();
                break;
            case R.id.img_upload_progress:
                openUploadProgress();
                break;
            case R.id.btn_more:
                showMorePopup();
                break;
            case R.id.tv_upload_report:
                openActivityForResult(GalleryActivity.class, REQUEST_PICK_IMAGES);
                break;
            // The obtain and upload buttons both lead to the main screen with this family.
            case R.id.tv_obtain:
                openMainWithData();
                break;
            case R.id.tv_upload:
                openMainWithData();
                break;
        }
    }

    /**
     * Reacts only when the upload belongs to this family, and delays the record request by two
     * seconds; each new event restarts that delay.
     */
    @Override
    public void onDetailItemAdd() {
        if (UploadManager.getInstance().getFamilyId() == family.id) {
            Logger.debug(TAG, " onDetailItemAdd !! ");
            // reload the records so the newly uploaded one shows up
            handler7.removeMessages(MSG_RELOAD_RECORDS);
            handler7.sendEmptyMessageDelayed(MSG_RELOAD_RECORDS, VALUE_TWO * 1000);
        }
    }

    /**
     * Removal is already reflected in local storage, so the lists are rebuilt straight from the
     * database without a network request.
     */
    @Override
    public void onDetailItemRemove() {
        Logger.debug(TAG, "onDetailItemRemove");
        handler7.removeMessages(MSG_INIT_DATA);
        handler7.sendEmptyMessage(MSG_INIT_DATA);
    }

    @Override
    public void onDetailItemUpdate() {
        startRecordRequest();
    }

    /**
     * Refreshes both the records and the category tabs from the server.
     */
    @Override
    public void onUpdateInfo() {
        startRecordRequest();
        startCategoryRequest();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.debug(TAG, "onActivityResult -- data is null ? " + (intent == null));
        // Request code 101: cancelling closes this screen, while success clears the global offline
        // flag and deletes the file named by the "path" extra if it exists.
        if (requestCode == 101) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            } else if (resultCode == RESULT_OK) {
                CommonConstants.offline = false;
                if (intent != null) {
                    String path = intent.getStringExtra("path");
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        } else if (requestCode == REQUEST_FINISH && resultCode == RESULT_OK) {
            finish();
        } else if (requestCode == REQUEST_PICK_IMAGES && resultCode == RESULT_OK) {
            if (intent != null) {
                // The gallery returns the chosen paths under "datas", which are passed on to the
                // upload screen.
                ArrayList<String> list = intent.getStringArrayListExtra("datas");
                openUploadRecord(list);
            }
        } else if (requestCode == REQUEST_UPLOAD_MEDICAL && resultCode == RESULT_OK) {

            if (intent != null) {
                // This overwrites the type field, which isReadOnly and getTypeIndex read later.
                // Both "type" and "rid" must parse as integers when present.
                type = intent.getStringExtra("type");
                String rid = intent.getStringExtra("rid");
                // The tab switches only when the upload was made for the family currently shown.
                if (rid != null && family != null && family.id == Integer.parseInt(rid)) {
                    selectPage(Integer.parseInt(type));
                }
            }
        }
    }

    protected void onDestroy() {
        cancelPendingCalls();
        unregisterUploadListener();
        unregisterFamilyListener();

        // A null token removes every pending message and runnable, so no delayed reload or poll
        // touches views after destruction.
        handler7.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onFamilyChanged(final Family family) {
        handler7.post(new Runnable() {
            @Override
            public void run() {
                setupFamilyHeader();
            }
        });
    }

    @Override
    public void onFamilyRemoved(final Family family) {
        handler7.post(new Runnable() {
            @Override
            public void run() {
                setupFamilyHeader();
            }
        });
    }

    /**
     * Every page shares this listener, so pulling on any tab requests the full record list for the
     * family.
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        startRecordRequest();
    }

    private void setListViewHeight(ListView listview, MedicalListItemAdapter adapter, int limit) {
        ListUtils.setListViewHeight(listview, VALUE_ZERO, VALUE_ZERO);
    }

    /**
     * Backs one page's list. Rows use the big or the small layout according to bigPicture, and
     * both tapping a row and tapping its info area open the record detail.
     */
    class RecordListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        List<RecordWithAttachments> items = new ArrayList<RecordWithAttachments>();

        Context context;

        public RecordListAdapter(Context context, List<RecordWithAttachments> items) {
            this.context = context;
            this.items = items;
        }

        /**
         * Copies the given list into the adapter's own list, so later changes to the caller's list
         * do not reach the adapter.
         */
        public void setItems(List<RecordWithAttachments> infos) {
            items.clear();
            items.addAll(infos);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            Logger.debug(TAG, " get view position : " + position);
            // Out-of-range positions return convertView unchanged, which is null when nothing is
            // being recycled.
            if (items != null && !items.isEmpty() && items.size() > position) {

                // A recycled row is reused as is, so it keeps the layout it was inflated with.
                if (convertView == null) {
                    if (bigPicture) {
                        convertView = View.inflate(context, R.layout.medical_list_itembig, null);
                    } else {
                        convertView = View.inflate(context, R.layout.medical_list_item, null);
                    }
                }
                TextView tvChekTime = (TextView) convertView.findViewById(R.id.tv_chek_time);
                TextView tvHospital = (TextView) convertView.findViewById(R.id.tv_hospital);
                TextView tvDepartment = (TextView) convertView.findViewById(R.id.tv_department);
                MedicalLRecord record = items.get(position).record;
                // Big mode shows attachments in a vertical list; its adapter is created once per
                // row view and refilled when the row is reused.
                if (bigPicture) {
                    ListView gridView = (ListView) convertView.findViewById(R.id.hlist);

                    if (gridView.getAdapter() == null) {
                        MedicalListItemAdapter mAdapter = new MedicalListItemAdapter(context, items.get(position).attachments);
                        gridView.setAdapter(mAdapter);
                        setListViewHeight(gridView, mAdapter, items.size());
                        gridView.setOnItemClickListener(mAdapter);
                    } else {
                        ((MedicalListItemAdapter) gridView.getAdapter()).setData(items.get(position).attachments);
                        setListViewHeight(gridView, (MedicalListItemAdapter) gridView.getAdapter(), items.size());
                    }

                } else {
                    // Small mode uses a horizontal list with the same create-once, refill-on-reuse
                    // pattern.
                    HorizontalListView listView = (HorizontalListView) convertView.findViewById(R.id.hlist);

                    if (listView.getAdapter() == null) {
                        MedicalListItemAdapter mAdapter = new MedicalListItemAdapter(context, items.get(position).attachments);
                        listView.setAdapter(mAdapter);
                        listView.setOnItemClickListener(mAdapter);
                    } else {
                        ((MedicalListItemAdapter) listView.getAdapter()).setData(items.get(position).attachments);
                    }
                }

                String speTime =record.checkTime;
                // The year is the text before the first "-" of checkTime, and the current year is
                // the text before the first "/" of the current time; both separators must be
                // present.
                String speYear = speTime.substring(0,speTime.indexOf("-"));
                // 获取年份
                String currentTime = StringUtils.getCurrentTime();
                String currentYear = currentTime.substring(0,currentTime.indexOf("/"));
                Logger.debug(TAG,"手机系统当前时间=" + currentTime);
                Logger.debug(TAG,"手机系统当前时间年=" + currentYear);

                // In the current year the year is dropped, e.g. a check time "yyyy-MM-dd" shows as
                // "MM-dd"; other years show the full text.
                if (speYear.equals(currentYear)) {
                    speTime = speTime.substring(speTime.indexOf("-")+1,speTime.length());
                    tvChekTime.setText(speTime);
                }else {
                    tvChekTime.setText(speTime);
                }

                tvHospital.setText(record.checkhospitalname);
                tvDepartment.setText(record.departmentname);

                ((RelativeLayout) convertView.findViewById(R.id.rl_infos)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View listener) {

                        openRecordDetail(items.get(position).record);

                    }
                });
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Logger.debug(TAG, " onItemClick : " + position);
            // Subtracts one because the list position counts a header row at position 0 before the
            // first item.
            openRecordDetail(items.get(position - 1).record);

        }

    }

    /**
     * Provides one pull-to-refresh list page per report category and keeps position-to-view
     * entries so the activity can fill and stop refreshing each live page.
     */
    class RecordPagerAdapter extends PagerAdapter {

        public List<ReportCategory> categories = new ArrayList<ReportCategory>();
        /**
         * Holds only pages currently attached to the pager; destroyItem removes their entries.
         */
        private Map<Integer, PullToRefreshListView> pageViews = new HashMap<Integer, PullToRefreshListView>();

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        public void setCategories(List<ReportCategory> newCategories) {
            categories.clear();
            categories.addAll(newCategories);
            notifyDataSetChanged();
        }

        public View createPage(ViewGroup container, int position) {
            Context context = container.getContext();
            final PullToRefreshListView view = (PullToRefreshListView) LayoutInflater.from(context)
                    .inflate(R.layout.layout_listview_in_viewpager, container, false);

            ((ListView) view.getRefreshableView()).setDivider(null);
            view.setEmptyView(View.inflate(context, R.layout.list_empty_tab, null));
            view.setOnRefreshListener(MedicalActivity.this);
            // In editable mode the first page is put into its refreshing state 500 ms after
            // creation; read-only pages cannot be pulled at all.
            if (!isReadOnly() && position == 0) {
                // 打开界面 先显示下拉刷新组织
                handler7.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        view.setRefreshing(false);
                    }
                }, 500);
            } else if (isReadOnly()) {
                view.setMode(PullToRefreshBase.Mode.DISABLED);
            }
            container.addView(view, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            // Any stale entry for this position is dropped before the new view is recorded.
            pageViews.remove(position);
            pageViews.put(position, view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            pageViews.remove(position);
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categories.get(position).name;
        }

        /**
         * A category rid of 0 means the page shows all records; refreshPages relies on this.
         */
        public int getRidAt(int page) {
            return categories.get(page).rid;
        }

        public Map<Integer, PullToRefreshListView> getPageViews() {
            return pageViews;
        }
    }

    /**
     * Opens the menu with the toggle between big and small pictures and the upload entry, dimming
     * the window until the popup is dismissed.
     */
    private void showMorePopup() {
        Rect frame = new Rect();
        MedicalActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        final int statusBarHeight = frame.top;
        // The vertical offset is the family header height plus the status bar height, with 20 more
        // units added when the popup is shown.
        int AppWidth = familyLayout.getHeight() + statusBarHeight;
        int dialogXposition = DensityUtil.dipToPx(this, 5);

        View layout_dialog = familyLayout.findViewById(R.id.btn_more);

        View view = (View) getLayoutInflater().inflate(
                R.layout.pup_dialog_smallbigpicture, null);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the whole window while the popup is open; the dismiss listener restores full
        // opacity.
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);

        final PopupWindow popupWindow = new PopupWindow(view,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);

        // A background drawable is set so that touching outside can close the focusable popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(this.getResources(), (Bitmap) null));
        popupWindow.setOutsideTouchable(true);

        // 设置动画效果
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });

        popupWindow.showAtLocation(layout_dialog, Gravity.RIGHT | Gravity.TOP, dialogXposition, AppWidth + DensityUtil.toPixels(this, 20));

        Button btn_modify = (Button) popupWindow.getContentView().findViewById(R.id.btn_modify);
        if (bigPicture) {
            btn_modify.setText("小图浏览");
        } else {
            btn_modify.setText("大图浏览");
        }
        android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                switch (v.getId()) {
                    case R.id.btn_unscramble:
                        Logger.debug(TAG, " btn_unscramble ");
                        popupWindow.dismiss();
                        openActivityForResult(GalleryActivity.class, REQUEST_PICK_IMAGES);

                        break;
                    case R.id.btn_modify:
                        Logger.debug(TAG, " btn_modify ");
                        popupWindow.dismiss();

                        Logger.debug(TAG, "bigPicture=" + bigPicture);
                        // Flips the shared static flag, then reloads the records so the lists are
                        // filled again under the new display mode.
                        if (bigPicture) {
                            bigPicture = false;
                        } else {
                            bigPicture = true;
                        }
                        loadMedicalRecords();
                        break;
                }
            }
        };

        popupWindow.getContentView().findViewById(R.id.btn_unscramble).setOnClickListener(listener);
        btn_modify.setOnClickListener(listener);
    }

}
