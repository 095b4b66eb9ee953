/*
 * Lists the current user's family members who still lack real-name verification, first from the
 * local family table and then from the server, with the member whose relation is "本人" placed
 * first. Tapping a row starts RealName2Activity with request code 1007. An OK result marks that
 * member as verified locally, removes its row and posts an EventBus refresh. loadCurrentUser must
 * run before showCachedFamilies, whose query uses the user's id.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.dialog.GsonHelper;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.FamilyApi;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.adapter.RealNameAdapter;
import com.dalrolor.ui.base.BaseActivity;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 实名认证列表首页
 */
public class RealNameActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String logTag = "RealNameActivity";
	private TextView realNameButton;
	private ListView listView;
	private Intent intent;

	private Call call;
	private List<Family> familyList;
	private RealNameAdapter  adapter;
	private UserInfo currentUser;
	/**
	 * Rows shown after the server replies, built by fetchUnverifiedFamilies.
	 */
	private List<Family> unverifiedList = new ArrayList<>();
	private FamilyApi familyApi =  new RequestBuilder<FamilyApi>().create(RequestBuilder.ApiType.FAMILY);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.real_name);
		StringUtils.setTranslucentStatus(this);
		initViews();
		loadCurrentUser();
		showCachedFamilies();
		super.onCreate(savedInstanceState);
	}

	public void initViews() {
		realNameButton = (TextView) findViewById(R.id.tv_realname);
		listView = (ListView) findViewById(R.id.realname_listview);
		familyList = new ArrayList<Family>();
		realNameButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	public void showCachedFamilies(){//此处用于从缓存取出亲友信息显示。  显示的规则是：一定将本人放在首位。
		List<Family> list3 = new ArrayList<Family>();
		
		familyList =FamilyDao.queryFamilies(
				this, "userID=" + currentUser.getUserId() + " AND " + "isrealname='0'", "familyid", true);
		for(int i=0;i<familyList.size();i++){
			Family family=familyList.get(i);
			// Inserting "本人" rows at index 0 puts the self entry first; for example, relations
			// [父亲, 本人, 母亲] become [本人, 父亲, 母亲].
			if(family.relation.equals("本人")){
				
				list3.add(0, family);
			}else{
				list3.add(family);
			}
		}
		Logger.info(logTag, "--------------list3---1-----------"+list3);
		// The cached list is shown only when it is non-empty; in both cases the server list is
		// fetched next.
		if(list3.size()!=0){
			
			adapter = new RealNameAdapter(RealNameActivity.this, list3);
			listView.setAdapter(adapter);
			fetchUnverifiedFamilies();
		}else{
			
			fetchUnverifiedFamilies();
		}
	}
	
	public void fetchUnverifiedFamilies() {
		showLoading(this); //显示网络请求加载进度
		familyApi.queryUnverified(RealNameActivity.this,//不获取验证通过的亲友列表，只获取未验证通过的
				new HttpHelper.HttpCallback() {

					@Override
					public void onFailure(Call call, IOException ex) {
						hideLoading(); // 关闭网络请求加载进度显示
					}

					@Override
					public void onResponse(Call call, Response response)
							throws IOException {
						hideLoading(); // 关闭网络请求加载进度显示
						String body = response.body().string();
						Logger.debug(logTag, "-----请求亲友未实名认证的返回---- " 
								+ body);
						// Only a 2xx response with an accepted status changes the list; a failed
						// request just hides the loading view and keeps the cached rows.
						if (response.isSuccessful()) {
							if (JsonParseUtil.isStatusOk(body)) {
								 
								ArrayList<Family> list = GsonHelper.parseGenericList(body);
								
									// 按 id 从大到小排序
									Collections.sort(list, new Comparator() {
										 
										@Override
										public int compare(Object o1, Object o2) {
											Family p1 = (Family) o1; 
											Family p2 = (Family) o2;

											// Returns -1 when p1 has the larger id, so ids 3, 7, 5
											// sort to 7, 5, 3.
											int result = p1.id>p2.id?-1:1; 
											return result;
											}
										});
										
										for(int i=0;i<list.size();i++){
											Family family=list.get(i);
											Logger.info(logTag, " family : " + family);
											// Applies the same self-first rule after sorting, so
											// the self entry leads and the rest stay in descending
											// id order.
											if(family.relation.equals("本人")){
												
												unverifiedList.add(0, family);
											}else{
												unverifiedList.add(family);
											}
										}
										// familyList takes the sorted server list, but the adapter
										// below is built from unverifiedList.
										familyList.clear();
										familyList.addAll(list);
										
										Logger.info(logTag, "--------------familyList---2-----------"+String.valueOf(familyList));
										 
										// The adapter swap is posted to handler4 rather than
										// touching listView directly inside this callback.
										handler4.post(new Runnable() {
											
											@Override
											public void run() {
													adapter =new RealNameAdapter(RealNameActivity.this, unverifiedList);
													listView.setAdapter(adapter);
													adapter.notifyDataSetChanged();
											}
									    });
							}
						}
					}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_realname:
			intent = new Intent(this, RealnameGuildlineActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		default:
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Logger.info(logTag, "-------listview点击了-----"+id);
		// The row id, cast to int, is used as the adapter index, and it is also sent as "id" so
		// the result can name the row to remove.
		Family member = (Family) parent.getAdapter().getItem((int) id);
		
		Intent it = new Intent(this,RealName2Activity.class);
		
		it.putExtra("name", member.name);
		it.putExtra("fid", member.id);
		it.putExtra("extra", String.valueOf(member.id));
		it.putExtra("id", (int) id);
		it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// 1007 must match the request code checked in onActivityResult.
		startActivityForResult(it,1007);
	}

	@Override
	protected void onDestroy() {
		cancelCall();
		hideLoading();
		super.onDestroy();
	}

	private void cancelCall() {
		if (call != null && !call.isCanceled())
			call.cancel();
	}
	
	private String cid;
	private String fid;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1007 && resultCode == RESULT_OK) {
				// position falls back to 10000 when absent; fid arrives as a String and is quoted
				// in the where clause.
				int position = data.getIntExtra("position", 10000);
				fid = data.getStringExtra("fid");
				cid = data.getStringExtra("shenfenzhengid");
				
				Family family = FamilyDao.queryFamily(this,"familyid='"+fid+"'", null, false);

				family.cid = cid;
				family.isRealName = 1;
								
				// Passes only cid and isrealname as the columns to write.
				FamilyDao.updateFamily(this, family, new String[] {"cid","isrealname"});
				
				// Removes the verified member's row at the index returned in the result.
				adapter.remove(position);
				adapter.notifyDataSetChanged();
				
				EventBus.getInstance().refresh();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	private UserInfo loadCurrentUser() {
		currentUser = UserDao.getCurrentUser(this);
		return currentUser;
	}
}
