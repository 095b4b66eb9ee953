/*
 * Shows one category of health news items in a pull-to-refresh list and keeps a local cache of
 * them through InfoMessageDao. The ZiXunType argument picks the request: bsNumber 1 calls
 * requestPage with fixed "1"/"0", bsNumber 2 calls requestPageByType, and any other value calls
 * requestPage with the type's tid. loadData shows the cached rows for that type first and then
 * fetches page 1. A pull down refetches page 1 and replaces the list, and a pull up fetches the
 * next page and appends it. HTTP callbacks do their list work by posting to handler10, and each
 * callback ends the refresh indicator through finishRefresh.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalrolor.R;
import com.dalrolor.dao.InfoMessageDao;
import com.dalrolor.common.dialog.GsonHelper;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.core.MessageNotifier;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.net.ApiClient;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.entities.InfoMessage;
import com.dalrolor.entities.ZiXunType;
import com.dalrolor.ui.adapter.DiscoverHealthItemAdapter;
import com.dalrolor.ui.base.BaseFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 发现里的健康资讯
 */
public class DiscoverHealthItemFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener {

	View rootView;

	/**
	 * Bound to the thread that creates the fragment. UI updates, the delayed cache saves and
	 * refresh completion from the HTTP callbacks all go through it.
	 */
	protected Handler handler10 = new Handler();

	/**
	 * Category taken from the "zxt" argument. Its bsNumber is both the filter for cached rows and
	 * the value stamped into each fetched message's type.
	 */
	ZiXunType zixunType;

	private ListView listView;
	private PullToRefreshListView pullListView;

	private DiscoverHealthItemAdapter adapter;
	/**
	 * Items backing the current adapter. Each first-page response replaces the whole list, and
	 * onItemClick indexes into it.
	 */
	private List<InfoMessage> messages;
	private List<InfoMessage> moreMessages;

	private ApiClient healthApi;
	private int pageIndex = 1;

	private static final String FRAGMENT_TAG = "DiscoverHeathItemFragment";

	public DiscoverHealthItemFragment() {
		// Built once per fragment instance with ApiType.NONE, and all four request methods send
		// their calls through this client.
		healthApi = (ApiClient) new RequestBuilder<ApiClient>()
				.create(RequestBuilder.ApiType.NONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Arguments must be set before onCreate and carry "zxt" and "position". A missing bundle
		// throws here.
		Bundle bundle = this.getArguments();
		zixunType = (ZiXunType) bundle.getSerializable("zxt");
		// position is only logged here. onCreateView reads it again to decide whether to load at
		// once.
		int position=bundle.getInt("position");
		Logger.debug(FRAGMENT_TAG, "zxt="+zixunType+" pos : "+position);
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_discover_heath_item, null);
		initView();
		Bundle bundle = this.getArguments();
		int currentPosition =bundle.getInt("position");
		// Only the fragment at position 0 fetches on creation. Others stay empty until loadData is
		// called on them or the user pulls down, which calls loadData while no adapter is set.
		if (currentPosition==0) {
			loadData();
		}
		
		return rootView;
	}
	
	public void initView() {
		pullListView = (PullToRefreshListView) rootView.findViewById(R.id.registerhospital_listview);
		messages = new ArrayList<InfoMessage>();
		moreMessages = new ArrayList<InfoMessage>();
		pullListView.setOnRefreshListener(this);
		// BOTH enables pull down (first page) and pull up (next page). onRefresh tells the two
		// apart by the current mode.
		pullListView.setScrollingWhileRefreshingEnabled(true);
		pullListView.setMode(PullToRefreshBase.Mode.BOTH);

		// The (false, true) proxy targets only the bottom loading layout, so these labels apply to
		// pull-up paging alone.
		pullListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载...");
		pullListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		pullListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多...");

		listView = (ListView) pullListView.getRefreshableView();
		pullListView.setOnItemClickListener(this);
	};

