/*
 * Fetches a guidelines URL with a GET to the notice endpoint and loads it into a WebView. A body
 * whose "status" is "0" supplies the URL in "data", loaded on a posted runnable. Any other status
 * goes to the relogin check, or else to a toast with the body's "msg".
 */
package com.dalrolor.ui.activity.user;

import android.os.Bundle;
import android.webkit.WebView;

import com.dalrolor.R;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.ui.base.BaseActivity;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐说明
 */
public class RecommendGuidelinesActivity extends BaseActivity {

	private static final String TAG = "RecommendGuidelinesActivity";
	
	WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_recommend_guidelines);
		StringUtils.init(RecommendGuidelinesActivity.this);
		webView = (WebView) findViewById(R.id.wv_agreement);
		
		HttpHelper.getAsync(ApiUrls.getNotice, null, null, new HttpHelper.HttpCallback() {

			@Override
			public void onResponse(Call request, Response response) throws IOException {
				final String content = response.body().string();
				Logger.log(TAG,"获取推荐须知返回实体为＝"+content);
				try {
					JSONObject object = new JSONObject(content);
					// getString throws JSONException when a key is missing; the catch below only
					// prints the stack trace.
					if(object.getString("status").equals("0")){
						final String data = object.getString("data");

						handler4.post(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(data);
							}
						});
					}else{
						boolean needRelogin = showCrowdedOfflineIfNeeded(content);
						if(!needRelogin){
							showToast(RecommendGuidelinesActivity.this,object.getString("msg"),true);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Call request, IOException e) {
				Logger.log(TAG, "请求失败＝ request : " + request.toString());
				// Failure only hides the loading indicator; no message is shown and the WebView
				// stays empty.
				hideLoading();
			}
		});
	}

}
