/*
 * Lists the sub areas of one parent area and returns the one the user picks. The parent uid
 * arrives in the "areaid" extra. Cached rows with type 1 and a matching pid are shown first.
 * getSubAreas is then called to replace them and rebuild the list. A tap finishes with result code
 * 12, carrying the picked uid and name, which ChooseArea forwards to its own caller.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalrolor.R;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.dao.AreaDao;
import com.dalrolor.entities.Area;
import com.dalrolor.net.ApiClient;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.base.BaseActivity;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseArea2 extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

	private ListView listView;
	private String selectedName;
	/**
	 * The parent area uid read from the intent. It is -1 when the extra is missing.
	 */
	private int parentId;
	private ArrayAdapter<String> adapter;
	private String logTag="ChooseArea2";
	private ApiClient requestHelper;
	private Call call;
	public ChooseArea2() {
		requestHelper = (ApiClient) new RequestBuilder<>().create(RequestBuilder.ApiType.NONE);
	}
	/**
	 * The adapter's backing list, refilled in place. Index i names areas.get(i), which onItemClick
	 * relies on.
	 */
	private List<String> names=new ArrayList<String>();
	private List<Area> areas=new ArrayList<Area>();
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_area2);
		initViews();
		// Must run before initSubAreas, because both the cache query and the request use parentId.
		readIntent();
		initSubAreas();
	}
	
	
	private void initSubAreas() {
		// This check covers type-1 rows of every parent. The loading indicator therefore shows
		// only when no sub area at all is cached. updateList filters by parentId afterwards.
		List<Area> list = AreaDao.query(ChooseArea2.this, "type=1", null, false);
		Logger.info(logTag,"2---------2"  );
		if(list == null || list.size() == 0){
			Logger.info(logTag,"3--------------3" );
			
			showLoading(this);
			requestSubAreas(parentId);
		}else{
			updateList();
			requestSubAreas(parentId);
		}
	}


	public void initViews() {
		findViewById(R.id.backBtn).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.area_listview);
		listView.setOnItemClickListener(this);
	}
	public void readIntent(){
		parentId = getIntent().getIntExtra("areaid", -1);
		Logger.info(logTag, "+++++++++++++"+parentId);
	}
	
	private void updateList() {
		handler4.post(new Runnable() {
			@Override
			public void run() {
				// Selects rows by pid, and the loop below keeps only type 1. For example, with
				// pid=5 holding one type-0 row and two type-1 rows, two names are listed.
				String selection = "pid="+parentId;
				List<Area> list = AreaDao.query(ChooseArea2.this, selection, null, false);
				areas.clear();
				List<String> names = new ArrayList<String>(list.size());
				for (Area area : list) {
					if(area.getType() == 1){
						areas.add(area);
						names.add(area.name);
					}
				}
				// The local names list hides the field, so the field is reached through
				// ChooseArea2.this. The adapter keeps its reference to that field.
				ChooseArea2.this.names.clear();
				ChooseArea2.this.names.addAll(names);
				if(adapter==null){
					adapter = new ArrayAdapter<String>(ChooseArea2.this, R.layout.item_area_sub, ChooseArea2.this.names);
					adapter.notifyDataSetChanged();
					listView.setAdapter(adapter);
				} else{
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	/**
	 * areaCode is sent with the request, while the cache delete uses parentId. The only call
	 * passes parentId, so both refer to the same parent.
	 */
	private void requestSubAreas(final int areaCode) {
		cancelRequest();
		call = requestHelper.getSubAreas(this, areaCode, new HttpHelper.HttpCallback() {

			@Override
			public void onFailure(Call httpCall, IOException e) {
				Logger.info(logTag, "通过省获取地区信息请求失败" + " request: " + httpCall.toString());
				hideLoading();
			}

			@Override
			public void onResponse(Call httpCall, Response response) throws IOException {
				// Hidden before the body is read, so a failure in parsing cannot leave the
				// indicator showing.
				hideLoading();
				Logger.info(logTag, "???"+selectedName);
				String body = response.body().string();
				Logger.info(logTag, "通过省获取地区信息请求成功2" + " response: " + body);
				try {
					// Both the HTTP status and the body's status must report success before the
					// cache is touched.
					if (response.isSuccessful() && JsonParseUtil.isStatusOk(body)) {
						JSONObject jsonObject = new JSONObject(body);
						JSONArray dataArray = jsonObject.getJSONArray("data");
						// Drop the cached sub areas of this province before storing the fresh list
						List<Area> list2 = AreaDao.query(ChooseArea2.this, "type=1 AND pid="+parentId, null, false);
						AreaDao.delete(ChooseArea2.this, list2);
						Logger.info(logTag, "通过省广告轮播请求成功4" + " dataArray: " + dataArray.toString());
						for (int i = 0; i < dataArray.length(); i++) {
							Area area = JsonParseUtil.parseArea((JSONObject) dataArray.opt(i));
							// Stored as type 1, which both the initSubAreas check and the filter
							// in updateList look for.
							area.setType(1);
							AreaDao.insert(ChooseArea2.this, area);
						}
						updateList();
					}
					// Evaluated even after a successful update. It marks the user state as 1 and
					// opens the login screens.
					if (JsonParseUtil.isStatusRelogin(body)) {
						updateUserState(1);
						navigateToLoginStack(ChooseArea2.this);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}
	private void cancelRequest() {
		if( call != null && !call.isCanceled() ){
			call.cancel();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the backing list and notifies the adapter, so the attached ListView shows no
		// rows.
		names.clear();
		if(adapter!=null)
		adapter.notifyDataSetChanged();
	}
	 @Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.backBtn:
				// Clears the shown list before closing, the same way onDestroy does.
				names.clear();
				if(adapter!=null)
				adapter.notifyDataSetChanged();
				finish();
				break;

			default:
				break;
			}
		 }
	@Override //市区
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logger.info(logTag, "???2"+selectedName);
		Intent intent=new Intent();
		intent.putExtra("areaid", areas.get(position).getUid());
		intent.putExtra("choosecity", areas.get(position).getName());
		// 12 is the result code that ChooseArea's onActivityResult waits for before it closes too.
		setResult(12, intent);
		finish();
	}

	 
}
