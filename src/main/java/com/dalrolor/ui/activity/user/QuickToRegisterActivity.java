/*
 * Lists the user's quick-registration history, with pull-to-refresh paging. The screen first shows
 * rows cached in QuickRegisterDao and then requests page 1 of type "8". A good page-1 reply clears
 * the cache, saves the new rows and rebuilds the list. Pulling down loads page 1 again. Pulling up
 * loads the next page, saves those rows as well and appends them to the adapter. Tapping a row
 * opens DoctorDetailActivity for that row's doctor. If that screen returns RESULT_OK, this one
 * closes with RESULT_OK. The underlined link opens ChooseHospitalActivity.
 */
package com.dalrolor.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.dao.QuickRegisterDao;
import com.dalrolor.common.dialog.GsonHelper;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.net.ApiClient;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.net.RequestBuilder.ApiType;
import com.dalrolor.entities.QuickToRegisterEntity;
import com.dalrolor.ui.adapter.QuickRegisterAdapter;
import com.dalrolor.ui.activity.registration.DoctorDetailActivity;
import com.dalrolor.ui.base.BaseActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**快速挂号历史界面
 */
public class QuickToRegisterActivity extends BaseActivity
		implements View.OnClickListener , AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener {

	private static final String TAG = "QuickToRegisterActivity";
	private PullToRefreshListView refreshListView;
	private ListView listView;//listview对象
	/**
	 * Replaced as a whole by each good page-1 reply; next pages are not added to it.
	 */
	private List<QuickToRegisterEntity> registerList; //快速挂号数据实体集合
	private QuickRegisterAdapter adapter;//快速挂号数据适配器

	private TextView nowGoView;//快速挂号入口

	/**
	 * Holds only the most recent next page before it is handed to the adapter.
	 */
	private List<QuickToRegisterEntity> pagedList;//分页集合
	//分页
	private int page = 1;
	/**
	 * Built once for the whole activity and shared by the first-page and next-page requests.
	 */
	private ApiClient quickRegisterApi = new RequestBuilder<ApiClient>().build(ApiType.NONE);

	/**
	 * Holds the latest call from either requestFirstPage or requestNextPage, and is cancelled in
	 * onDestroy.
	 */
	private Call requestCall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_user_quicktoregister);
		findViewById(R.id.tv_cancel).setOnClickListener(this);
		initViews();
		loadLocalData();
		super.onCreate(savedInstanceState);
	}

	public void initViews(){
		refreshListView = (PullToRefreshListView) findViewById(R.id.registerhospital_listview);
		registerList = new ArrayList<>();
		pagedList = new ArrayList<>();
		refreshListView.setOnRefreshListener(this);
		refreshListView.setScrollingWhileRefreshingEnabled(true);
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH); //滑动刷新模式
		refreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");//上拉刷新
		refreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");//刷新中样式
		refreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");//释放刷新样式
		listView = (ListView) refreshListView.getRefreshableView();
		refreshListView.setFocusable(true);
		refreshListView.setFocusableInTouchMode(true);
		refreshListView.setOnItemClickListener(this);
		//快速挂号入口
		nowGoView = (TextView) findViewById(R.id.nowGo);
		nowGoView.setOnClickListener(this);
		nowGoView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		nowGoView.getPaint().setAntiAlias(true);
	}

	public void loadLocalData(){

		registerList = QuickRegisterDao.getAll(this);//获取本地记录
		// Cached rows appear at once when there are any. Either way page 1 of type "8" is
		// requested. With an empty cache the adapter stays null until a reply arrives.
		if(registerList.size() != 0){
			adapter = new QuickRegisterAdapter(this,registerList);
			listView.setAdapter(adapter);
			updateEmptyView(registerList);
			requestFirstPage(page,"8");
		}else {
			requestFirstPage(page,"8");
		}
		showLoading(this);
	}

	/**
	 * A null list counts as empty and shows layout_unsurpport in place of the list.
	 */
	private void updateEmptyView(List<QuickToRegisterEntity> list) {
		boolean notEmpty = list != null && !list.isEmpty();
		if (notEmpty) {
			findViewById(R.id.registerhospital_listview_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_unsurpport).setVisibility(View.GONE);
		} else {
			findViewById(R.id.registerhospital_listview_layout).setVisibility(View.GONE);
			findViewById(R.id.layout_unsurpport).setVisibility(View.VISIBLE);
		}
	}

	public void requestFirstPage(int pageNo , String typeId ){
		// Any earlier call held in requestCall is cancelled before the new one is stored.
		cancelRequest();
		requestCall = quickRegisterApi.requestPage(this, pageNo, typeId, new HttpHelper.HttpCallback() {
			@Override
			public void onFailure(Call request, IOException e) {
				// On failure the current registerList is kept, and the list or the empty view is
				// chosen from it.
				hideLoading();
				//切换线程移除正在加载样式
				handler4.post(new Runnable() {
					@Override
					public void run() {
						updateEmptyView(registerList);
						hideLoading();
						refreshListView.onRefreshComplete();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				hideLoading();
				// The pull indicator is stopped before the body is checked, so it also stops for
				// non-OK replies.
				finishRefresh();
				String responseStr = response.body().string();
				Logger.debug(TAG, "快速挂号返回实体为" + responseStr);
				if (response.isSuccessful()) {
					if (JsonParseUtil.isStatusOk(responseStr)) {
						// All cached rows are removed before the new ones are saved, so after this
						// step the cache holds only page 1.
						List<QuickToRegisterEntity>	list =	QuickRegisterDao.getAll(QuickToRegisterActivity.this);
						QuickRegisterDao.clear(QuickToRegisterActivity.this, list);


						ArrayList<QuickToRegisterEntity> entities = GsonHelper.parseQuickToRegisterList(responseStr);
						registerList = entities;
						QuickRegisterDao.save(QuickToRegisterActivity.this, registerList);
						handler4.post(new Runnable() {
							@Override
							public void run() {
								//切换线程更新数据
								adapter = new QuickRegisterAdapter(QuickToRegisterActivity.this, registerList);
								listView.setAdapter(adapter);
								adapter.notifyDataSetChanged();
								updateEmptyView(registerList);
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
		if(requestCall != null && !requestCall.isCanceled()){
			requestCall.cancel();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		Logger.info(TAG , "-----点击了--快速挂号的item ----"+ "position:"+position+"----"+"id----"+id);
		// The position is reduced by one because the pull-to-refresh list counts its header row.
		// The first data row therefore maps to adapter index 0.
		QuickToRegisterEntity entity = (QuickToRegisterEntity) adapter.getItem(position - 1);

		Intent intent = new Intent(this,DoctorDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// doctorid must be a decimal string, since Long.parseLong throws on any other text.
		intent.putExtra("doctorId",Long.parseLong(entity.doctorid));
		startActivityForResult(intent,101);

	}

	/**
	 * page holds the last page loaded. It returns to 1 for a first-page request and grows by
	 * one for each next-page request that succeeds.
	 */
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {

		// With Mode.BOTH, the header means a pull down and the footer a pull up. For example,
		// after pages 1 and 2, a pull up asks for page 3; if page 3 fails, page stays 2 and the
		// next pull up asks for 3 again.
		if(refreshListView.getCurrentMode().showHeaderLoadingLayout()){
			// 请求第一页数据
			page = 1;
			requestFirstPage(page,"8");
		}else if(refreshListView.getCurrentMode().showFooterLoadingLayout()){
			requestNextPage(page + 1,"8");
		}else{
			// Neither loading layout is showing, so the refresh is simply closed.
			refreshListView.onRefreshComplete();
		}
	}

	/**
	 * Unlike requestFirstPage, no earlier call is cancelled, and results are appended to the
	 * existing adapter, which is created here if no rows were shown yet.
	 */
	public void requestNextPage(final int pageNo , String typeId){
		requestCall = quickRegisterApi.requestPage(this, pageNo, typeId, new HttpHelper.HttpCallback() {
			@Override
			public void onFailure(Call request, IOException e) {
				hideLoading();
				handler4.post(new Runnable() {
					@Override
					public void run() {
						updateEmptyView(registerList);
						refreshListView.onRefreshComplete();
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				hideLoading();
				finishRefresh();
				String responseStr = response.body().string();
				Logger.debug(TAG, "下拉请求成功。" + responseStr);
				if (response.isSuccessful()) {
					if (JsonParseUtil.isStatusOk(responseStr)) {
						final ArrayList<QuickToRegisterEntity> entities = GsonHelper.parseQuickToRegisterList(responseStr);
						// Next-page rows are cached too. The next good page-1 reply clears them
						// along with the rest.
						QuickRegisterDao.save(QuickToRegisterActivity.this, entities);
						handler4.post(new Runnable() {
							@Override
							public void run() {
								pagedList.clear();
								pagedList.addAll(entities);
								// page advances on any good reply, even an empty one. For example,
								// an empty page 3 still sets page to 3, so the next pull up asks
								// for 4.
								page = pageNo;
								if (pagedList.size() != 0){
									refreshListView.onRefreshComplete();
									if (adapter == null) {
										adapter = new QuickRegisterAdapter(QuickToRegisterActivity.this, new ArrayList<QuickToRegisterEntity>());
										listView.setAdapter(adapter);
									}
									adapter.addEntities(pagedList);
								}else{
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
	public void onClick(View view) {

		switch (view.getId()) {

			case R.id.tv_cancel://cancel
				finish();
				break;
			case R.id.nowGo://快速挂号
				// Opened with an empty extra and without waiting for a result.
				startActivityWithExtras(ChooseHospitalActivity.class, getString(R.string.order_registration), "");
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 101 matches the request started in onItemClick.
		if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
			// 医生详情页返回成功时关闭当前界面。
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	protected void startActivityWithExtras(final Class cls, final String label, final String extra){
		Intent intent = new Intent(this, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("label", label);
		intent.putExtra("extra", extra);
		startActivity(intent);
	}
}
