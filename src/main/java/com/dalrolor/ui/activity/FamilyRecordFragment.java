/*
 * Shows one selected family member of the logged-in user: a header with name, age, completion and
 * avatar, up to three recent medical records, and lists of exception reports and exception
 * indexes. Each section is first filled from local DAO queries keyed by the current uid and member
 * id. A network call then refreshes it; its callback deletes the member's stored rows, saves the
 * parsed response and posts the view update to handler. currentFamily, familyList, recentRecords,
 * the two exception lists and pendingCalls are shared by the click handlers, the EventBus
 * callbacks and the HTTP callbacks. onCreateView must bind the views before the header and
 * registers the listeners that onDestroyView removes after cancelling every pending call and
 * queued runnable.
 */
package com.dalrolor.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.constants.AppFlags;
import com.dalrolor.common.dialog.DialogHelper;
import com.dalrolor.common.dialog.GsonHelper;
import com.dalrolor.common.dialog.UploadManager;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.common.helper.ActivityManager2;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.ListUtils;
import com.dalrolor.dao.AttachDao;
import com.dalrolor.dao.AttachRemoteDao;
import com.dalrolor.dao.ExceptionIndexDao;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.MedicalRecordStore;
import com.dalrolor.dao.ReportCategoryDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.HealthyDocExceptionIndex;
import com.dalrolor.entities.HealthyDocExceptionReport;
import com.dalrolor.entities.MedicalLRecord;
import com.dalrolor.entities.MedicalRecordAttach;
import com.dalrolor.entities.ReportCategory;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.listener.DetailItemListener;
import com.dalrolor.listener.ExceptionListener;
import com.dalrolor.listener.FamilyChangeListener;
import com.dalrolor.listener.FamilyListener;
import com.dalrolor.listener.FamilyMemberListener;
import com.dalrolor.listener.RecordUpdateListener;
import com.dalrolor.net.ApiClient;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RegistrationApi;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.adapter.ExceptionIndexAdapter;
import com.dalrolor.ui.adapter.ExceptionReportAdapter;
import com.dalrolor.ui.adapter.SwitchPersonAdapter;
import com.dalrolor.ui.activity.records.MedicalActivity;
import com.dalrolor.ui.activity.records.MedicalDetailActivity;
import com.dalrolor.ui.activity.records.TreatmentRecordsActivity;
import com.dalrolor.ui.activity.records.UpLoadMedicaRecordActivity;
import com.dalrolor.ui.activity.user.AddPersonActivity;
import com.dalrolor.ui.activity.user.ExceptionIndexActivity;
import com.dalrolor.ui.activity.user.ExceptionIndicatorActivity;
import com.dalrolor.ui.activity.user.ExceptionReportActivity;
import com.dalrolor.ui.activity.user.FriendInfoActivity;
import com.dalrolor.ui.activity.user.ReportDetailsActivity;
import com.dalrolor.ui.base.BaseFragment;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the listener interfaces so that EventBus can deliver family, record, detail and
 * exception events to one object; as HttpHelper.HttpCallback it also receives the medical-record
 * and report-category responses, which onResponse tells apart by request URL.
 */
