/*
 * Shows a paged, pull-to-refresh list of exception indicators for the person whose id arrives in
 * the "faimyId" extra. On start it reads cached rows for the current user and that person from
 * ExceptionIndexDao and shows them if there are any, then always requests page 1 from the server.
 * A page-1 response replaces the cached rows and rebuilds the adapter, while later pages are
 * inserted into the cache and appended to the adapter. Each load first cancels the Call held in
 * call, and onDestroy cancels it too. Tapping a row opens ExceptionIndicatorActivity for that
 * row's itemId.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalrolor.R;
import com.dalrolor.dao.ExceptionIndexDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.common.helper.ActivityManager2;
import com.dalrolor.common.log.LogManager;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.entities.ExceptionIndex;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.ApiClient;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.adapter.ExceptionIndexAdapter;
import com.dalrolor.ui.base.BaseActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExceptionIndexActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener {
	private PullToRefreshListView refreshListView;
	private ListView listview;
	private ExceptionIndexAdapter adapter;
	private List<ExceptionIndex> indexList;// 异常指标数据
	/**
	 * Starts at 1. A pull-down resets it to 1, a pull-up increments it, and a next-page failure
	 * that was not a cancellation rolls it back.
	 */
	private int currentPage = 1;
	/**
	 * Holds the last page parsed by loadNextPage; it is filled on the callback and read in the
	 * runnable posted via handler4.
	 */
	private List<ExceptionIndex> temp;
	/**
	 * The most recent request; because each load overwrites it, cancelRequest only reaches the
	 * latest one.
	 */
	private Call call;
	private String personId = "" ;
	private final static String TAG = "ExceptionIndexActivity";
	private ApiClient httpClient = (ApiClient) new RequestBuilder<>().build(RequestBuilder.ApiType.NONE);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exception_index);
		StringUtils.init(this);
		// 获取传递过来的参数信息
		this.personId = this.getIntent().getExtras().getString("faimyId");
		Logger.debug(TAG, "faimyId=" + this.personId);
		this.initViews();
		this.loadData();
		LogManager.getInstance().start();
	}

	/**
	 * 初始化控件
	 */
	public void initViews() {
		this.refreshListView = (PullToRefreshListView) this
				.findViewById(R.id.registerhospital_listview);
		this.indexList = new ArrayList<ExceptionIndex>();
		this.temp = new ArrayList<ExceptionIndex>();
		this.refreshListView.setOnRefreshListener(this);
		this.refreshListView.setScrollingWhileRefreshingEnabled(true);
		// BOTH enables pull-down (reload page 1) and pull-up (next page), which onRefresh tells
		// apart.
		this.refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		// The (false, true) proxy addresses only the end loading layout, so these labels apply to
		// pull-up loading.
		this.refreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
		this.refreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		this.refreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
		this.listview = this.refreshListView.getRefreshableView();
		this.refreshListView.setOnItemClickListener(this);
	}

	/**
	 * 从本地数据库加载异常指标数据
	 */
	public void loadData() {
		// The cache is keyed by the current uid and personId; sqlEscapeString wraps the id in
		// quotes, e.g. abc becomes 'abc'.
		this.indexList = ExceptionIndexDao.query(this,
				"uid=" + this.getCurrentUid() 
				+ " AND " + "personId=" + DatabaseUtils.sqlEscapeString(String.valueOf(this.personId)),
				null, false);
		// Both branches fetch page 1. With cached rows the list is shown right away. Without them
		// the adapter stays null and the empty state waits for the response.
		if (this.indexList.size() != 0) {
			this.adapter = new ExceptionIndexAdapter(this, this.indexList);
			this.listview.setAdapter(this.adapter);
			this.updateEmptyState(this.indexList);
			this.loadIndexPage(this.personId, this.currentPage, "20");
		} else {
			// 如果本地数据为空，则开启网络请求加载数据
			this.loadIndexPage(this.personId, this.currentPage, "20");
		}
		ActivityManager2.addActivity(this);
	}
	
	/**
	 * 更新空数据UI
	 * @param list
	 */
	private void updateEmptyState(List<ExceptionIndex> list) {
		// Null and empty both count as no items, which hides the list layout and shows
		// layout_unsurpport instead.
		boolean hasItems = list != null && !list.isEmpty();
		if (hasItems) {
			this.findViewById(R.id.registerhospital_listview_layout).setVisibility(View.VISIBLE);
			this.findViewById(R.id.layout_unsurpport).setVisibility(View.GONE);
		} else {
			this.findViewById(R.id.registerhospital_listview_layout).setVisibility(View.GONE);
			this.findViewById(R.id.layout_unsurpport).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 根据指定的页码加载对应页的异常指标数据
	 * @param personId
	 * @param page
	 * @param size
	 */
	public void loadIndexPage(final String personId, int page, String size) {
		// Dropping the previous request keeps an older response from overwriting a newer one.
		this.cancelRequest();
		// 请求异常指标列表数据
		this.call = this.httpClient.queryExceptionIndexList(this, personId, page, size,
				new HttpHelper.HttpCallback() {
					@Override
					public void onFailure(Call call, IOException e) {
						hideLoading();
						// The current indexList is kept; the empty view appears only if nothing
						// was loaded before.
						handler4.post(new Runnable() {
							@Override
							public void run() {
								updateEmptyState(indexList);
								refreshListView.onRefreshComplete();
							}
						});
					}

					@Override
					public void onResponse(Call call, Response response)
							throws IOException {
						hideLoading();
						// Stops the refresh indicator as soon as any response arrives, whether or
						// not it succeeded.
						finishRefresh();
						// Read once on the callback thread; the body can be consumed only a single
						// time.
						String res = response.body().string();
						Logger.info(TAG, "查询异常指标列表接口返回实体为" + res);
						// 解析返回实体，并更新UI
						if (response.isSuccessful() && JsonParseUtil.isStatusOk(res)) {
							// 首先删除旧的异常指标数据，然后缓存新的异常指标数据
							String where = "uid=" + getCurrentUid() 
									+ " AND " + "personId=" + DatabaseUtils.sqlEscapeString(String.valueOf(ExceptionIndexActivity.this.personId));
							// Deletes the old rows for this user and person first, so after a
							// page-1 load the cache holds just that page.
							List<ExceptionIndex> list = ExceptionIndexDao.query(
									ExceptionIndexActivity.this, where, null,
									false);
							ExceptionIndexDao.delete(ExceptionIndexActivity.this, list);
							// 缓存新的数据
							JSONObject jsonObject = JsonParseUtil.parseObject(res);
							JSONArray jsonArray = jsonObject
									.optJSONArray("data");
							List<ExceptionIndex> list2 = new ArrayList<ExceptionIndex>();
							// Each element is mapped with optString, so a missing key gives "".
							// uid and personId are stamped so the rows match the where clause on
							// the next loadData.
							for (int i = 0; i < jsonArray.length(); i++) {
								ExceptionIndex index = new ExceptionIndex();
								JSONObject object = jsonArray.optJSONObject(i);
								index.itemId = object.optString("itemId");
								index.projectId = object.optString("projectId");
								index.mraid = object.optString("mraid");
								index.projectName = object.optString("projectName");
								index.checkResult = object.optString("checkResult");
								index.compValue = object.optString("compValue");
								index.uid = getCurrentUid() ;
								index.personId = ExceptionIndexActivity.this.personId;//设置personId
								list2.add(index);
							}
							// indexList is replaced before posting, and the runnable builds a
							// fresh adapter over it.
							indexList = list2;
							ExceptionIndexDao.insert(ExceptionIndexActivity.this, indexList);
							handler4.post(new Runnable() {
								@Override
								public void run() {
									adapter = new ExceptionIndexAdapter(ExceptionIndexActivity.this, indexList);
									listview.setAdapter(adapter);
									adapter.notifyDataSetChanged();
									updateEmptyState(indexList);
									refreshListView.onRefreshComplete();
								}
							});
						} else if(!showCrowdedOfflineIfNeeded(res)){
							JSONObject object = JsonParseUtil.parseObject(res);
							showToast(ExceptionIndexActivity.this, object.optString("msg"), true);
						}
					}
				});
	}

	/**
	 * 退出当前界面时取消网络请求
	 */
	@Override
	protected void onDestroy() {
		cancelRequest();
		super.onDestroy();
	}

	private void cancelRequest() {
		if (this.call != null && !this.call.isCanceled()) {
			this.call.cancel(); // 取消当前网络请求
		}
	}

	/**
	 * 异常指标列表刷新
	 */
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// Header mode reloads from page 1 and footer mode asks for the next page. For example,
		// after two pull-ups currentPage is 3, and a pull-down sets it back to 1.
		if (this.refreshListView.getCurrentMode().showHeaderLoadingLayout()) {
			this.currentPage = 1;
			this.loadIndexPage(this.personId, this.currentPage, "20");
		} else if (this.refreshListView.getCurrentMode().showFooterLoadingLayout()) {
			this.currentPage++;
			this.loadNextPage(this.personId, this.currentPage, "20");
		} else {
			this.refreshListView.onRefreshComplete();
		}
	}

	/**
	 * 加载下一页异常指标数据
	 * @param personId
	 * @param page
	 * @param size
	 */
	public void loadNextPage(String personId, int page, String size) {
		// Cancelling here also covers a pull-up that starts while a page-1 load is still running.
		this.cancelRequest();
		this.call = this.httpClient.queryExceptionIndexList(this, personId, page, size, new HttpHelper.HttpCallback() {
					@Override
					public void onFailure(Call call, IOException e) {
						// Captured before posting. A cancellation (from a newer load or onDestroy)
						// keeps the page number, while a real failure decrements it so the next
						// pull-up asks for the same page again, e.g. page 2 fails, currentPage
						// returns to 1, and the retry requests 2.
						final boolean canceled = call.isCanceled();
						hideLoading();
						handler4.post(new Runnable() {
							@Override
							public void run() {
								if (!canceled) {
									currentPage--;
								}
								updateEmptyState(indexList);
								refreshListView.onRefreshComplete();
							}
						});
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						hideLoading();
						finishRefresh();
						String res = response.body().string();
						Logger.info(TAG, "下拉请求成功。" + res);
						if (response.isSuccessful() && JsonParseUtil.isStatusOk(res)) {
							JSONObject jsonObject = JsonParseUtil.parseObject(res);
							JSONArray jsonArray = jsonObject.optJSONArray("data");
							List<ExceptionIndex> list2 = new ArrayList<ExceptionIndex>();
							for (int i = 0; i < jsonArray.length(); i++) {
								ExceptionIndex index = new ExceptionIndex();
								JSONObject object = jsonArray.optJSONObject(i);
								index.itemId = object.optString("itemId");
								index.projectId = object.optString("projectId");
								index.mraid = object.optString("mraid");
								index.projectName = object.optString("projectName");
								index.checkResult = object.optString("checkResult");
								index.compValue = object.optString("compValue");
								index.uid = getCurrentUid() ;
								index.personId = ExceptionIndexActivity.this.personId;//设置personId
								list2.add(index);
							}
							// temp is cleared and refilled in place rather than reassigned.
							temp.clear();
							temp.addAll(list2);
							// Rows are inserted without deleting, so the cache grows by each
							// appended page until the next page-1 load.
							ExceptionIndexDao.insert(ExceptionIndexActivity.this, list2);
							handler4.post(new Runnable() {
								@Override
								public void run() {
									if (temp.size() != 0) {
										refreshListView.onRefreshComplete();
										// Appends to the adapter, creating it if no earlier
										// load did; an empty page adds nothing.
										if (adapter == null) {
											adapter = new ExceptionIndexAdapter(ExceptionIndexActivity.this, indexList);
											listview.setAdapter(adapter);
											// The empty state is judged from the page just
											// received.
											updateEmptyState(temp);
										}
										adapter.addIndexes(temp);
									} else {
										refreshListView.onRefreshComplete();
									}
								}
							});
						} else if(!showCrowdedOfflineIfNeeded(res)){
							JSONObject object = JsonParseUtil
									.parseObject(res);
							showToast(ExceptionIndexActivity.this, object.optString("msg"), true);
						}
					}
				});
	}

	/**
	 * Posts onRefreshComplete through handler4, the same route every UI update here takes.
	 */
	private void finishRefresh() {
		handler4.post(new Runnable() {
			@Override
			public void run() {
				refreshListView.onRefreshComplete();
			}
		});
	}

	/**
	 * 异常指标listview 点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logger.debug(TAG, "点击了异常指标的item ----position:" + position
				+ "----id----" + id);
		// position counts the header row the refreshable list places at 0, so the first data row
		// (position 1) maps to adapter item 0.
		ExceptionIndex index = (ExceptionIndex) this.adapter.getItem(position - 1);
		Intent intent = new Intent(this, ExceptionIndicatorActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("itemid", index.itemId);
		// The detail screen receives only the itemId, under the "itemid" key it reads back.
		this.startActivityForResult(intent, 101);
	}
	
	/**
	 * The result for request 101 is only passed to the base class; nothing here reads it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 获取当前uid
	 * 
	 * @return
	 */
	private String getCurrentUid() {
		// The user with state=0 counts as current; the lookup runs on every call, including from
		// network callbacks, and yields "" when there is no such user.
		UserInfo userInfo = UserDao.query(this, "state=0",
				null, false);
		return userInfo != null ? userInfo.getUid() : "";
	}
}
