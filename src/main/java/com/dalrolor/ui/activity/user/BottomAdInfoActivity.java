/*
 * Loads the page whose URL arrives in the "bsFileName" extra into a WebView, with JavaScript
 * enabled and caching off. Links clicked inside the page open in the same WebView instead of being
 * handed to another app.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrolor.R;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.ui.base.BaseActivity;

/**
 * @Title：底部广告信息
 */
public class BottomAdInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_bottomadinfo);
		StringUtils.setupActivity(this);
		WebView agreement_wv = (WebView) findViewById(R.id.wv_agreement);
		Intent intent = getIntent();

		String bsFileName = intent.getStringExtra("bsFileName");

		WebSettings settings = agreement_wv.getSettings();
		// LOAD_NO_CACHE sends every load to the network, so a changed page is shown fresh each
		// time.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptEnabled(true);
		agreement_wv.loadUrl(bsFileName);
		agreement_wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}

}