public class FamilyRecordFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, DetailItemListener, FamilyListener,
		FamilyChangeListener, ExceptionListener, FamilyMemberListener,
		RecordUpdateListener, HttpHelper.HttpCallback {

	/**
	 * Log tag; a few log calls in onItemClick pass the same text as a literal instead of this
	 * constant.
	 */
	private static final String TAG = "FamilyFragment";

    /**
     * Both URL tags double as keys in pendingCalls and as the values onResponse and onFailure
     * compare against the request URL string with exact equality.
     */
    private static final String MEDICAL_URL_TAG = ApiUrls.findReport;
    private static final String CATEGORY_URL_TAG = ApiUrls.getReportTypeList;
    /**
     * Fixed keys for the two health-archive calls; keeping them separate lets a report fetch and
     * an index fetch be in flight together, each cancelling only its own predecessor.
     */
    private static final String ARCHIVE_REPORTS_TAG = "archiveReports";
    private static final String ARCHIVE_INDEXES_TAG = "archiveIndexes";
	/**
	 * Rebuilt in place by reloadFamilyList with clear and addAll, never reassigned, so the list
	 * object handed to SwitchPersonAdapter in showFamilySwitcher stays the one being updated;
	 * self-registered members sit at the front.
	 */
	private List<Family> familyList = new ArrayList<>();

    private ImageView guildLogo;
    private TextView guildLoginText;


    private LinearLayout switchPersonLayout,exceptionReportContainer,exceptionIndexContainer;
	private SwitchPersonAdapter familyAdapter;
    /**
     * Selected member, or null when no user is logged in or the member list is empty; most click
     * branches and the exception refreshes check it before use.
     */
    private Family currentFamily;

	/**
	 * Created once on the first showFamilySwitcher call and reused for later openings.
	 */
	private Dialog switchDialog;

    private ImageView avatarImage;
    private LinearLayout headThumbnailLayout;
    private LinearLayout nonHeadThumbnailLayout, recentLayout;
    private RelativeLayout familyDescLayout;
    private TextView nameText,percentText;
    private TextView nameAgeText;


    /**
     * Sends the medical-record and report-category requests, both with this fragment as callback.
     */
    private RegistrationApi medicalRequester = new RequestBuilder<RegistrationApi>()
            .create(RequestBuilder.ApiType.MEDICAL);

    /**
     * Holds at most four records from queryRecentRecords; onClick reads indexes 0 to 2, matching
     * the three item rows bound in refreshRecentItems.
     */
    private List<MedicalLRecord> recentRecords = new ArrayList<>();

    private ListView exceptionReportListView;
    private ExceptionReportAdapter exceptionReportAdapter;
    /**
     * Sends the health-archive request whose response feeds both exception lists.
     */
    private ApiClient archiveRequester = new RequestBuilder<ApiClient>()
            .create(RequestBuilder.ApiType.NONE);
    /**
     * Reassigned, not mutated, on each local or network refresh, and a new adapter is built over
     * the new list every time.
     */
    private List<HealthyDocExceptionReport> exceptionReports = new ArrayList<HealthyDocExceptionReport>();
    private List<HealthyDocExceptionIndex> exceptionIndexes = new ArrayList<>();
    private ListView exceptionIndexListView;
    private ExceptionIndexAdapter exceptionIndexAdapter;
    private RelativeLayout exceptionReportLayout;
    private RelativeLayout exceptionIndexLayout;
    /**
     * At most one live entry per tag (a URL, or an archive part); cancelRequest removes the old
     * call before a new one is stored.
     */
    private Map<String,Call> pendingCalls = new HashMap<String,Call>();
    /**
     * Written in requestMedicalRecords before the call starts and read in onResponse, which may
     * run on another thread; volatile makes the latest write visible there.
     */
    private volatile int medicalFamilyId;
    private TextView exceptionReportMoreText,unsupportedText,numOfReportsText;
    private TextView numOfItemsText;

	/**
	 * Listeners are registered each time the view is created; onDestroyView unregisters them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }

	/**
	 * Binds views first because bindHeader looks up its text views inside headThumbnailLayout,
	 * which bindViews assigns. It then registers five listener interfaces with EventBus and
	 * chooses the logged-in or guest layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = View.inflate(getActivity(), R.layout.fragment_family_record, null);
        bindViews(rootView);
        // Forces the header layout visible and hides the alternative layouts before any member
        // data is shown.
        bindHeader();
		registerFamilyObserver();
		registerRecordObserver();
		EventBus.getInstance().register((FamilyChangeListener) this);
		registerDetailObserver();
        EventBus.getInstance().register((RecordUpdateListener) this);
		EventBus.getInstance().register((DetailItemListener) this);
        // hasUser picks between the logged-in layout, which loads members, and the guest
        // placeholders.
        if(hasUser()){
        	// Saved categories are what indexOfReportCategory later maps report names against when
        	// a report button is tapped.
        	requestReportCategories();
        	switchPersonLayout.setVisibility(View.VISIBLE);//LinearLayout的画面可见
        	exceptionIndexContainer.setVisibility(View.VISIBLE);
        	// The family list must be loaded before refreshSelectedFamily, which picks the current
        	// member from it; recent records and exception data are not loaded on this path.
        	reloadFamilyList();     
        	refreshSelectedFamily();   //更新顶部信息，将用户设为默认登录成员 
        	Logger.debug(TAG, "onCreateView()里的mCurSelFamily="+currentFamily);            
        }else{
    		// 未登录 
    		avatarImage.setImageResource(R.drawable.ic_personage);
    		nameText.setText("未登录");
    		percentText.setVisibility(View.GONE);
    		guildLoginText.setText("登录体验更多服务");
    		guildLogo.setVisibility(View.GONE);
            // LinearLayout的画面不可见
    		switchPersonLayout.setVisibility(View.INVISIBLE);
    		// 最近医疗记录有显示 
    		recentLayout.setVisibility(View.VISIBLE);
    		// Guests see only the first record row; the exception sections below are hidden
    		// entirely.
    		showFirstRecentOnly();

            exceptionReportContainer.setVisibility(View.GONE);
            exceptionIndexContainer.setVisibility(View.GONE);
		}
		return rootView;
	}

	/**
	 * Re-reads the local exception rows and starts a new archive fetch for the current member.
	 */
	@Override
	public void onRecordUpdated() {
		refreshExceptionData();
	}

	/**
	 * 找到控件，并设置监听器 
	 */
	@SuppressWarnings("deprecation")
	private void bindViews(View rootView) {
        // Every clickable view found here routes to onClick, and both exception lists route item
        // taps to onItemClick.
        avatarImage = (ImageView) rootView.findViewById(R.id.img_myself_thumbnail);//个人头像
        headThumbnailLayout = (LinearLayout) rootView.findViewById(R.id.head_thumbnail_layout);
        nonHeadThumbnailLayout = (LinearLayout) rootView.findViewById(R.id.non_head_thumbnail_layout);
        familyDescLayout = (RelativeLayout) rootView.findViewById(R.id.familys_decs_layout);
		//未登录时点击进入登陆
        rootView.findViewById(R.id.img_myself_def_thumbnail).setOnClickListener(this);
        rootView.findViewById(R.id.tv_add_self).setOnClickListener(this);
        rootView.findViewById(R.id.tv_add_family).setOnClickListener(this);
        rootView.findViewById(R.id.tv_add_self_2).setOnClickListener(this);
        //点击进入用户信息
        rootView.findViewById(R.id.perfect_info).setOnClickListener(this);
        rootView.findViewById(R.id.perfect_info_s).setOnClickListener(this);
        //检验单，检查单，历史诊断
        rootView.findViewById(R.id.layout_checkReport).setOnClickListener(this);
        rootView.findViewById(R.id.layout_medicalReport).setOnClickListener(this);
        rootView.findViewById(R.id.layout_history).setOnClickListener(this);

        recentLayout = (LinearLayout) rootView.findViewById(R.id.layout_recent);
        recentLayout.getChildAt(0).setOnClickListener(this);
        rootView.findViewById(R.id.layout_recent_more).setOnClickListener(this);

        // The fragment is the item listener for both exception lists and for the member-switch
        // dialog list; onItemClick separates them by the adapter view id.
        exceptionReportListView = (ListView)rootView.findViewById(R.id.list_exceptionreport);
        exceptionReportListView.setOnItemClickListener(this);
        exceptionReportLayout = (RelativeLayout)rootView.findViewById(R.id.layout_exceptionreport);
        exceptionReportMoreText = (TextView)rootView.findViewById(R.id.tv_exceptionreport_more);
        unsupportedText = (TextView)rootView.findViewById(R.id.tv_unsurpport);
        numOfReportsText=(TextView)rootView.findViewById(R.id.tv_numOfExReports);
        exceptionReportMoreText.setOnClickListener(this);
        exceptionReportLayout.setOnClickListener(this);

        exceptionIndexListView = (ListView) rootView.findViewById(R.id.list_exceptionIndex);
        exceptionIndexListView.setOnItemClickListener(this);
        exceptionIndexLayout = (RelativeLayout) rootView.findViewById(R.id.layout_exceptionIndex);
        // Kept local because only its click listener is needed after binding.
        TextView exceptionIndexMoreText = (TextView) rootView.findViewById(R.id.tv_exceptionIndex_more);
        numOfItemsText=(TextView)rootView.findViewById(R.id.tv_numOfItems);
        guildLoginText = (TextView) rootView.findViewById(R.id.guildlogin);
        guildLogo = (ImageView) rootView.findViewById(R.id.guild_logo);
        switchPersonLayout = (LinearLayout) rootView.findViewById(R.id.switch_person);
        exceptionReportContainer=(LinearLayout)rootView.findViewById(R.id.exception_report);
        exceptionIndexContainer=(LinearLayout)rootView.findViewById(R.id.exception_index);

        switchPersonLayout.setOnClickListener(this);
        guildLogo.setOnClickListener(this);
        guildLoginText.setOnClickListener(this);
		exceptionIndexMoreText.setOnClickListener(this);
		exceptionIndexLayout.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
    }

    /**
     * Starts at child 1, leaving child 0 untouched. With four children, child 1 becomes visible
     * and children 2 and 3 are hidden.
     */
    private void showFirstRecentOnly() {
        for (int i = 1; i < recentLayout.getChildCount(); ++i) {
            if (i == 1) {
                recentLayout.getChildAt(i).setVisibility(View.VISIBLE);
            } else {
                recentLayout.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

	/**
	 * 刷新最近三条数据，在主线程操作 
	 */
	private void refreshRecentItems() {
		// With four records available, only the first three are bound, because each branch covers
		// at most recent_item_3; an empty list hides the whole section.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!recentRecords.isEmpty()) {
					recentLayout.setVisibility(View.VISIBLE);
					if (recentRecords.size() >= 3) {
						bindRecentItem((ViewGroup)recentLayout.findViewById(R.id.recent_item_1), recentRecords.get(0));
						bindRecentItem((ViewGroup)recentLayout.findViewById(R.id.recent_item_2), recentRecords.get(1));
						bindRecentItem((ViewGroup)recentLayout.findViewById(R.id.recent_item_3), recentRecords.get(2));
						recentLayout.findViewById(R.id.recent_item_1).setVisibility(View.VISIBLE);
						recentLayout.findViewById(R.id.recent_item_2).setVisibility(View.VISIBLE);
						recentLayout.findViewById(R.id.recent_item_3).setVisibility(View.VISIBLE);
					} else if (recentRecords.size() == 2) {
						bindRecentItem((ViewGroup)recentLayout.findViewById(R.id.recent_item_1), recentRecords.get(0));
						bindRecentItem((ViewGroup)recentLayout.findViewById(R.id.recent_item_2), recentRecords.get(1));
						recentLayout.findViewById(R.id.recent_item_1).setVisibility(View.VISIBLE);
						recentLayout.findViewById(R.id.recent_item_2).setVisibility(View.VISIBLE);
						recentLayout.findViewById(R.id.recent_item_3).setVisibility(View.GONE);
					} else if (recentRecords.size() == 1) {
						bindRecentItem((ViewGroup)recentLayout.findViewById(R.id.recent_item_1), recentRecords.get(0));
						recentLayout.findViewById(R.id.recent_item_1).setVisibility(View.VISIBLE);
						recentLayout.findViewById(R.id.recent_item_2).setVisibility(View.GONE);
						recentLayout.findViewById(R.id.recent_item_3).setVisibility(View.GONE);
					}
				} else {
					// 如果没有最近数据，则隐藏 
					recentLayout.setVisibility(View.GONE);
				}

			}
		});
	}

	/**
	 * Expects the first three children of the row to be TextViews for time, hospital and
	 * department.
	 */
	private void bindRecentItem(ViewGroup recentItem, MedicalLRecord record) {
        // The displayed time drops everything up to and including the first dash. For example,
        // "A-B-C" becomes "B-C"; with no dash indexOf gives -1, so substring starts at 0 and the
        // whole text is shown.
        String s = record.checkTime;
		((TextView) recentItem.getChildAt(0)).setText(s.substring(s.indexOf("-") + 1, s.length()));
		((TextView) recentItem.getChildAt(1)).setText(record.checkhospitalname);
		((TextView) recentItem.getChildAt(2)).setText(record.departmentname);
		// The listener is set only on rows that get bound, and onClick maps recent_item_1 to 3
		// onto recentRecords indexes 0 to 2.
		recentItem.setOnClickListener(this);
	}

	/**
	 * Calling it again from reloadAndRefresh re-finds the same views and resets the three layouts'
	 * visibility.
	 */
	private void bindHeader() {
        nameText = (TextView) headThumbnailLayout.findViewById(R.id.tv_name);
        nameAgeText = (TextView) headThumbnailLayout.findViewById(R.id.tv_name_age);
        percentText = (TextView) headThumbnailLayout.findViewById(R.id.tv_percent);
        percentText.setOnClickListener(this);//点进后进入成员信息
		headThumbnailLayout.setVisibility(View.VISIBLE);
		nonHeadThumbnailLayout.setVisibility(View.GONE);
		familyDescLayout.setVisibility(View.GONE);
	}

	/**
	 * 成员列表中是否有指定id的成员 
	 */
	private boolean hasFamilyMember(int familyId) {
		// Linear scan by id; refreshSelectedFamily passes -1 when no member is selected.
		for (Family f : familyList) {
			if (f.id == familyId)
				return true;
		}
		return false;
	}

	// 确定当前选中的成员，并刷新顶部个人信息
	private void refreshSelectedFamily() {
		// Reconciles currentFamily with a freshly loaded familyList. A null selection takes the
		// first member, and an empty list clears the selection. Otherwise the same-id object from
		// the list replaces the old one, so the header shows current data. If the id is no longer
		// present, the first member or null is used. Example: current id 7 with list ids [3,7]
		// keeps the list's id-7 object; with [3,5] it falls back to id 3.
		Family selected = currentFamily;
		// family容错处理 
		if (currentFamily == null && !familyList.isEmpty()) {
			selected = familyList.get(0);
			currentFamily = selected;
		}else if (familyList.isEmpty() && currentFamily != null) {
			// 成员列表为空时清空当前成员 
			selected = currentFamily = null;
		} else if (!familyList.isEmpty()) {
			// Reached only with a non-null currentFamily, because the first branch already handled
			// the null case for a non-empty list.
			for (Family family : familyList) {
				if (family.id == currentFamily.id) {
					selected = currentFamily = family;
					break;
				}
			}
		}

		if (!hasFamilyMember(selected != null ? selected.id: -1)) {
			selected = currentFamily = familyList.size() > 0 ? familyList.get(0): null;
		}

		if (selected != null) {
			nameText.setText(selected.name);
			// Age text comes from the R.string.age format resource.
			nameAgeText.setText(String.format(getString(R.string.age), selected.age));
			percentText.setText(selected.infoCompletion);
			// The image options fall back to ic_personage for an empty or failed URI, which the
			// else branch relies on by passing an empty URI.
			ImageLoaderHelper.displayImage(selected.headshotUrl, avatarImage, this.buildImageOptions());
		} else {
			nameText.setText(R.string.user_name);
			nameAgeText.setText("");
			percentText.setText("0%");
			ImageLoaderHelper.displayImage("", avatarImage, this.buildImageOptions());
		}

	}

    /**
     * Touches views directly, so callers run it from click handling or from runnables posted to
     * handler. With no current member, the lists keep their previous contents and only the
     * visibility toggles below run.
     */
    public void refreshExceptionData(){
        if(currentFamily != null){
            // 先加载数据库中异常报告，并ListView展示，默认情况下应该是最近的一次异常报告 
            Logger.debug(TAG, "initdataExceptionReport()执行了");
            // The same uid and member filter is used for both DAOs and again in the network
            // callback before deleting old rows.
            String s = "uid=" + getCurrentUid() + " AND personId='"+ currentFamily.id +"'";
            Logger.debug(TAG, "initdataExceptionReport()里的亲友id为"+ currentFamily.id);
            exceptionReports = AttachRemoteDao.query(getActivity(),s, null, false);
            exceptionReportAdapter = new ExceptionReportAdapter(getActivity(), exceptionReports);
            exceptionReportListView.setAdapter(exceptionReportAdapter);
            fixReportListHeight(exceptionReportListView, exceptionReportAdapter, exceptionReports.size());

            // 加载数据库中异常指标，并ListView展示，默认情况下应该是最近的一次异常指标 
            Logger.debug(TAG, "initdataExceptionIndex()执行了");
            String s2 = "uid=" + getCurrentUid() + " AND personId='"+ currentFamily.id +"'";
            exceptionIndexes = ExceptionIndexDao.query(getActivity(),s2, null, false);
            exceptionIndexAdapter = new ExceptionIndexAdapter(getActivity(), exceptionIndexes);
            exceptionIndexListView.setAdapter(exceptionIndexAdapter);
            fixIndexListHeight(exceptionIndexListView, exceptionIndexAdapter, exceptionIndexes.size());

            // 在加载本地数据后，向服务器发起一次请求 
            fetchExceptionReports(currentFamily.id + "");
        }
        Logger.debug(TAG, "第1个exceptionReportList.size()=" + exceptionReports.size());
        // An empty report list drops the count from the title, disables the header click and shows
        // the unsupported text instead of the more link.
        if(exceptionReports.size() == 0){
            numOfReportsText.setText("异常报告");
            exceptionReportLayout.setClickable(false);
            exceptionReportMoreText.setVisibility(View.GONE);
            unsupportedText.setVisibility(View.VISIBLE);
        }else{
            exceptionReportLayout.setClickable(true);
            exceptionReportMoreText.setVisibility(View.VISIBLE);
            unsupportedText.setVisibility(View.GONE);
        }

        Logger.debug(TAG, "第1个exceptionIndexList.size()=" + exceptionIndexes.size());
        if(exceptionIndexes.size() == 0){
            exceptionIndexLayout.setVisibility(View.GONE);
        }else{
            exceptionIndexLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Index-only variant of refreshExceptionData: reloads the cached indexes and sends a fetch
     * that updates only the index section.
     */
    public void refreshExceptionIndexData(){
        if(currentFamily != null){
            // 先加载数据库中异常指标，并ListView展示，默认情况下应该是最近的一次异常指标
            Logger.debug(TAG, "initdataExceptionIndex()执行了");
            String s2 = "uid=" + getCurrentUid() + " AND personId='"+ currentFamily.id +"'";
            exceptionIndexes = ExceptionIndexDao.query(getActivity(),s2, null, false);
            exceptionIndexAdapter = new ExceptionIndexAdapter(getActivity(), exceptionIndexes);
            exceptionIndexListView.setAdapter(exceptionIndexAdapter);
            fixIndexListHeight(exceptionIndexListView, exceptionIndexAdapter, exceptionIndexes.size());

            // 在加载本地数据后，向服务器发起一次请求
            fetchExceptionIndexes(currentFamily.id + "");
        }

        Logger.debug(TAG, "第1个exceptionIndexList.size()=" + exceptionIndexes.size());
        if(exceptionIndexes.size() == 0){
            exceptionIndexLayout.setVisibility(View.GONE);
        }else{
            exceptionIndexLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Replaces any earlier report fetch under its tag. The callback does the database work on the
     * callback thread and posts only view changes to handler. Failures leave the cached rows on
     * screen because onFailure does nothing.
     */
    public void fetchExceptionReports(String personId){
        cancelRequest(ARCHIVE_REPORTS_TAG);
        pendingCalls.put(ARCHIVE_REPORTS_TAG, archiveRequester.fetchHealthArchive(getActivity(), personId, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once as a string; both the success check and the error branch
                // use this copy.
                String result = response.body().string();// 返回json String对象
                Logger.info(TAG, "查询健康档案接口返回实体为＝" + result);
                // The transfer must succeed and JsonParseUtil.isStatusOk must accept the body;
                // anything else goes to the error branch.
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {// 响应成功
                    // The member's stored reports are deleted before the new ones are parsed and
                    // saved, so the table ends up holding exactly the server's list.
                    String s = "uid=" + getCurrentUid() + " AND personId='"+ personId +"'";
                    List<HealthyDocExceptionReport> oldList = AttachRemoteDao.query(getActivity(),s, null, false);
                    AttachRemoteDao.delete(getActivity(), oldList);

                    // 解析服务器返回的json String记录 
                    JSONObject jsonObject = JsonParseUtil.parseObject(result);
                    JSONObject dataobject = jsonObject.optJSONObject("data");
                    JSONArray jsonArray =dataobject.optJSONArray("exReportList");
                    // Server count kept as text for the title; for example "3" gives a title with
                    // (3). An empty list later resets the title without a count.
                    final String numOfReports = dataobject.optString("numOfExReports");
                    List<HealthyDocExceptionReport> healthyDocExceptionReportList = new ArrayList<HealthyDocExceptionReport>();
                    // Each entry is stamped with the current uid and the requested personId so
                    // that the local filters in refreshExceptionData match it.
                    if (dataobject != null && dataobject.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            HealthyDocExceptionReport ent = new HealthyDocExceptionReport();
                            JSONObject j = jsonArray.optJSONObject(i);
                            ent.mraid = j.optString("mraid");
                            ent.date = j.optString("date");
                            ent.hospitalName = j.optString("hospitalName");
                            ent.deptName = j.optString("deptName");
                            ent.uid = getCurrentUid();
                            ent.personId = personId;
                            healthyDocExceptionReportList.add(ent);
                        }
                    }else {
                        return;
                    }
                    // The field is reassigned before posting, and the runnable reads the field
                    // when it runs.
                    exceptionReports = (List<HealthyDocExceptionReport>) healthyDocExceptionReportList;
                    AttachRemoteDao.save(getActivity(),exceptionReports);//写入数据库

                    // 更新UI 
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            numOfReportsText.setText("异常报告("+numOfReports+")");
                            Logger.debug(TAG, "第2个exceptionReportList.size()=" + exceptionReports.size());
                            if(exceptionReports.size() == 0){
                                numOfReportsText.setText("异常报告");
                                exceptionReportLayout.setClickable(false);
                                exceptionReportMoreText.setVisibility(View.GONE);
                                unsupportedText.setVisibility(View.VISIBLE);
                            }else{
                                exceptionReportLayout.setClickable(true);
                                exceptionReportMoreText.setVisibility(View.VISIBLE);
                                unsupportedText.setVisibility(View.GONE);
                            }
                            exceptionReportAdapter = new ExceptionReportAdapter(getActivity(), exceptionReports);
                            exceptionReportListView.setAdapter(exceptionReportAdapter);
                            exceptionReportAdapter.notifyDataSetChanged();
                            fixReportListHeight(exceptionReportListView, exceptionReportAdapter,exceptionReports.size());// 适配高度
                        }
                    });

                    // The same response also carries the index section, so the stored indexes for
                    // this member are replaced here without a second request.
                    String s2 = "uid=" + getCurrentUid() + " AND personId='"+ personId +"'";
                    List<HealthyDocExceptionIndex> oldList2 = ExceptionIndexDao.query(getActivity(),s2, null, false);
                    ExceptionIndexDao.delete(getActivity(), oldList2);

                    // 解析服务器返回的json String记录 
                    JSONArray jsonArray2 =dataobject.optJSONArray("exItemList");
                    final String numOfItems = dataobject.optString("numOfItems");
                    List<HealthyDocExceptionIndex> healthyDocExceptionIndexList = new ArrayList<HealthyDocExceptionIndex>();
                    if (dataobject != null && dataobject.length() > 0) {
                        for (int i = 0; i < jsonArray2.length(); i++) {
                            HealthyDocExceptionIndex ent = new HealthyDocExceptionIndex();
                            JSONObject j = jsonArray2.optJSONObject(i);
                            ent.itemId = j.optString("itemId");
                            ent.projectId = j.optString("projectId");
                            ent.projectName = j.optString("projectName");
                            ent.checkResult = j.optString("checkResult");
                            ent.uid = getCurrentUid();
                            ent.personId = personId;
                            healthyDocExceptionIndexList.add(ent);
                        }
                    }else {
                        return;
                    }
                    exceptionIndexes = (List<HealthyDocExceptionIndex>) healthyDocExceptionIndexList;
                    ExceptionIndexDao.save(getActivity(),exceptionIndexes); //写入数据库

                    // 更新UI 
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            numOfItemsText.setText("异常指标("+numOfItems+")");
                            Logger.debug(TAG, "第2个exceptionIndexList.size()=" + exceptionIndexes.size());
                            if(exceptionIndexes.size() == 0){
                                exceptionIndexLayout.setVisibility(View.GONE);
                            }else{
                                exceptionIndexLayout.setVisibility(View.VISIBLE);
                            }
                            exceptionIndexAdapter = new ExceptionIndexAdapter(getActivity(), exceptionIndexes);
                            exceptionIndexListView.setAdapter(exceptionIndexAdapter);
                            exceptionIndexAdapter.notifyDataSetChanged();
                            fixIndexListHeight(exceptionIndexListView, exceptionIndexAdapter, exceptionIndexes.size());// 适配高度

                        }
                    });
                } else {
                    // handleResponse gets the first chance at a failed body; only when it returns
                    // false is the server msg shown as a toast.
                    if (!handleResponse(result)) {
                        JSONObject jsonObject = JsonParseUtil.parseObject(result);
                        if (jsonObject != null)
                            showToast(getActivity(),jsonObject.optString("msg"), true);
                    }
                }
            }
        }));
    }

    /**
     * Sends the same health-archive request as fetchExceptionReports but processes only
     * exItemList, under its own tag so it does not cancel a pending report fetch.
     */
    public void fetchExceptionIndexes(String personId) {
        cancelRequest(ARCHIVE_INDEXES_TAG);
        pendingCalls.put(ARCHIVE_INDEXES_TAG, archiveRequester.fetchHealthArchive(getActivity(), personId, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();// 返回json String对象
                Logger.info(TAG, "查询健康档案接口返回实体为＝" + result);
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {// 响应成功

                    // Old index rows for this uid and member are removed before the parsed list is
                    // saved.
                    String s2 = "uid=" + getCurrentUid() + " AND personId='" + personId + "'";
                    List<HealthyDocExceptionIndex> oldList2 = ExceptionIndexDao.query(getActivity(), s2, null, false);
                    ExceptionIndexDao.delete(getActivity(), oldList2);

                    // 解析服务器返回的json String记录 
                    JSONObject jsonObject = JsonParseUtil.parseObject(result);
                    JSONObject dataobject = jsonObject.optJSONObject("data");
                    JSONArray jsonArray2 = dataobject.optJSONArray("exItemList");
                    final String numOfItems = dataobject.optString("numOfItems");
                    List<HealthyDocExceptionIndex> healthyDocExceptionIndexList = new ArrayList<HealthyDocExceptionIndex>();
                    if (dataobject != null && dataobject.length() > 0) {
                        for (int i = 0; i < jsonArray2.length(); i++) {
                            HealthyDocExceptionIndex ent = new HealthyDocExceptionIndex();
                            JSONObject j = jsonArray2.optJSONObject(i);
                            ent.itemId = j.optString("itemId");
                            ent.projectId = j.optString("projectId");
                            ent.projectName = j.optString("projectName");
                            ent.checkResult = j.optString("checkResult");
                            ent.uid = getCurrentUid();
                            ent.personId = personId;
                            healthyDocExceptionIndexList.add(ent);
                        }
                    } else {
                        return;
                    }
                    exceptionIndexes = (List<HealthyDocExceptionIndex>) healthyDocExceptionIndexList;
                    ExceptionIndexDao.save(getActivity(), exceptionIndexes); //写入数据库

                    // 更新UI 
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // Title shows the server count; the section is hidden when the parsed
                            // list is empty.
                            numOfItemsText.setText("异常指标(" + numOfItems + ")");
                            Logger.debug(TAG, "第2个exceptionIndexList.size()=" + exceptionIndexes.size());
                            if (exceptionIndexes.size() == 0) {
                                exceptionIndexLayout.setVisibility(View.GONE);
                            } else {
                                exceptionIndexLayout.setVisibility(View.VISIBLE);
                            }
                            exceptionIndexAdapter = new ExceptionIndexAdapter(getActivity(), exceptionIndexes);
                            exceptionIndexListView.setAdapter(exceptionIndexAdapter);
                            exceptionIndexAdapter.notifyDataSetChanged();
                            fixIndexListHeight(exceptionIndexListView, exceptionIndexAdapter, exceptionIndexes.size());// 适配高度
                        }
                    });
                } else {
                    if (!handleResponse(result)) {
                        JSONObject jsonObject = JsonParseUtil.parseObject(result);
                        if (jsonObject != null)
                            showToast(getActivity(), jsonObject.optString("msg"), true);
                    }
                }
            }
        }));

    }
    
	/**
	 * Called right after each setAdapter, passing the index list view to
	 * ListUtils.setListViewHeight with both numeric arguments 0.
	 */
	private void fixIndexListHeight(ListView exceptionIndexListView, ExceptionIndexAdapter exceptionIndexAdapter, int size) {
        ListUtils.setListViewHeight(exceptionIndexListView, 0, 0);
    }

	
	/**
	 * Report-list counterpart of fixIndexListHeight, also called right after setAdapter with both
	 * numeric arguments 0.
	 */
	private void fixReportListHeight(ListView exceptionReportListView, ExceptionReportAdapter exceptionReportAdapter, int size) {
        ListUtils.setListViewHeight(exceptionReportListView,0, 0);
    }

	/**
	 * 从数据库中查询当前用户本人注册的成员 
	 */
	private Family findSelfFamily() {
		// Returns the member the user registered as self, or null when none is found or the query
		// throws.
		Family ent = null;
		try {
			String where = "userID=" + getCurrentUid()+ " AND isregbyself=1";
			ent = FamilyDao.queryOne(getActivity(),where, null, false);
		} catch (Exception e) {
		}
		return ent;
	}

	/**
	 * 加载成员列表
	 */
	private void reloadFamilyList() {
		// The query sorts by isregbyself and familyid. Self-registered rows are then inserted at
		// index 0 and the rest appended. Example: rows [A(0), B(0), S(1)] become [S, A, B]. A null
		// result leaves familyList unchanged.
		String where = "userID=" + getCurrentUid();
		List<Family> dataSet = FamilyDao.queryList(getActivity(),where,"isregbyself,familyid",true);// 从本地加载用户-成员列表数据
		if (dataSet != null) {
			final List<Family> families = new ArrayList<Family>(dataSet.size());// 存储排版过后的家庭成员列表
			for (Family entity : dataSet) {
				if (entity.isRegBySelf == 1)
					families.add(0, entity);
				else
					families.add(entity);
			}
			familyList.clear();
			familyList.addAll(families);
		}
	}

	/**
	 * Queries the user row with state 0 on every call and yields an empty uid when there is none.
	 */
	private String getCurrentUid() {
		String where = "state=" + 0;
		UserInfo mCurrentUser = UserDao.queryOne(getActivity(),where, null, false);
		String uid = "";
		if (mCurrentUser != null)
			uid = mCurrentUser.getUid();
		return uid;
	}

	/**
	 * 加载成员列表，和刷新顶部个人信息
	 */
	private void reloadAndRefresh() {
        // Posted so the reload runs on handler after any earlier queued work.
        // notifyFamiliesUpdated tells the other registered listeners once the selection is
        // reconciled.
        handler.post(new Runnable() {
            @Override
            public void run() {
                reloadFamilyList();
                bindHeader();
				refreshSelectedFamily();
				EventBus.getInstance().notifyFamiliesUpdated();
            }
        });
    }

	// 更新
	private void reloadRecentRecords() {
		// currentFamily is read when the runnable runs, not when it is posted, so an earlier
		// posted reloadAndRefresh has already settled the selection. No member queries rid "-1".
		handler.post(new Runnable() {
			@Override
			public void run() {
				String familyId = currentFamily != null ? "" + currentFamily.id: "-1";
				recentRecords.clear();
				recentRecords.addAll(queryRecentRecords(familyId));
				refreshRecentItems();
			}
		});
	}

	// 从数据库加载指定成员的近期体检记录，并刷新
	private void updateRecentRecords(String familyId) {
		// Synchronous query; only the view update is posted, by refreshRecentItems.
		recentRecords.clear();
		recentRecords.addAll(queryRecentRecords(familyId));
		refreshRecentItems();
	}

	// 根据成员id请求网络，获取体检记录
	private void requestMedicalRecords(int familyId) {
		// The id is stored before the call starts, so onResponse saves the rows under the member
		// this request was for, even if the selection changes meanwhile.
		this.cancelRequest(MEDICAL_URL_TAG);
		medicalFamilyId = familyId;
		Call call = medicalRequester.fetchMedicalRecords(getActivity(),this, "" + familyId);
		pendingCalls.put(MEDICAL_URL_TAG, call);
	}

	/**
	 * Replaces any earlier category request; the response is handled in onResponse.
	 */
	private void requestReportCategories() {
		this.cancelRequest(CATEGORY_URL_TAG);
		Call call = medicalRequester.fetchReportCategories(getContext(), this);
		pendingCalls.put(CATEGORY_URL_TAG, call);
	}

	// 选择指定成员，查询数据库里该成员的最近体检记录，并更新UI，联网查询最新的近期体检记录
	private void selectFamily(int index) {
		// index must lie within familyList. Sets the member, shows its cached records at once,
		// then starts a network refresh for it.
		if (!familyList.isEmpty()) {
			Family family = familyList.get(index);
			currentFamily = family;// 将index位置的成员设为当前成员
			// 从数据库中拉出成员指定的体检记录
			updateRecentRecords("" + family.id);
			// 网络请求更新该成员数据
			requestMedicalRecords(family.id);
		}
	}

	// 删除指定成员的本地体检记录及附件
	private void deleteMedicalRecords(String familyId) {
		// For each stored record, the attachments are deleted first, matched on five of its fields
		// escaped with DatabaseUtils.sqlEscapeString, which quotes the value and doubles embedded
		// quotes. The records themselves are deleted at the end.
		String where = "rid='" + familyId + "'";
		List<MedicalLRecord> records = MedicalRecordStore.query(getContext(),where, "createtime", true);
		if (records != null) {
			for (MedicalLRecord r : records) {
				String w = "checktime=" + DatabaseUtils.sqlEscapeString(String.valueOf(r.checkTime))
						+ " AND checkhospitalname=" + DatabaseUtils.sqlEscapeString(String.valueOf(r.checkhospitalname))
						+ " AND departmentname=" + DatabaseUtils.sqlEscapeString(String.valueOf(r.departmentname))
						+ " AND raid=" + DatabaseUtils.sqlEscapeString(String.valueOf(r.rid))
						+ " AND reportId=" + DatabaseUtils.sqlEscapeString(String.valueOf(r.mid));
				List<MedicalRecordAttach> attaches = AttachDao.query(getContext(),w, null, true);// 从本地加载体检记录附件列表数据
				AttachDao.delete(getContext(),attaches);
			}
			MedicalRecordStore.delete(getContext(),records);
		}
	}

	// 保存服务器返回的体检记录及附件
	private void saveMedicalRecords(JSONObject jsonResponse,String familyId) {
		// Saves each record from the response's data array, then each of its attachlist entries.
		// The entries are parsed with the record's check time, hospital, department, rid and mid,
		// the same values deleteMedicalRecords filters on.
		JSONArray array = jsonResponse.optJSONArray("data");
		for (int index = 0; index < array.length(); ++index) {
			JSONObject o = array.optJSONObject(index);
			// 解析JSON
			MedicalLRecord record = JsonParseUtil.parseMedicalRecord(o, familyId);
			// 保存数据库
			MedicalRecordStore.save(getContext(),record);
			// 解析附件
			JSONArray attachArray = o.optJSONArray("attachlist");
			Logger.debug(TAG, record.toString());
			for (int i = 0; i < attachArray.length(); ++i) {
				MedicalRecordAttach att = JsonParseUtil.parseMedicalRecordAttach(attachArray.optJSONObject(i),record.checkTime, record.checkhospitalname, record.departmentname, ""+ record.rid, record.mid, record.type, record.uploadType);
				AttachDao.save(getContext(),att);
				Logger.debug(TAG, att.toString());
			}
		}
	}

	/**
	 * 取出指定成员最近的最多4条记录
	 */
	private List<MedicalLRecord> queryRecentRecords(String familyId) {
		// Returns at most four records in the order the query sorts by checktime. Example: six
		// stored rows give the first four; three rows give all three; a null result gives an empty
		// list.
		String where = "rid='" + familyId + "'";
		List<MedicalLRecord> records = MedicalRecordStore.query(getContext(),where, "checktime", true);
		List<MedicalLRecord> recentRecords = new ArrayList<MedicalLRecord>();// 最新纪录
		if (records != null) {
			if (records.size() > 4) {
				for (int i = 0; i < records.size() && i < 4; i++) {
					recentRecords.add(records.get(i));

				}
			} else {
				recentRecords.addAll(records);
			}
		}
		return recentRecords;
	}

	/**
	 * Compares only the first two characters of the name with each stored category name. For
	 * example, "ABCD" is compared as "AB". Returns that category's position, or 0 when nothing
	 * matches or no categories are stored.
	 */
	private int indexOfReportCategory(String tagname) {
		int index = 0;
		List<ReportCategory> list = ReportCategoryDao.queryAll(getContext());
		if (list != null) {
			if (tagname.length() > 2)// 只比较名称的前两个字
				tagname = tagname.substring(0, 2);
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).name.equals(tagname))
					return i;
			}
		}
		return index;
	}

	// 跳转记录详情界面，状态位uploading表示是否在上传中
	private void openMedicalDetail(MedicalLRecord record) {
		// The record travels inside a HashMap under "data". The uploading extra tells the detail
		// screen whether this record is the upload UploadManager currently holds. It reads
		// currentFamily.id, so a member must be selected.
		Intent intent = new Intent(getActivity(), MedicalDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		HashMap<String, MedicalLRecord> data = new HashMap<String, MedicalLRecord>();
		data.put("data", record);
		intent.putExtra("data", data);
		intent.putExtra("uploading",isPendingUpload(currentFamily.id, record.checkTime, record.checkhospitalname,record.departmentname));
		startActivity(intent);
	}

	// upload状态位
	private boolean isPendingUpload(int rid, String checktime,String cnname, String hname) {
		// The parameter names are crossed: cnname receives the hospital name and hname the
		// department, and the comparisons pair them so that hospital matches hospital and
		// department matches department, along with member id and check time.
		UploadManager manager = UploadManager.getInstance();
		int _id = manager.getFamilyId();
		String _checktime = manager.getCheckTime();
		String _hname = manager.getHospitalName();
		String _cnname = manager.getDepartmentName();
		return rid == _id && _checktime.equals(checktime)&& _cnname.equals(hname) && _hname.equals(cnname);
	}

	// 跳转到体检档案 
	private void openMedicalList(String uid, String type) {
		// rid carries the member id and type the category position from indexOfReportCategory, or
		// "0" from the more link.
		Intent intent = new Intent(getActivity(), MedicalActivity.class);
		intent.putExtra("rid", uid);
		intent.putExtra("type", type);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * The extra key is spelled "faimyId"; receiving activities must read that exact key.
	 */
	private void startActivityWithFamilyId(Class<?> activity,String uid) {
		Intent intent = new Intent(getActivity(), activity);
		intent.putExtra("faimyId", uid);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	// 跳转到就医记录，extra与faimyId同样拼写
	private void openTreatmentRecords(String name) {
		// The member name goes under "faimyName".
		Intent intent = new Intent(getActivity(), TreatmentRecordsActivity.class);
		intent.putExtra("faimyName", name);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	// 跳转到用户信息
	private void openFriendInfo(String uid) {
		// uid is always built from an int member id by the callers, so parseInt turns it back into
		// that id.
		Intent intent = new Intent(getActivity(), FriendInfoActivity.class);
		intent.putExtra("id", Integer.parseInt(uid));
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	// 带有额外字段跳转界面
	@SuppressWarnings("rawtypes")
	protected void startActivityWithExtras(Class clazz, String id, String family) {
		// Passes id under "label" and family under "extra".
		Intent intent = new Intent(getActivity(), clazz);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("label", id);
		intent.putExtra("extra", family);
		startActivity(intent);
	}

	// Launch specific Activity
	@SuppressWarnings({ "rawtypes" })
	protected void launchActivityForResult(Class clazz, int requestCode) {
		// Results come back to onActivityResult, which only calls super.
		Intent intent = new Intent(getActivity(), clazz);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, requestCode);
	}

	// 跳转到上传体检记录界面 
	private void openUploadRecord(ArrayList<String> urlList) {
		// Sends -1 as familyId when no member is selected.
		Intent i = new Intent(getActivity(), UpLoadMedicaRecordActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putStringArrayListExtra("data", urlList);
		i.putExtra("familyId", currentFamily == null ? -1 : currentFamily.id);
		startActivity(i);
	}

	// Show dialog for switching family member
	private void showFamilySwitcher() {
		// The dialog and adapter are built once over familyList, with this fragment given to
		// DialogHelper.createListDialog; onItemClick treats the list with id R.id.list as a member
		// choice. The current member is marked on every opening.
		if (switchDialog == null) {
			SwitchPersonAdapter adapter = new SwitchPersonAdapter(getContext(),familyList);
			switchDialog = DialogHelper.createListDialog(getContext(), this, adapter);
			familyAdapter = adapter;
		}
		if (currentFamily != null)
			familyAdapter.setSelectedId(currentFamily.id);
		if (!switchDialog.isShowing())
			switchDialog.show();
	}

	// Dismiss dialog for switching family member
	private void dismissFamilySwitcher() {
		// Safe to call before the dialog exists; onDestroyView relies on this.
		if (switchDialog != null && switchDialog.isShowing())
			switchDialog.dismiss();
	}

	// 头像图片的显示选项
	private com.nostra13.universalimageloader.core.DisplayImageOptions buildImageOptions() {
		// Builds new options on each call: ic_personage for an empty or failed URI, memory and
		// disk caching, EXIF orientation, a 300 ms fade, and RGB_565, which uses 2 bytes per pixel
		// instead of 4 for ARGB_8888.
		return new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_personage)
				.showImageOnFail(R.drawable.ic_personage)
				.cacheInMemory(true).imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT).displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
				.cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * Paired with unregisterFamilyObserver in onDestroyView.
	 */
	private void registerFamilyObserver() {
		EventBus.getInstance().register((FamilyListener) this);
	}

	private void unregisterFamilyObserver() {
        EventBus.getInstance().unregister((FamilyListener) this);
    }

	/**
	 * Registers the FamilyMemberListener side; unregisterRecordObserver undoes it.
	 */
	private void registerRecordObserver() {
        EventBus.getInstance().register((FamilyMemberListener) this);
    }

	private void unregisterRecordObserver() {
        EventBus.getInstance().unregister((FamilyMemberListener) this);
    }

	private void unregisterUpdateObserver() {
        EventBus.getInstance().unregister((FamilyChangeListener) this);
    }

	/**
	 * Registers the ExceptionListener side, which delivers onReadSuccess.
	 */
	private void registerDetailObserver() {
        EventBus.getInstance().register((ExceptionListener) this);
    }

	private void unregisterDetailObserver() {
        EventBus.getInstance().unregister((ExceptionListener) this);
    }

	/**
	 * Removes every registration EventBus holds for this object in one call.
	 */
	private void unregisterAllObservers() {
        EventBus.getInstance().unregisterAll(this);
    }

	/**
	 * Cancels every stored call that is not already cancelled but keeps the entries; the view is
	 * being destroyed, so the map is not reused for this view.
	 */
	private void cancelAllRequests() {
		Iterator<Call> iterator = pendingCalls.values().iterator();
		while (iterator.hasNext()) {
			Call call = iterator.next();
			if (!call.isCanceled()) {
				call.cancel();
			}
		}
	}

	/**
	 * The entry is removed even when its call has already finished, so the map only grows by the
	 * next put.
	 */
	private void cancelRequest(String tag) {
		if (pendingCalls.containsKey(tag)) {
			Call call = pendingCalls.remove(tag);
			if (call != null && !call.isCanceled()) {
				call.cancel();
			}
		}
	}

	/**
	 * Only medical-record failures are logged, and only when a member is selected; other failures
	 * are silent.
	 */
	@Override
	public void onFailure(Call call, IOException e) {
		if (call.request().url().toString().equals(MEDICAL_URL_TAG) && currentFamily != null) {
			Logger.debug(TAG, " update medicalrecords error by family id : "+ currentFamily.id);
		}
	}

	/**
	 * Shared callback for the medical-record and report-category requests. The request is
	 * recognised by comparing a URL string with the tag constants. Database writes happen in this
	 * callback; view updates are posted to handler.
	 */
	@Override
	public void onResponse(Call call, Response response)
			throws IOException {
		// The body is read once here; both branches below work on this string.
		String result = response.body().string();// 返回json String对象
		Logger.debug(TAG, " onResponse : " + result);
		if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {// 响应成功
			if (response.request().url().toString().equals(MEDICAL_URL_TAG)) {
				// 保存数据
				JSONObject resultObject = JsonParseUtil.parseObject(result);
				// The id is the member the request was made for and is captured before posting,
				// so the posted UI refresh queries the same member the rows were saved under.
				String familyId = "" + medicalFamilyId;
				// A cancelled, superseded request stops here, before it can delete and rewrite the
				// member's rows.
				if (call.isCanceled())
					return;
				// The delete-then-save pair runs under a lock on MedicalRecordStore.class, so two
				// responses handled here cannot interleave their deletes and saves.
				synchronized (MedicalRecordStore.class) {
					deleteMedicalRecords(familyId);
					saveMedicalRecords(resultObject, familyId);
				}

				// 更新UI
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The posted refresh re-reads the database for the same id the rows were
                        // just saved under.
                        recentRecords.clear();
                        recentRecords.addAll(queryRecentRecords(familyId));
                        refreshRecentItems();
                    }
                });
			} else if (response.request().url().toString().equals(CATEGORY_URL_TAG)) {
				// Categories are replaced wholesale: every stored row is deleted before the parsed
				// list is saved.
				ArrayList<ReportCategory> categories = GsonHelper
						.parseReportCategories(result);
				ReportCategoryDao.deleteAll(getActivity());
				ReportCategoryDao.saveAll(getActivity(), categories);
			}
		} else {
			// After handleResponse declines, the server msg is shown; an empty msg shows the
			// generic medical-error text instead.
			if (!handleResponse(result)) {
				JSONObject errorObject = JsonParseUtil.parseObject(result);
				String errorMsg = "";
				if (errorObject != null)
					errorMsg = errorObject.optString("msg");
				if (TextUtils.isEmpty(errorMsg))
					ToastHelper.showTextRes(getContext(),R.string.toast_get_medical_error, Toast.LENGTH_SHORT);
				else
					showToast(getContext(), errorMsg, true);
			}
		}
	}

	// 刷新回调
	@Override
	public void onFamilyUpdated() {
		// reloadAndRefresh posts first, and handler runs posts in order, so the selection is
		// reconciled before this runnable looks up the current member's index.
		Logger.debug(TAG, "onUpdateFamilies : ");
		reloadAndRefresh();
        handler.post(new Runnable() {
			@Override
			public void run() {
				selectFamily(familyList.indexOf(currentFamily));
				refreshExceptionData();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Cancels calls, closes the dialog, stops avatar loading and unregisters the listeners added
	 * in onCreateView. removeCallbacksAndMessages(null) drops every queued runnable, so none runs
	 * after the view is gone.
	 */
	@Override
	public void onDestroyView() {
		// Calls are cancelled before the listeners are removed and handler is cleared, so no late
		// response or event can queue new view work.
		cancelAllRequests();
		dismissFamilySwitcher();
		ImageLoaderHelper.cancelDisplay(avatarImage);
		unregisterFamilyObserver();
		unregisterRecordObserver();
		unregisterAllObservers();
		unregisterDetailObserver();
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();

		// Removes the RecordUpdateListener and DetailItemListener registrations made in
		// onCreateView.
		EventBus.getInstance().unregister((RecordUpdateListener) this);
		EventBus.getInstance().unregister((DetailItemListener) this);
	}

	/**
	 * Most branches show the login screen for guests; with a user, they act on currentFamily or,
	 * when there are no members at all, open the add-person screen.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// 已登录时添加成员，未登录时跳转登陆界面
		case R.id.img_myself_def_thumbnail:
		case R.id.tv_add_self:
		case R.id.tv_add_family:
		case R.id.tv_add_self_2:
			if (hasUser()) {
				// Sets the static AppFlags.logLevel to 2 before opening the add-person screen.
				AppFlags.logLevel = 2;
                this.openAddPerson();
			} else {
				startLoginActivity();
			}
			break;

            // The avatar shares the profile branch: with a member it opens that member's info;
            // with members but no selection it does nothing.
            case R.id.img_myself_thumbnail:
		// 有登陆时，点击编辑用户信息
		case R.id.perfect_info:
		case R.id.perfect_info_s:
		case R.id.tv_percent:
			if (hasUser()) {
				if (currentFamily != null) {
					String childUid = "" + currentFamily.id;
					openFriendInfo(childUid);
				} else if (familyList.isEmpty()) {
					this.openAddPerson();
				}
			} else {
				startLoginActivity();
			}
			break;


		// 已登录时打开当前成员的就医记录，未登录时跳转登陆界面
		case R.id.guild_logo:
		case R.id.guildlogin:
			if (hasUser()) {
				if (currentFamily != null) {
					openTreatmentRecords(currentFamily.name);
				}
			} else {
				startLoginActivity();
			}
			break;
		case R.id.switch_person:// 有用户信息时，点击切换的是家庭成员
			if (!familyList.isEmpty()) {
				showFamilySwitcher();
			} else {
				showToast(getContext(), R.string.toast_not_switch_friend, true);
			}
			break;
		case R.id.layout_medicalReport:
			if (hasUser()) {
				if (currentFamily != null) {
					// Each report button maps a string-resource name to a stored category
					// position; an unmatched name falls back to position 0.
					int position = indexOfReportCategory(getString(R.string.checkout_report));
					String uid = String.valueOf(currentFamily.id);
					openMedicalList(uid, String.valueOf(position));
				} else if (familyList.isEmpty()) {
					this.openAddPerson();
				}

			} else {
				startLoginActivity();
			}
			break;
		case R.id.layout_checkReport:
			if (hasUser()) {
				if (currentFamily != null) {
					int position = indexOfReportCategory(getString(R.string.examination_report));
					String uid = String.valueOf(currentFamily.id);
					openMedicalList(uid, String.valueOf(position));
				} else if (familyList.isEmpty()) {
					this.openAddPerson();
				}

			} else {
				startLoginActivity();
			}
			break;
		case R.id.layout_history:
			if (hasUser()) {
				if (currentFamily != null) {
					int position = indexOfReportCategory(getString(R.string.physical_report));
					String uid = String.valueOf(currentFamily.id);
					openMedicalList(uid, String.valueOf(position));
				} else if (familyList.isEmpty()) {
					this.openAddPerson();
				}

			} else {
				startLoginActivity();
			}
			break;
		// 最近记录更多
		case R.id.layout_recent_more:
			if (hasUser()) {
				if (currentFamily != null) {
					// Type "0" opens the medical list at the first category.
					openMedicalList(String.valueOf(currentFamily.id), "0");
				}
			} else {
				startLoginActivity();
			}
			break;
		// These rows only get a listener once bound, and refreshRecentItems binds row k only when
		// at least k records exist.
		case R.id.recent_item_1:
			openMedicalDetail(recentRecords.get(0));
			break;
		case R.id.recent_item_2:
			openMedicalDetail(recentRecords.get(1));
			break;
		case R.id.recent_item_3:
			openMedicalDetail(recentRecords.get(2));
			break;

        // The header layout and its more link both open the report list for the current member.
        case R.id.layout_exceptionreport:
        case R.id.tv_exceptionreport_more:// move to Exception Report List Activity
                if (hasUser()) {
                    if(currentFamily != null){
                        startActivityWithFamilyId(ExceptionReportActivity.class,currentFamily.id+"");
                    }
                } else {
                    startLoginActivity();
                }
				break;
            // The index header and its more link both open the index list for the current member.
            case R.id.layout_exceptionIndex:
			case R.id.tv_exceptionIndex_more:// move to Exception Index List Activity
                if (hasUser()) {
                    if(currentFamily != null){
                        startActivityWithFamilyId(ExceptionIndexActivity.class,currentFamily.id+"");
                    }
                } else {
                    startLoginActivity();
                }
			break;
		default:
			break;
		}
	}

	/**
	 * A non-null family becomes current first. The three posts then run in order: reconcile the
	 * selection, reload recent records, then refresh the exception data.
	 */
	@Override
	public void onFamilyChanged(Family family) {
		if (family != null)
			currentFamily = family;
		reloadAndRefresh();
		reloadRecentRecords();
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshExceptionData();
			}
		});
	}

	/**
	 * No member is set here, so a removed current member is replaced by refreshSelectedFamily's
	 * fall-back to the first member or null.
	 */
	@Override
	public void onFamilyRemoved(Family family) {
		reloadAndRefresh();
		reloadRecentRecords();
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshExceptionData();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		com.umeng.a.c_2.a("家庭病历");
	}

	@Override
	public void onPause() {
		super.onPause();
		com.umeng.a.c_2.b("家庭病历");
	}

    /**
     * 跳转到添加成员界面
     */
    private void openAddPerson() {
        Intent i = new Intent(getActivity(), AddPersonActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    /**
     * The member-switch branch works because the dialog adapter is built over familyList, so
     * position indexes the same list. selectFamily sets the member and loads its records before
     * the header and exception sections are refreshed.
     */
    @Override
	public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) {
        if(adapterView.getId() == R.id.list) {
            Logger.debug("FamilyFragment", "选择亲友1="+((Family) familyAdapter.getItem(position)).name);
            Logger.debug("FamilyFragment", "选择亲友2="+currentFamily.name);
            dismissFamilySwitcher();
            selectFamily(position);
            familyAdapter.setSelectedId(currentFamily.id);// 刷新列表
            refreshSelectedFamily();// 根据选择刷新个人信息，并加载异常报告+异常指标
            refreshExceptionData();
        }else if (adapterView.getId() == R.id.list_exceptionreport){
            Logger.debug(TAG,"异常报告的item ----position:"+position+"----id----"+id);
            // Opens the report details with the report's mraid and personId.
            HealthyDocExceptionReport report = (HealthyDocExceptionReport)exceptionReportAdapter.getItem(position);
            Logger.debug(TAG,"异常报告1="+report.mraid);
					Intent i = new Intent(getActivity(),ReportDetailsActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra("mraid",report.mraid);
					i.putExtra("personId",report.personId);
					startActivity(i);
        }else if (adapterView.getId() == R.id.list_exceptionIndex){
            Logger.debug(TAG,"点击了异常指标的item ----position:"+position+"----id----"+id);
            // Opens the indicator screen with the index entry's itemId.
            HealthyDocExceptionIndex entity = (HealthyDocExceptionIndex)exceptionIndexAdapter.getItem(position);
            Logger.debug(TAG,"异常指标1=" + entity.projectName + ":" + entity.checkResult);
            Intent intent = new Intent(getActivity(), ExceptionIndicatorActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("itemid",entity.itemId);
            startActivity(intent);
        }
	}

	/**
	 * With no cached records, it asks the server for the current member's records; otherwise it
	 * reloads them from the database. It reads currentFamily.id, so a member must be selected.
	 */
	@Override
	public void onDetailItemAdd() {
        Logger.debug(TAG,"onDetailItemAdd "+ActivityManager2.topActivity().getClass().getSimpleName());
		if (recentRecords.isEmpty()) {
			requestMedicalRecords(currentFamily.id);
		} else {
			reloadRecentRecords();//更新体检数据
		}
	}

	/**
	 * Reloads recent records, then posts the exception refresh so it runs after the reload.
	 */
	@Override
	public void onDetailItemRemove() {
		reloadRecentRecords();
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshExceptionData();
			}
		});
	}

	/**
	 * Same sequence as onDetailItemRemove: recent records, then exception data.
	 */
	@Override
	public void onDetailItemUpdate() {
        reloadRecentRecords();
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshExceptionData();
            }
        });
	}

	/**
	 * Reloads the cached data and, when ActivityManager2 finds no MedicalActivity, also requests
	 * fresh records for the current member from the server.
	 */
	@Override
	public void onUpdateInfo() {
        Logger.debug(TAG,"onUpdateInfo "+ ActivityManager2.currentActivity().getClass().getSimpleName());
        reloadRecentRecords();//更新体检数据
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshExceptionData();
            }
        });
        	if (ActivityManager2.findActivity("MedicalActivity") == null) {
                Logger.debug(TAG,"onUpdateInfo MedicalActivity not exist");
                //刷新体检档案
                requestMedicalRecords(currentFamily.id);
        }

	}

	/**
	 * Same check as the switch_person click: the dialog opens only when there are members to
	 * choose from.
	 */
	@Override
	public void onSwitchRequested() {
		if (!familyList.isEmpty()) {
			this.showFamilySwitcher();
		} else {
			this.showToast(getContext(), R.string.toast_not_switch_friend, true);
		}
	}

	/**
	 * Posted so the exception refresh runs on handler rather than on the caller's thread.
	 */
	@Override
	public void onReadSuccess() {
		// 解读成功后，直接刷新异常数据
		handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(TAG, "解读成功后的回调");
				refreshExceptionData();
			}
		});
	}

}
