/*
 * Opens an article in a WebView and shows its agree and share counts from the intent extras, using
 * 0 for a missing or empty count. Links tapped inside the page load in the same WebView. The
 * WebView is destroyed in onDestroy.
 */
package com.dalrolor.ui.activity.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.ui.base.BaseActivity;

/**
 * Shows one article: its page ("h5path", a file under ApiUrls.infoPageBase or a full address) in
 * a WebView, with its agree and share counts ("agreecount", "sharecount"). "infoid" names the
 * article.
 */
public class InfoMessageDetailActivity extends BaseActivity implements View.OnClickListener {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_info_detail);
        ((TextView) findViewById(R.id.textView2)).setText(R.string.ui_act_title_info_detail);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_agree_count)).setText(
                getString(R.string.ui_act_agree_count, countOf(getIntent().getStringExtra("agreecount"))));
        ((TextView) findViewById(R.id.tv_share_count)).setText(
                getString(R.string.ui_act_share_count, countOf(getIntent().getStringExtra("sharecount"))));

        webView = (WebView) findViewById(R.id.wv_info);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the address here and returning true keeps navigation inside this
                // WebView.
                view.loadUrl(url);
                return true;
            }
        });
        String path = getIntent().getStringExtra("h5path");
        if (!TextUtils.isEmpty(path)) {
            // A path containing "://" is used as it is; any other path, such as "a/1.html", is
            // appended to ApiUrls.infoPageBase. An empty or missing path loads nothing.
            webView.loadUrl(path.contains("://") ? path : ApiUrls.infoPageBase + path);
        }
    }

    private static String countOf(String count) {
        // Null or empty counts show as 0.
        return TextUtils.isEmpty(count) ? "0" : count;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