	public void loadData() {
		// Acts only while no adapter is attached, so once the list has been filled further calls
		// do nothing. After that, a pull down goes through onRefresh's own page-1 request.
		if (listView == null || listView.getAdapter() == null) {
			stopRefreshing();
			// All three branches build the same filter, type='<bsNumber>'; for example bsNumber 1
			// gives "type='1'".
			if(zixunType.bsNumber==1){
				messages = InfoMessageDao
						.query(getActivity(),
								"type='" + 1 + "'", null, false);
			}else if(zixunType.bsNumber==2){
				messages = InfoMessageDao
						.query(getActivity(),
								"type='" + 2 + "'", null, false);
			}else{
			messages = InfoMessageDao
					.query(getActivity(),
							"type='" + zixunType.bsNumber + "'", null, false);
			}
			// Cached rows are shown at once so the list is not blank while page 1 loads. With an
			// empty cache the adapter stays unset until the response arrives.
			if (0 != messages.size()) {
				adapter = new DiscoverHealthItemAdapter(
						getActivity(), messages);
				if (listView == null) {
					listView = (ListView) pullListView.getRefreshableView();
				}
				if (listView != null) {
					listView.setAdapter(adapter);
				}
			}
			// Always asks for page pageIndex with 8 items per page. This branch mirrors the one in
			// onRefresh, and the two must stay in step.
			if(zixunType.bsNumber==1){
				requestPage("1","0",pageIndex,"8");
			}else if(zixunType.bsNumber==2){
				requestPageByType( pageIndex, "8");
			}else{
			requestPage("0", zixunType.tid, pageIndex, "8");
			}
		}
	}

	public void stopRefreshing() {
		pullListView.setRefreshing(false);
	}

	/** 完成加载的时候调用 **/
	public void finishRefresh() {
		// HTTP callbacks call this, so the completion is posted to handler10 rather than touching
		// the widget from the callback thread.
		handler10.post(new Runnable() {
			@Override
			public void run() {
				pullListView.onRefreshComplete();
			}
		});
	}

