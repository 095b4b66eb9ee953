/*
 * Shows one doctor's comments in a pull-to-refresh list, fetched 20 per page through ApiClient2.
 * onCreate and the two refresh gestures all go through loadComments, which cancels the previous
 * request and keeps the new Call. onResponse parses the "data" array and posts to handler4. There,
 * a response from a superseded call is dropped; otherwise currentPage is advanced and
 * updateAdapter either replaces the list (page 1) or appends to it. Both outcomes end the refresh
 * animation.
 */
package com.dalrolor.ui.activity.registration;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.entities.Comment;
import com.dalrolor.net.ApiClient2;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.adapter.CommentAdapter;
import com.dalrolor.ui.base.BaseActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListActivity extends BaseActivity implements View.OnClickListener, HttpHelper.HttpCallback, PullToRefreshBase.OnRefreshListener2 {
    private static final String TAG = "CommentListActivity";
    private Call call;
    private ApiClient2 apiService;
    private CommentAdapter adapter;
    private long doctorId;
    /**
     * Number of the last page shown, 0 before any page arrives; every request asks for currentPage
     * + 1.
     */
    private int currentPage;
    private int commentCount;
    private PullToRefreshListView pullToRefreshListView = null;
    private ListView listView;

    public CommentListActivity() {
        // Created once in the constructor and reused for every page request.
        apiService = (ApiClient2) (new RequestBuilder<ApiClient2>()).create(RequestBuilder.ApiType.REGISTRATION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);
        doctorId = getDoctorId();
        commentCount = getCommentCount();
        initViews();
        showLoading(this);
        // currentPage is still 0 here, so the first request asks for page 1.
        loadComments(String.valueOf(doctorId), currentPage + 1);
    }

    private long getDoctorId() {
        // -1 when the extra is absent, which is then sent to the server as "-1".
        return getIntent().getLongExtra("doctorId", -1);
    }

    private int getCommentCount() {
        return getIntent().getIntExtra("comment_count", 0);
    }

    private void initViews() {
        TextView commentCountTextView = (TextView) findViewById(R.id.tv_value_count);
        // The count comes from the intent extra (default 0), not from the loaded pages.
        commentCountTextView.setText(getString(R.string.valu_count, commentCount));
        findViewById(R.id.backBtn).setOnClickListener(this);

        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.list_comment);
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        listView = pullToRefreshListView.getRefreshableView();
        pullToRefreshListView.setOnRefreshListener(this);
    }

    /**
     * Page 1, or no adapter yet, builds a new adapter that replaces the list; any later page is
     * appended to the existing adapter.
     */
    private void updateAdapter(List<Comment> comments, int page) {
        if (listView.getAdapter() != null && page != 1) {
            adapter.addComments(comments);
        } else {
            adapter = new CommentAdapter(this, comments);
            pullToRefreshListView.setAdapter(adapter);
        }
    }

    private void loadComments(String doctorId, int currentPage) {
        cancelRequest();
        // Page size is fixed at 20.
        call = apiService.getComments(this, doctorId, String.valueOf(currentPage), String.valueOf(20), this);
    }

    private void cancelRequest() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    private List<Comment> parseComments(String result) {
        JSONObject object = JsonParseUtil.parseObject(result);
        // Comments are taken from the "data" array of the response object.
        JSONArray jsonArray = object.optJSONArray("data");
        return JsonParseUtil.parseComments(jsonArray);
    }

    private void stopRefreshing() {
        // The refresh-complete call on the list is posted to handler4 rather than made from the
        // network callback.
        handler4.post(new Runnable() {
            @Override
            public void run() {
                pullToRefreshListView.onRefreshComplete();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelRequest();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Logger.log(TAG, "onFailure !!" + e.getMessage());
        // currentPage is left unchanged, so the next pull-up asks for the same page again.
        hideLoading();
        stopRefreshing();
    }

    @Override
    public void onResponse(final Call call, final Response response) throws IOException {
        hideLoading();
        stopRefreshing();
        String result = response.body().string();
        Logger.log(TAG, " onResponse : " + result);
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
            final List<Comment> comments = parseComments(result);
            handler4.post(new Runnable() {
                @Override
                public void run() {
                    // currentPage is advanced and read when the runnable runs, on the main thread.
                    if (call != CommentListActivity.this.call) {
                        // A response whose call was replaced by a later loadComments is dropped,
                        // so it cannot advance currentPage or mix pages into the list.
                        return;
                    }
                    // Pre-increment: with currentPage 2, this response is page 3, currentPage
                    // becomes 3, and the comments are appended.
                    updateAdapter(comments, ++currentPage);
                }
            });
        } else if (!showCrowdedOfflineIfNeeded(result)) {
            JSONObject object = JsonParseUtil.parseObject(result);
            String msg = "";
            if (object != null)
                msg = object.optString("msg");
            showToast(this, msg, true);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Resetting to 0 makes the request page 1 and makes its response rebuild the adapter
        // instead of appending.
        currentPage = 0;
        loadComments(String.valueOf(doctorId), currentPage + 1);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // Requests the page after the last one shown; currentPage only moves when that response is
        // applied.
        loadComments(String.valueOf(doctorId), currentPage + 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
        }
    }
}
