/*
 * Shows the message centre list, refreshed from the server each time the screen opens. onCreate
 * checks connectivity; when offline it only shows a toast, and the list is never set up. When
 * online, it requests new messages. On a status of "0" it replaces the whole local message table
 * with the parsed list, then posts initViews through handler4, which builds the list from the
 * database.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.dao.MessageDao;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.entities.Message;
import com.dalrolor.ui.adapter.MessageListAdapter;
import com.dalrolor.ui.activity.message.MessageBaseActivity;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息中心页面
 */
public class MessageCentreActivity extends MessageBaseActivity {

	private static final String TAG = "MessageCentreActivity";
	private ListView messageList;
	private TextView emptyText;
	private ImageView emptyImage;
	private MessageListAdapter messageAdapter;
	List<Message> messages = new ArrayList<Message>();

	public static String keyCategoryBase;
	public static String keyRemind;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_messagecentre);
		StringUtils.applyStatusBarStyle(this);
		readIntentExtras();
	}

	private void readIntentExtras() {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			ToastHelper.showTextRes(this, R.string.check_net, Toast.LENGTH_SHORT);
		} else {
			showLoading(this);
			ApiService api = (ApiService) new RequestBuilder<>().build(RequestBuilder.ApiType.USER);
			api.request(this, ApiUrls.getNewMessage, new HttpHelper.HttpCallback() {

				@Override
				public void onFailure(Call call, IOException arg1) {
					hideLoading();
					Logger.info(TAG, "消息列表请求失败＝ request : " + call.toString());
				}

				@Override
				public void onResponse(Call arg0, Response response) throws IOException {
					hideLoading();
					String json = response.body().string();
					Logger.info(TAG, "消息列表返回实体为＝" + json);
					List<Message> messagelist = new ArrayList<Message>();
					JSONObject obj;
					try {
						obj = new JSONObject(json);
						// Any other status, or a JSON parse error, leaves the stored messages and
						// the screen untouched; a missing data array counts as zero messages.
						if (obj.getString("status").equals("0")) {
							JSONArray datas = obj.optJSONArray("data");
							int length = datas == null ? 0 : datas.length();
							Message message;
							for (int i = 0; i < length; i++) {
								message = JsonParseUtil.parseMessage(datas.optJSONObject(i));
								messagelist.add(message);
							}
							// Calling deleteAll before saveAll makes the table hold exactly the
							// latest server list, so messages the server no longer returns are
							// dropped.
							MessageDao.deleteAll(MessageCentreActivity.this);
							MessageDao.saveAll(MessageCentreActivity.this, messagelist);
							handler4.post(new Runnable() {

								@Override
								public void run() {
									initViews();
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	private void initViews() {
		messageList = (ListView) findViewById(R.id.list_messages);
		messages = MessageDao.queryAll(MessageCentreActivity.this);
		// With no messages, the placeholder text and image are shown and the text becomes the
		// list's empty view; an empty adapter is still attached.
		if (messages.size() == 0) {
			emptyText = (TextView) findViewById(R.id.empty_tv);
			emptyImage = (ImageView) findViewById(R.id.empty_img);
			emptyText.setText(R.string.no_data);
			emptyText.setVisibility(View.VISIBLE);
			emptyImage.setVisibility(View.VISIBLE);
			messageList.setEmptyView(emptyText);
		}

		messageAdapter = new MessageListAdapter(this, messages);
		messageList.setAdapter(messageAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.info(TAG, "1进来了哦");
		// Results from other screens are only logged; the list is not reloaded.
		if (resultCode == RESULT_OK) {
			Logger.info(TAG, "2进来了哦");
		}

	}
}