	/**
	 * 请求资讯
	 * 
	 * @param zType
	 *            资讯类型
	 * @param tid
	 *            当前标签
	 * @param page
	 *            当前页
	 * @param pagecount
	 *            每页包含条目数
	 */
	public void requestPage(String zType, String tid, int page, String pagecount) {
		healthApi.requestInfoList(
				getActivity(), zType, tid, page, pagecount,"",
				new HttpHelper.HttpCallback() {

					@Override
					public void onFailure(Call call, IOException e) {
						finishRefresh();
					}

					@Override
					public void onResponse(Call call, Response response)
							throws IOException {
						finishRefresh();
						// An OkHttp body can be read only once, so the string is kept for both the
						// status check and the error path.
						String json = response.body().string();
						Logger.info(FRAGMENT_TAG,"健康资讯记录返回="+json);
						if (response.isSuccessful()
								&& JsonParseUtil.isStatusOk(json)) {
							// The old cache for this type is removed now, but the new rows are
							// written 800 ms later. For that window the cache holds nothing of
							// this type.
							if(zixunType.bsNumber==1){
								InfoMessageDao
								.delete(getContext(),
										"type='"+1 + "'");
							}else if(zixunType.bsNumber==2){
								InfoMessageDao
								.delete(getContext(),
										"type='"+2 + "'");
							}else{
							InfoMessageDao.delete(getContext(),
									"type='"+zixunType.bsNumber + "'");
							}
							final List<InfoMessage> tmpList = GsonHelper
									.parseInfoMessages(json);
							Logger.debug(FRAGMENT_TAG, " tmpList size : "+tmpList.size());
							String currType=String.valueOf(zixunType.bsNumber);
							// Stamps each parsed item with the category so that later loadData
							// queries find it.
							for(int i=0;i<tmpList.size();i++){
								InfoMessage message=tmpList.get(i);
								message.type=currType;
							}
							handler10.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									InfoMessageDao.saveAll(getActivity(), tmpList);
								}
							}, 800);
							// messages is replaced here on the callback thread, while the adapter
							// built from it is swapped in on handler10.
							messages = tmpList;
							handler10.post(new Runnable() {
								@Override
								public void run() {
									adapter = new DiscoverHealthItemAdapter(getActivity(),messages);
									listView.setAdapter(adapter);
									adapter.notifyDataSetChanged();
								}
							});		
						} else {
							// handleResponse from the base class gets the first chance. Only when
							// it returns false is the server's "msg" shown, as an empty string
							// when parseObject returns null.
							if (!handleResponse(json)) {
								JSONObject jsonObject = JsonParseUtil
										.parseObject(json);
								String msg = "";
								if (jsonObject != null) {
									msg = jsonObject.optString("msg");
								}
								showToast(getActivity(), msg, true);
							}
						}
					}
				});

	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// A header or footer pull leaves the indicator to its request, which completes it. Any
		// other mode completes it in the else branch.
		if (pullListView.getCurrentMode().showHeaderLoadingLayout()) {
			// With no adapter yet, loadData shows the cache and requests page 1 itself.
			if (listView.getAdapter() == null) {
				loadData();
			} else {
				// Resets paging so that the next pull up asks for page 2.
				pageIndex = 1;

				if(zixunType.bsNumber==1){
					requestPage("1", "0", pageIndex, "8");
				}else if(zixunType.bsNumber==2){
					requestPageByType(pageIndex, "8");
				}else{
				requestPage("0", zixunType.tid, pageIndex, "8");
				}
				// 通知更新资讯
				MessageNotifier.getInstance().notifyInfoUpdated();
			}

		} else if (pullListView.getCurrentMode().showFooterLoadingLayout()) {
			// pageIndex goes up before the request is made and goes back down if it fails. It
			// returns to 1 on a header refresh.
			pageIndex++;

			if(zixunType.bsNumber==1){
				loadMorePage("1", "0", pageIndex, "8");
			}else if(zixunType.bsNumber==2){
				loadMorePageByType(pageIndex, "8");
			}else{
			loadMorePage("0", zixunType.tid, pageIndex, "8");
			}
		} else {
			pullListView.onRefreshComplete();
		}
	}

	/**
	 * 加载更多资讯
	 */
	public void loadMorePage(String zType, String tid, int page, String pagecount) {
		healthApi.requestInfoList(
				getActivity(), zType,tid , page, pagecount, "",new HttpHelper.HttpCallback() {

					@Override
					public void onFailure(Call call, IOException e) {
						finishRefresh();
						pageIndex--;
					}

					@Override
					public void onResponse(Call call, Response response)
							throws IOException {
						finishRefresh();
						String json = response.body().string();
						if (response.isSuccessful()
								&& JsonParseUtil.isStatusOk(json)) {

							// Unlike requestPage, this path keeps the existing cache rows and only
							// adds the new page's rows, 800 ms later.
							final List<InfoMessage> tmpList = GsonHelper
									.parseInfoMessages(json);
							for(InfoMessage message:tmpList){
								message.type=""+zixunType.bsNumber;
							}
							// moreMessages is reused: the posted runnable clears and refills it
							// and then appends it to the adapter.
							handler10.postDelayed(new Runnable() {
								@Override
								public void run() {
									InfoMessageDao.saveAll(getActivity(), tmpList);
								}
							}, 800);
							handler10.post(new Runnable() {
								@Override
								public void run() {
									moreMessages.clear();
									moreMessages.addAll(tmpList);
									// An empty page appends nothing, yet pageIndex stays raised,
									// so the next pull up asks for the page after it.
									if (0 != moreMessages.size()) {
										// Creates the adapter only if no first page was ever
										// shown, wrapping messages before appending the new items.
										if (adapter == null) {
											adapter = new DiscoverHealthItemAdapter(getActivity(), messages);
											listView.setAdapter(adapter);
										}
										adapter.addItems(moreMessages);
									}
								}
							});
						} else {
							pageIndex--;
							if (!handleResponse(json)) {
								JSONObject jsonObject = JsonParseUtil
										.parseObject(json);
								if (jsonObject != null) {
									String msg = jsonObject.optString("msg");
									showToast(getActivity(), msg, true);
								}
							}
						}
					}
				});

	}
	
	/*************************************************************
	 * 功能：根据资讯类型请求资讯
	 * @param page
	 * @param pagecount
	 *************************************************************/
	public void requestPageByType( int page, String pagecount) {
		healthApi.requestInfoListByType(
				getActivity(), page, pagecount,new HttpHelper.HttpCallback() {

					@Override
					public void onFailure(Call call, IOException e) {
						finishRefresh();
					}

					@Override
					public void onResponse(Call call, Response response)
							throws IOException {
						finishRefresh();
						String json = response.body().string();
						if (response.isSuccessful()
								&& JsonParseUtil.isStatusOk(json)) {

							// Clears the cached type-2 rows by querying and deleting them. The new
							// page is then saved at once on the callback thread, not with the 800
							// ms delay that requestPage uses.
							List<InfoMessage> last = InfoMessageDao
									.query(getActivity(),
											"type='" + 2+ "'", null, false);
							InfoMessageDao.deleteAll(getActivity(), last);
							final List<InfoMessage> tmpList = GsonHelper
									.parseInfoMessages(json);
							for(InfoMessage mess:tmpList){
								// Type is fixed at "2", matching the bsNumber 2 branch that calls
								// this method.
								mess.type="2";
							}
							messages = tmpList;

							InfoMessageDao.saveAll(getActivity(), messages);

							handler10.post(new Runnable() {
								@Override
								public void run() {
									adapter = new DiscoverHealthItemAdapter(
											getActivity(), messages);
									listView.setAdapter(adapter);
									adapter.notifyDataSetChanged();
								}
							});

						} else {
							// Same fallback as requestPage, except that nothing is shown when the
							// body does not parse.
							if (!handleResponse(json)) {
								JSONObject jsonObject = JsonParseUtil
										.parseObject(json);
								String msg = "";
								if (jsonObject != null) {
									msg = jsonObject.optString("msg");
									showToast(getActivity(), msg, true);
								}
							}
						}
					}
				});

	}
	//加载更多，已有数据
		public void loadMorePageByType(int page, String pagecount) {
			healthApi.requestInfoListByType(
					getActivity(), page, pagecount,new HttpHelper.HttpCallback() {

						@Override
						public void onFailure(Call call, IOException e) {
							finishRefresh();
							pageIndex--;
						}

						@Override
						public void onResponse(Call call, Response response)
								throws IOException {
							finishRefresh();
							String json = response.body().string();
							if (response.isSuccessful()
									&& JsonParseUtil.isStatusOk(json)) {

								// Appends without touching earlier cached rows. The new rows are
								// saved at once on the callback thread.
								final List<InfoMessage> tmpList = GsonHelper
										.parseInfoMessages(json);
								for(InfoMessage mess:tmpList){
									mess.type="2";
								}
								InfoMessageDao.saveAll(getActivity(), tmpList);
								handler10.post(new Runnable() {
									@Override
									public void run() {
										moreMessages.clear();
										moreMessages.addAll(tmpList);
										if (0 != moreMessages.size()) {
											if (adapter == null) {
												adapter = new DiscoverHealthItemAdapter(getActivity(), messages);
												listView.setAdapter(adapter);
											}
											adapter.addItems(moreMessages);
										}
									}
								});
							} else {
								pageIndex--;
								if (!handleResponse(json)) {
									JSONObject jsonObject = JsonParseUtil
											.parseObject(json);
									if (jsonObject != null) {
										String msg = jsonObject.optString("msg");
										showToast(getActivity(), msg, true);
									}
								}
							}
						}
					});

		}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Maps list position p to messages index p-1, so position 1 opens messages.get(0).
		InfoMessage message = messages.get(position - 1);
		
		Intent intent =new Intent(getActivity(),InfoMessageDetailActivity.class);
		intent.putExtra("infoid", message.zid);
		intent.putExtra("h5path", message.bsFileName);
		intent.putExtra("agreecount", message.bsCountOfAgree);
		intent.putExtra("sharecount", message.bsCountOfShare);
		// SINGLE_TOP reuses an InfoMessageDetailActivity already at the top of the task instead of
		// stacking another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		getActivity().startActivity(intent);
	}
}
