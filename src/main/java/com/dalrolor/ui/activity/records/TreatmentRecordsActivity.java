/*
 * Shows one family member's registration records in a pull-to-refresh list, the cache first and
 * then the network. onCreate takes the member's name from the "faimyName" extra and builds the
 * list. loadRecords shows rows cached for the user id and that name, then always asks the server
 * for page 1. A successful page-1 response replaces the user's cached rows with the rows for that
 * name and rebuilds the adapter. Pulling down reloads page 1, pulling up asks for the next page,
 * and UI work from network callbacks is posted through handler4.
 */
package com.dalrolor.ui.activity.records;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalrolor.R;
import com.dalrolor.common.dialog.GsonHelper;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.dao.MyRegisterDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.MyRegisterHospitalEntity;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.listener.DataRefreshListener;
import com.dalrolor.net.ApiClient;
import com.dalrolor.net.HttpRequest;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.activity.user.MyRegisterDetailActivity;
import com.dalrolor.ui.adapter.RegisterRecordAdapter;
import com.dalrolor.ui.base.BaseActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * 就医记录
 */
public class TreatmentRecordsActivity extends BaseActivity 
		implements AdapterView.OnItemClickListener, DataRefreshListener ,PullToRefreshBase.OnRefreshListener{

	private static final String		TAG = "TreatmentRecordsActivity";

	private ListView				listView;
	private RegisterRecordAdapter adapter;

	private UserInfo				userInfo;

	/**
	 * Rows currently bound to the adapter; reassigned from the cache in loadRecords and from the
	 * server response in requestRecords.
	 */
	private List<MyRegisterHospitalEntity>		records;
	/**
	 * Only the latest load-more page after filtering by realName; it is cleared before each page
	 * is added.
	 */
	private List<MyRegisterHospitalEntity>		newRecords;
	/**
	 * Last page loaded: reset to 1 on pull-down, and only set to a higher page after a load-more
	 * response succeeds.
	 */
	private int					currentPage	= 1;
	private PullToRefreshListView	refreshListView;
	/**
	 * The most recent network call, kept so cancelRequest can stop it before a new page-1 request
	 * and in onDestroy.
	 */
	private Call				currentCall;
	private ApiClient httpRequest;

	/**
	 * Member name used both in the SQL filter for cached rows and to keep only matching rows from
	 * server responses.
	 */
	private String realName="";
	
	public TreatmentRecordsActivity() {
		httpRequest = (ApiClient) new RequestBuilder<>()
		.build(RequestBuilder.ApiType.NONE);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_medicalhistory);
		StringUtils.applyWindowStyle(this);

		// The launching intent must carry extras, because getExtras() is dereferenced directly.
		realName = getIntent().getExtras().getString("faimyName");
		initViews();
		loadRecords();
		//注册监听
		EventBus.getInstance().register(this);
	}

	public void initViews() {
		userInfo = UserDao.getUser(this);
		refreshListView = (PullToRefreshListView) findViewById(R.id.registerhospital_listview);
		records = new ArrayList<MyRegisterHospitalEntity>();
		newRecords = new ArrayList<MyRegisterHospitalEntity>();
		
		//下拉刷新
		refreshListView.setOnRefreshListener(this);
		//手指向下拉的时候是否允许刷新
		refreshListView.setScrollingWhileRefreshingEnabled(true);
		//模式
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);		
		//下拉刷新
		refreshListView.getLoadingLayoutProxy(false, true)	.setPullLabel("上拉加载...");// 刚下拉时，显示的提示
		refreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");// 刷新时
		refreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");// 下来达到一定距离时，显示的提示
		
		listView = refreshListView.getRefreshableView();

		refreshListView.setOnItemClickListener(TreatmentRecordsActivity.this);


	}

	public void loadRecords() {
		/**
		 * 先加载缓存，再更新网络请求
		 */

		String strWhere = "mid='" + userInfo.getUid() + "' AND realname='"+escapeSql(realName)+"'";
		// The cache is filtered by user id and member name, so rows cached for other family
		// members stay hidden.
		records = MyRegisterDao.query(this, strWhere, null, false);
		
		// Both branches request page 1; the non-empty branch first shows the cached rows, so the
		// list is filled before the server answers.
		if (records.size() == 0) {
			requestRecords(currentPage, "8");
		}else{
			adapter = new RegisterRecordAdapter(TreatmentRecordsActivity.this, records);
			listView.setAdapter(adapter);

			updateEmptyState(records);
			requestRecords(currentPage, "8");
		}
		
		showLoading(TreatmentRecordsActivity.this);
	}

	private void updateEmptyState(List<MyRegisterHospitalEntity> records) {
		// For example, an empty list hides the list container and shows layout_unsurpport instead.
		boolean hasData = records != null && !records.isEmpty();
		if (hasData) {
			// A null or empty list shows the unsupported layout in place of the list.
			findViewById(R.id.registerhospital_listview_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_unsurpport).setVisibility(View.GONE);
		} else {
			findViewById(R.id.registerhospital_listview_layout).setVisibility(View.GONE);
			findViewById(R.id.layout_unsurpport).setVisibility(View.VISIBLE);
		}

	}

	// 转义单引号，避免拼接SQL出错
	private static String escapeSql(String value) {
		// Doubling quotes keeps the value inside the quoted SQL literal, e.g. O'Neil becomes
		// O''Neil; a null value is returned as null.
		return value == null ? null : value.replace("'", "''");
	}

	public void requestRecords(int pageNo, String pageSize) {
		// Drops any earlier call first, so a late answer from an older request cannot overwrite
		// this page.
		cancelRequest();
		currentCall = httpRequest.getRegisterRecords(this, pageNo, pageSize,
				new HttpRequest.HttpCallback() {			
			@Override
			public void onFailure(Call call, IOException e) {
				handler4.post(new Runnable() {

					@Override
					public void run() {
						// On failure the list keeps whatever records already holds; the empty
						// layout appears only if there is nothing to show.
						updateEmptyState(records);
						hideLoading();
						refreshListView.onRefreshComplete();
					}
				});
			}

			@Override		
			public void onResponse(Call call, okhttp3.Response response) throws IOException {
				hideLoading();
				finishRefresh();
				// The body is read once into a string and reused for logging, the status check and
				// parsing.
				String content = response.body().string();
				Logger.info(TAG, "就医记录返回实体为" + content);

				if (response.isSuccessful()) {
					if (JsonParseUtil.isStatusOk(content)) {
						// The delete query matches on the user id alone, so every cached row of
						// this user is removed, not just those for realName.
						List<MyRegisterHospitalEntity> registerhospital = MyRegisterDao.query(TreatmentRecordsActivity.this,"mid="+userInfo.getUid(), null ,false);
						/**
						 * 删除当前用户的所有缓存记录
						 */
						MyRegisterDao.delete(TreatmentRecordsActivity.this, registerhospital);
						List<MyRegisterHospitalEntity> hospitals = GsonHelper.parseMyRegisterHospitals(content);

						for(MyRegisterHospitalEntity entity:hospitals){
							// Stamping mid makes saved rows match the mid filter used by
							// loadRecords and onDataRefresh.
							entity.mid = userInfo.getUid();
						}
						List<MyRegisterHospitalEntity> records1=new ArrayList<MyRegisterHospitalEntity>();
						for(MyRegisterHospitalEntity thisRecord:hospitals){
							// Only rows whose realname equals the member name are kept and saved,
							// so rows for other members are dropped from both the list and the
							// cache.
							if(realName.equals(thisRecord.realname)){
								records1.add(thisRecord);
							}
						}
						records=records1;
						MyRegisterDao.save(TreatmentRecordsActivity.this,records);

						handler4.post(new Runnable() {

							@Override
							public void run() {
								// A new adapter is built on each page-1 response, so a pull-down
								// replaces the list instead of adding to it.
								adapter = new RegisterRecordAdapter(TreatmentRecordsActivity.this, records);
								listView.setAdapter(adapter);

								adapter.notifyDataSetChanged();

								updateEmptyState(records);

								refreshListView.onRefreshComplete();
							}
						});
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		cancelRequest();

		//取消注册监听
		EventBus.getInstance().unregister(this);

		super.onDestroy();
	}

	private void finishRefresh() {
		handler4.post(new Runnable() {
			@Override
			public void run() {
				refreshListView.onRefreshComplete();
			}
		});
	}

	private void cancelRequest() {
		if (currentCall != null && !currentCall.isCanceled()) {
			currentCall.cancel();
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase base) {
		// Pull from start resets to page 1; pull from end asks for currentPage + 1, e.g. 2 after
		// the first page; any other mode just stops the spinner.
		if (refreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
			currentPage = 1;
			requestRecords(currentPage, "8");
		} else if (refreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
			// 加载更多
			requestMoreRecords(currentPage + 1, "8");
		} else {
			refreshListView.onRefreshComplete();
		}
	}

	public void requestMoreRecords(final int pageNo, String pageSize) {
		// Unlike requestRecords, this neither cancels currentCall nor deletes cached rows; it only
		// adds pages.
		currentCall = httpRequest.getRegisterRecords(this, pageNo, pageSize,
				new HttpRequest.HttpCallback() {
			@Override
			public void onFailure(Call call, IOException e) {
				hideLoading();
				handler4.post(new Runnable() {

					@Override
					public void run() {
						updateEmptyState(records);
						refreshListView.onRefreshComplete();
					}
				});
			}

			@Override		
			public void onResponse(Call call, okhttp3.Response response) throws IOException {
				hideLoading();
				finishRefresh();
				String content = response.body().string();
				Logger.info(TAG, "下拉请求成功。" + content);

				if (response.isSuccessful()) {
					if (JsonParseUtil.isStatusOk(content)) {	

						List<MyRegisterHospitalEntity> hospitals = GsonHelper.parseMyRegisterHospitals(content);

						for(MyRegisterHospitalEntity entity:hospitals){
							entity.mid = userInfo.getUid();
						}
						newRecords.clear();
						List<MyRegisterHospitalEntity> records1=new ArrayList<MyRegisterHospitalEntity>();
						for(MyRegisterHospitalEntity thisRecord:hospitals){
							if(realName.equals(thisRecord.realname)){
								records1.add(thisRecord);
							}
						}
				
						newRecords.addAll(records1);
						// Every parsed row is saved to the cache, including rows for other names,
						// while only the filtered newRecords reach the adapter.
						MyRegisterDao.save(TreatmentRecordsActivity.this,hospitals);

						handler4.post(new Runnable() {

							@Override
							public void run() {
								// The page counter advances only here, after success, even if the
								// page had no matching rows; after a failure it stays put, so the
								// next pull asks for the same page again.
								currentPage = pageNo;
								if (newRecords.size() != 0) {
									refreshListView.onRefreshComplete();
									adapter.updateData(newRecords);
								
								} else {
									refreshListView.onRefreshComplete();
								}
							}
						});
					}
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logger.debug(TAG, "每条就医记录的parent＝" + parent);
		Logger.debug(TAG, "每条就医记录的view＝" + view);
		Logger.debug(TAG, "-----点击了-----就医记录的item ----position:" + position + "----id----" + id);
		// The pull-to-refresh list counts its header row at position 0, so tapped position 1 maps
		// to adapter item 0.
		MyRegisterHospitalEntity hospital = (MyRegisterHospitalEntity) adapter.getItem(position - 1);
		Intent intent = new Intent(this, MyRegisterDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("reserveid", hospital.reserveid);
		bundle.putString("realname", hospital.realname);
		bundle.putString("password", hospital.password);
		bundle.putString("hospitalid", hospital.hospitalid);
		bundle.putString("hospitalname", hospital.hospitalname);
		bundle.putString("departmentname", hospital.departmentname);
		bundle.putString("regdate", hospital.regdate);
		bundle.putString("regtime", hospital.regtime);
		bundle.putString("doctorname", hospital.doctorname);
		bundle.putString("doctorrank", hospital.doctorrank);
		bundle.putString("isexpert", hospital.isexpert);
		// status is not a String field here, so it is turned into text by string concatenation
		// before being put in the Bundle.
		bundle.putString("status", hospital.status+"");
		bundle.putString("treatmentnotice", hospital.treatmentnotice);
		bundle.putString("reghistoryid", hospital.reghistoryid);

		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	public void onDataRefresh() {
		records.clear();
		newRecords.clear();
		List<MyRegisterHospitalEntity> records2;

		// Uses the same user-and-name filter as loadRecords, so the refreshed view matches what
		// the cache holds for this member.
		String strWhere = "mid='" + userInfo.getUid() + "' AND realname='"+escapeSql(realName)+"'";
			
		records2 = MyRegisterDao.query(this, strWhere, null, false);

		// If the cache is empty, the adapter is left as it was.
		if (records2.size() != 0) {
			adapter.updateData(records2);
		}

	}
}
