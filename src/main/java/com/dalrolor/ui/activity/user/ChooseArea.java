/*
 * Shows the top-level areas, stored with type 0, in a list. It fills the list first from the
 * AreaDao cache and then refreshes it from the network. onCreate reads the cache and always calls
 * requestAreas. A successful response replaces the cached rows and rebuilds the list through
 * updateAreaList. Tapping a row opens ChooseArea2 for that area's uid. When ChooseArea2 reports a
 * pick, this screen passes the picked data to its own caller and closes.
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

public class ChooseArea extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView areaListView;
	/**
	 * Assigned only in onItemClick and reused for each tap.
	 */
	Intent intent;

	private ArrayAdapter<String> adapter;
	private String logTag = "ChooseArea";
	private ApiClient requestHelper;
	/**
	 * The request currently in flight, kept so that requestAreas can cancel it before it starts a
	 * new one.
	 */
	private Call call;

	public ChooseArea() {
		// A new client of ApiType.NONE is built for each instance and cast to ApiClient.
		requestHelper = (ApiClient) new RequestBuilder<>().create(RequestBuilder.ApiType.NONE);
	}

	/**
	 * Kept in step with areaNames: areaNames.get(i) is the name of areas.get(i). onItemClick
	 * depends on this to turn a list position into an Area.
	 */
	private List<Area> areas = new ArrayList<Area>();
	/**
	 * The adapter is bound to this exact list object, so it is emptied and refilled in place and
	 * never replaced.
	 */
	private List<String> areaNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_area);
		initViews();
		Logger.info(logTag, "--------1");
		initAreas();
	}

	private void initAreas() {
		// Checks whether any area row is cached at all, whatever its type.
		List<Area> list = AreaDao.queryAll(ChooseArea.this);
		Logger.info(logTag, "--------2");
		// With an empty cache the loading indicator covers the wait. Otherwise the cached list is
		// shown at once and the request only refreshes it.
		if (list == null || list.size() == 0) {
			Logger.info(logTag, "--------3");
			showLoading(this);
			requestAreas();//联网拿数据
		} else {
			updateAreaList();
			requestAreas();//联网拿数据
		}
	}

	private void updateAreaList() {
		// Both onCreate and the HTTP callback rebuild the list through handler4, so every list
		// update takes this one path.
		handler4.post(new Runnable() {

			@Override
			public void run() {
				areas.clear();
				// Only rows of type 0 are listed here, even though the cache may hold other types.
				List<Area> list = AreaDao.query(ChooseArea.this, "type=0", null, false);
				areas.addAll(list);
				List<String> names = new ArrayList<String>(areas.size());
				for (Area area : list) {
					names.add(area.name);
				}
				areaNames.clear();
				areaNames.addAll(names);
				// The first run creates the adapter over areaNames. Later runs only notify it,
				// because the same list object was refilled.
				if (adapter == null) {
					adapter = new ArrayAdapter<String>(ChooseArea.this, R.layout.item_area, areaNames);
					adapter.notifyDataSetChanged();
					areaListView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void requestAreas() {
		// Cancelling first means a response to an earlier request cannot arrive after the newer
		// one has been issued.
		cancelRequest();
		String cityId = "0";
		call = requestHelper.getAreas(this, cityId, new HttpHelper.HttpCallback() {

			@Override
			public void onFailure(Call httpCall, IOException e) {
				Logger.info(logTag, "获取地区信息" + "请求失败" + " request: " + httpCall.toString());
				hideLoading();
			}

			@Override
			public void onResponse(Call httpCall, Response response) throws IOException {
				hideLoading();
				Logger.info(logTag, "获取地区信息" + "请求成功" + " response: " + response.toString());
				// The body can be read only once, so it is kept in a string for both the logging
				// and the parsing.
				String body = response.body().string();
				Logger.info(logTag, "获取地区信息" + "请求成功2" + " response: " + body);
				try {
					// Rows are rebuilt only when both the HTTP status and the body's own status
					// report success.
					if (response.isSuccessful() && JsonParseUtil.isStatusOk(body)) {
						JSONObject jsonObject = new JSONObject(body);
						// Throws JSONException when "data" is absent, which skips the delete below
						// and leaves the cache as it was.
						jsonObject.getString("data");
						JSONArray dataArray = jsonObject.getJSONArray("data");
						// Drop the cached areas before storing the fresh list
						List<Area> list = AreaDao.queryAll(ChooseArea.this);
						if(list != null){
							AreaDao.delete(ChooseArea.this, list);
						}
						Logger.info(logTag, "广告轮播请求成功4" + " dataArray: " + dataArray.toString());
						for (int i = 0; i < dataArray.length(); i++) {
							// Each element is parsed into an Area and stored with type 0.
							// updateAreaList then reads these rows back.
							Area area = JsonParseUtil.parseArea((JSONObject) dataArray.opt(i));
							area.setType(0);
							AreaDao.insert(ChooseArea.this, area);
						}
						updateAreaList();
					}
					// Checked separately from the success branch. It marks the user state as 1 and
					// opens the login screens.
					if (JsonParseUtil.isStatusRelogin(body)) {
						updateUserState(1);
						navigateToLoginStack(ChooseArea.this);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void cancelRequest() {
		if (call != null && !call.isCanceled()) {
			call.cancel();
		}
	}

	public void initViews() {
		findViewById(R.id.backBtn).setOnClickListener(this);
		areaListView = (ListView) findViewById(R.id.area_listview);
		areaListView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;

		default:
			break;
		}
	}

	/*
	 * 选中后跳转到下一界面传值
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		intent = new Intent(ChooseArea.this, ChooseArea2.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The position indexes areas, which updateAreaList kept in line with the adapter's names.
		intent.putExtra("areaid", areas.get(position).getUid());
		startActivityForResult(intent, 11);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 11 is the request code used in onItemClick, and 12 is the result code ChooseArea2 sets
		// after a pick. Its data, holding "areaid" and "choosecity", is handed on with RESULT_OK.
		// Any other result, such as a back press, leaves this screen open.
		if (requestCode == 11 && resultCode == 12) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

}
