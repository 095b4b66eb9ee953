/*
 * Lists the current member's reservations, showing stored rows first and then replacing them with
 * page 1 from the server. Pulling from the header reloads page 1 and replaces the stored rows;
 * pulling from the footer loads the next page and appends it to the adapter and the database.
 * Tapping a row opens MyRegisterDetailActivity with the row's fields as extras. The activity
 * registers with EventBus, so a cancellation made on the detail screen triggers onDataRefresh,
 * which rebuilds the list from the database. One request field tracks the active call; each fetch
 * cancels it first, and onDestroy cancels it too.
 */
package com.dalrolor.ui.activity.user;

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
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.adapter.RegisterHospitalAdapter;
import com.dalrolor.ui.base.BaseActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
* 
* @ClassName: MyRegisterHospitalActivity
* @Description:我的挂号
 */
public class MyRegisterHospitalActivity extends BaseActivity implements AdapterView.OnItemClickListener,DataRefreshListener,
PullToRefreshBase.OnRefreshListener<ListView>{

	private final static String TAG= MyRegisterHospitalActivity.class.getSimpleName();
	private PullToRefreshListView refreshListView;
	private RegisterHospitalAdapter adapter;
	private List<MyRegisterHospitalEntity> reserveList;//从数据库取出来的数据
	/**
	 * Replaced on every successful page-1 response, and the adapter is then rebuilt on it.
	 */
	private ArrayList<MyRegisterHospitalEntity> fetchedList;//从服务器拿到的数据
	/**
	 * Holds only the latest footer page before it is appended to the adapter.
	 */
	private List<MyRegisterHospitalEntity> refreshedList;//从下拉拿到的数据
	/**
	 * The last page shown: reset to 1 on a header pull and raised only after a footer page
	 * succeeds.
	 */
	private int pageIndex=1;
	private ListView listView;
	private ApiClient  httpClient = (ApiClient) new RequestBuilder<>().build(RequestBuilder.ApiType.NONE);
	/**
	 * The most recent list call, kept so cancelRequest can stop it before a new fetch or when the
	 * activity is destroyed.
	 */
	private Call request;
	/**
	 * Loaded in initViews; its uid and getMemberId serve as the mid filter for every database
	 * query here.
	 */
	private UserInfo  user;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// initViews must run before loadLocalData, because it sets user, listView and the lists
		// that loadLocalData uses.
		setContentView(R.layout.activity_register_hospital);
		StringUtils.initWindow(this);
		initViews();
		loadLocalData();
		EventBus.getInstance().register(this);
		super.onCreate(savedInstanceState);

	}
	public void initViews() {
		user = UserDao.getUser(this);
		refreshListView=(PullToRefreshListView) findViewById(R.id.registerhospital_listview);
		reserveList=new ArrayList<MyRegisterHospitalEntity>();
		fetchedList=new ArrayList<MyRegisterHospitalEntity>();
		refreshedList=new ArrayList<MyRegisterHospitalEntity>();
		refreshListView.setOnRefreshListener(this);
		refreshListView.setScrollingWhileRefreshingEnabled(true);
		// BOTH turns on header and footer pulls; only the footer labels below are changed, to
		// load-more wording.
		refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		refreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
		refreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		refreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");
		listView=refreshListView.getRefreshableView();
		refreshListView.setFocusable(true);
		refreshListView.setFocusableInTouchMode(true);
		refreshListView.setOnItemClickListener(this);
	}
	public void loadLocalData() {
		// Stored rows appear at once when there are any, and page 1 of size "8" is requested
		// either way. With no stored rows, the empty state waits for the response.
		reserveList = MyRegisterDao.findAll(this, "mid="+ user.uid, null, false);
		if (reserveList.size() != 0) {
			adapter = new RegisterHospitalAdapter(this, reserveList);
			listView.setAdapter(adapter);
			updateEmptyState(reserveList);
			fetchList(pageIndex, "8");
		}else{
			fetchList(pageIndex, "8");
		}
		// Called after the request has started; each callback path hides it again.
		showLoading(this);				
	}
	
	
	private void updateEmptyState(List<MyRegisterHospitalEntity> empty) {
		// A null or empty list shows layout_unsurpport; otherwise the list layout is shown.
		boolean isEmpty = empty == null || empty.isEmpty();
		if (!isEmpty) {
			findViewById(R.id.registerhospital_listview_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_unsurpport).setVisibility(View.GONE);
		} else {
			findViewById(R.id.registerhospital_listview_layout).setVisibility(View.GONE);
			findViewById(R.id.layout_unsurpport).setVisibility(View.VISIBLE);

		}
	}
	
	/**
	* 从网络获取数据
	* @param pageIndex
	* @param pageSize
	*/
	public void fetchList(final int pageIndex,final String pageSize){
		// Cancelling first keeps only one list request in flight.
		cancelRequest();
		request = httpClient.getRegisterList(this, pageIndex, pageSize, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call request, IOException e) {
            	handler4.post(new Runnable() {
					@Override
					public void run() {
						// On failure, reserveList (the stored rows from loadLocalData) decides
						// whether the empty view is shown.
						updateEmptyState(reserveList);
						hideLoading();
						refreshListView.onRefreshComplete();
					}
				});
            	
            }

            @Override
            public void onResponse(Call request, Response response) throws IOException {
                hideLoading();
                finishRefresh();
    			 final String result = response.body().string();
    			 Logger.info(TAG, "-----我的挂号返回---- "+result);
    			
    			 if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
    				    // This local variable hides the field. All stored rows for the member are
    				    // deleted before the server list is inserted, so the database then holds
    				    // only page 1, and pages added by fetchMore are dropped as well.
    				    List<MyRegisterHospitalEntity> reserveList=MyRegisterDao.findAll(MyRegisterHospitalActivity.this, "mid="+user.uid, null, false);
    				    MyRegisterDao.deleteAll(MyRegisterHospitalActivity.this, reserveList);
    					fetchedList = GsonHelper.parseMyRegisterHospitals(result);
    					for (MyRegisterHospitalEntity myRegisterHospitalEntity : fetchedList) {
    						// Each row is stamped with the member id so later "mid=" queries find
    						// it.
    						myRegisterHospitalEntity.mid = user.getMemberId();
						};
    					MyRegisterDao.insertAll(MyRegisterHospitalActivity.this, fetchedList);
						handler4.post(new Runnable() {
							@Override
							public void run() {
								adapter = new RegisterHospitalAdapter(MyRegisterHospitalActivity.this, fetchedList);
								listView.setAdapter(adapter);
								adapter.notifyDataSetChanged();
								updateEmptyState(fetchedList);
								refreshListView.onRefreshComplete();
							}
						});
    				}else if(!showCrowdedOfflineIfNeeded(result)) {
						JSONObject json = JsonParseUtil.parseObject(result);
						String msg =  json !=null ? json.optString("msg"):"";
						showToast(MyRegisterHospitalActivity.this, msg, true);
					}
                            			
            }
        });
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logger.debug(TAG, "-----点击了-----我的挂号的item ----position:"+position+"----id----"+id);
		// The adapter index is position minus one, because the refreshable list counts a header
		// view at position 0.
		MyRegisterHospitalEntity hospitalItem = (MyRegisterHospitalEntity) adapter.getItem(position-1); 
		Intent  intent = new Intent(this,MyRegisterDetailActivity.class);
		Bundle  bundle = new Bundle();
		// These keys must match the ones MyRegisterDetailActivity.readIntentExtras reads; the int
		// status becomes text, so 0 becomes "0".
		bundle.putString("reserveid", hospitalItem.reserveid);
		bundle.putString("realname", hospitalItem.realname);
		bundle.putString("password", hospitalItem.password);
		bundle.putString("hospitalid", hospitalItem.hospitalid);
		bundle.putString("hospitalname", hospitalItem.hospitalname);
		bundle.putString("departmentname", hospitalItem.departmentname);
		bundle.putString("regdate", hospitalItem.regdate);
		bundle.putString("regtime", hospitalItem.regtime);
		bundle.putString("doctorname", hospitalItem.doctorname);
		bundle.putString("doctorrank", hospitalItem.doctorrank);
		bundle.putString("isexpert", hospitalItem.isexpert);
		bundle.putString("status", ""+hospitalItem.status+"");
		bundle.putString("treatmentnotice", hospitalItem.treatmentnotice);
		bundle.putString("reghistoryid", hospitalItem.reghistoryid);
		intent.putExtras(bundle);		
		intent.setFlags(intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
		
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A pull from the header restarts paging at 1 and refetches the first page; a pull from the
		// footer requests the next page, and pageIndex advances once that page arrives. Any other
		// mode calls onRefreshComplete() directly.
		if (refreshListView.getCurrentMode().showHeaderLoadingLayout()) {
			// A header pull starts paging over from page 1.
			pageIndex=1;
			fetchList(pageIndex,"8");
		}else if (refreshListView.getCurrentMode().showFooterLoadingLayout()) {
        	// Requests the page after the current one; pageIndex itself changes only when that
        	// page arrives.
        	fetchMore(pageIndex + 1, "8");
		}else {
			refreshListView.onRefreshComplete();
		}

	}
	
	/**
	 * Ends the pull animation through handler4, because it is called from HTTP callbacks.
	 */
	private void finishRefresh(){
		handler4.post(new Runnable() {
			@Override
			public void run() {
				refreshListView.onRefreshComplete();
			}
		});
	}
	
	/**
	* 分页获取数据
	* 
	* @param pageIndex
	* @param pageSize
	*/
	public void fetchMore(final int pageIndex,String pageSize){
		// Like fetchList, a pending request is cancelled first; request now tracks this page.
		cancelRequest();
		request = httpClient.getRegisterList(MyRegisterHospitalActivity.this,pageIndex,pageSize, new HttpHelper.HttpCallback() {
			
			@Override
			public void onFailure(Call request, IOException e) {
				hideLoading();
				finishRefresh();				
			}
			
			@Override
			public void onResponse(Call request, Response response) throws IOException {
				hideLoading();
				finishRefresh();
				final String result=response.body().string();
				Logger.info("MyRegisterHospitalActivity","下拉请求成功。"+result);
				if(response.isSuccessful()&&JsonParseUtil.isStatusOk(result)){
					List<MyRegisterHospitalEntity> list = GsonHelper.parseMyRegisterHospitals(result);
					for (MyRegisterHospitalEntity myRegisterHospitalEntity : list) {
						myRegisterHospitalEntity.mid = user.getMemberId();
					};
					// Cleared before filling, so refreshedList never holds rows from an earlier
					// page.
					refreshedList.clear();
					refreshedList.addAll(list);
					// Unlike fetchList, this inserts without deleting, so stored rows grow by one
					// page.
					MyRegisterDao.insertAll(MyRegisterHospitalActivity.this, list);
					handler4.post(new Runnable() {
						@Override
						public void run() {
                            // With page 1 shown, a footer pull requests 2 and sets pageIndex to 2
                            // on success. After a failure pageIndex stays 1, so the next pull asks
                            // for 2 again.
                            MyRegisterHospitalActivity.this.pageIndex = pageIndex;
                            if (refreshedList.size() != 0) {
								refreshListView.onRefreshComplete();
								// New rows are appended to the existing adapter; an empty page
								// only ends the refresh.
								adapter.addEntities(refreshedList);
							}else{
								refreshListView.onRefreshComplete();
							}
							
						}
					});
					
				}else if(!showCrowdedOfflineIfNeeded(result)) {
					JSONObject json = JsonParseUtil.parseObject(result);
					String msg =  json !=null ? json.optString("msg"):"";
					showToast(MyRegisterHospitalActivity.this, msg, true);
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling the request and unregistering stop callbacks and refresh events from reaching
		// a destroyed activity.
		cancelRequest();
		EventBus.getInstance().unregister(this);
		super.onDestroy();
	}

	private void cancelRequest() {
		if(request!=null&&!request.isCanceled()){
			request.cancel();
		}		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 7007 with result code 7008, the row whose reghistoryid equals the
		// returned recordId gets status 3, both in the database and in the adapter's list. The
		// detail screen labels status 3 as "已就诊".
		if (requestCode == 7007 && resultCode == 7008) {
			String reghistoryid = data.getStringExtra("recordId");
			Logger.debug(TAG, "---------" + user.getMemberId());
			MyRegisterHospitalEntity entity = MyRegisterDao.findOne(MyRegisterHospitalActivity.this,
					"reghistoryid='" + String.valueOf(reghistoryid).replace("'", "''") + "' AND mid=" + user.getMemberId(), null, false);
			Logger.debug(TAG, "---------" + entity);
			entity.status = 3;
			MyRegisterDao.update(MyRegisterHospitalActivity.this, entity, "status");
			List<MyRegisterHospitalEntity> list = adapter.getEntities();
			for (MyRegisterHospitalEntity myRegisterHospitalEntity : list) {
				// Only the first matching row is changed, then the loop stops.
				if (myRegisterHospitalEntity.reghistoryid.equals(reghistoryid)) {
					myRegisterHospitalEntity.status = 3;
					break;
				}
			}
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onDataRefresh() {
		// The two holding lists are emptied, then every cached row for the member is shown through
		// a new adapter.
		fetchedList.clear();
		refreshedList.clear();
		// When the member has no stored rows, the current adapter is left as it is.
		List<MyRegisterHospitalEntity> list = MyRegisterDao.findAll(MyRegisterHospitalActivity.this, "mid=" + user.getMemberId(), null, false);
		if (list.size() != 0) {
			adapter = new RegisterHospitalAdapter(MyRegisterHospitalActivity.this, list);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}

	}


}
