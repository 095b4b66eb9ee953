/*
 * Lets the user rate and comment on the record whose id arrives in the "recordId" intent extra,
 * then posts the comment. The text watcher methods work as a pair: beforeTextChanged saves the
 * text and cursor, onTextChanged restores them when an insertion breaks contentPattern, and
 * afterTextChanged caps the length at 200. onClick validates the rating and text, then
 * submitComment sends them through ApiClient2. onResponse reports the outcome, and on success
 * returns result code 7008 to the caller and closes the screen.
 */
package com.dalrolor.ui.activity.registration;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

import com.dalrolor.R;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.net.ApiClient2;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.base.BaseActivity;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CommentActivity extends BaseActivity implements TextWatcher, View.OnClickListener, HttpHelper.HttpCallback {
    private static final String TAG = "CommentActivity";
    /**
     * The whole field must match this pattern: ASCII word characters, digits, CJK ideographs in
     * the range shown, the listed full- and half-width comma, period and exclamation marks, and
     * spaces.
     */
    private Pattern contentPattern = Pattern.compile("[\\w\\d\\u4e00-\\u9fff\\，\\。\\！\\,\\.\\!\\x20]+");
    private RatingBar ratingBar;
    private EditText commentEditText;
    private CheckBox checkBox;
    /**
     * Set just before the text is restored, so the watcher calls fired by that setText neither
     * overwrite the snapshot nor re-check; onTextChanged clears it in that nested pass.
     */
    private boolean ignoreChange;
    /**
     * Cursor position and text saved before each user edit, used to undo a rejected insertion.
     */
    private int cursorPosition;
    private CharSequence lastInput;
    private String lastText;
    private Call call;
    private int textLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        initViews();
    }

    private String getRecordId() {
        return getIntent().getStringExtra("recordId");
    }

    private void initViews() {
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        commentEditText = (EditText) findViewById(R.id.edt_comment);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        commentEditText.addTextChangedListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.backBtn).setOnClickListener(this);
    }

    /**
     * Any earlier request is cancelled first, and only the newest Call is kept so that
     * cancelRequest and onDestroy can reach it.
     */
    private void submitComment(String id, String isAnonymous, String star, String comment) {
        showLoading(this);
        cancelRequest();
        RequestBuilder<ApiClient2> builder = new RequestBuilder<>();
        ApiClient2 client = builder.create(RequestBuilder.ApiType.REGISTRATION);
        call = client.addComment(this, id, isAnonymous, star, comment, this);
    }

    private void cancelRequest() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelRequest();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // The snapshot is skipped during a restore so it still holds the last accepted text.
        if (!ignoreChange) {
            cursorPosition = commentEditText.getSelectionEnd();
            lastText = s.toString();
            lastInput = s;
        }
        Logger.log(TAG, "beforeTextChanged :  s : " + s + " start : " + start + " before : " + " count : " + count + " cur pos : " + cursorPosition);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Logger.log(TAG, "onTextChanged :  s : " + s + " start : " + start + " before : " + before + " count : " + count);
        if (!ignoreChange) {
            // Only edits that add characters are checked; pure deletions (count 0) are never
            // matched against the pattern.
            if ((count >= 1)) {
                String digit = s.toString();
                Matcher matcher = contentPattern.matcher(digit);
                // For example, typing "#" after "ok" gives "ok#", which fails the match, so the
                // field reverts to "ok" with the cursor back at 2.
                if (!matcher.matches()) {
                    ignoreChange = true;
                    // setText fires the watcher again; the flag set above makes that nested pass a
                    // no-op that resets the flag.
                    commentEditText.setText(lastText);
                    commentEditText.setSelection(cursorPosition);
                    commentEditText.invalidate();
                }
            }
        } else {
            ignoreChange = false;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        int selectStart = commentEditText.getSelectionStart();
        int selectEnd = commentEditText.getSelectionEnd();
        final int MAX_CHAR_LENGTH = 200;
        // Above 200 characters, the one character before the cursor is removed. For example,
        // typing a 201st character at the end deletes range [200, 201) and leaves 200. setText
        // then fires the watcher again. The field's own text is measured: after a rejected
        // insertion s is the replaced text, which may still be over the limit.
        if (commentEditText.length() > MAX_CHAR_LENGTH) {
            selectStart--;
            s.delete(selectStart, selectEnd);
            commentEditText.setText(s);
            commentEditText.setSelection(commentEditText.length());
        }
        textLength = s.length();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            // The cast truncates, so a half-star rating of 0.5 becomes 0 and is rejected as
            // missing.
            final int rating = (int) ratingBar.getRating();
            boolean isChecked = checkBox.isChecked();
            String recordId = getRecordId();
            final int isAnonymous = isChecked ? 1 : 0;
            String content = commentEditText.getText().toString();
            // The rating is checked before the text, so only one toast is shown, and an unrated
            // comment never reaches the text check.
            if (rating == 0) {
                showToast(this, R.string.comment_level_toast, false);
            } else if (TextUtils.isEmpty(content)) {
                showToast(this, R.string.comment_content_toast, false);
            } else
                submitComment(recordId, String.valueOf(isAnonymous), String.valueOf(rating), content);
        } else if (v.getId() == R.id.backBtn) {
            finish();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        hideLoading();
    }

    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        hideLoading();
        // The body is read once as a string and reused for both the success check and the error
        // message.
        String result = response.body().string();
        Logger.log(TAG, " onResponse : " + result);
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
            showToast(this, R.string.comment_successfully, false);
            final String recordId = getRecordId();
            final Intent intent = getIntent();
            intent.putExtra("recordId", recordId);
            // The caller receives code 7008 with the same recordId echoed back.
            setResult(7008, intent);
            // finish is posted to handler4 rather than called from this network callback.
            handler4.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        } else {
            // If showCrowdedOfflineIfNeeded does not consume the error, the server "msg" is shown.
            // The toast is empty when the body is not a JSON object.
            if (!showCrowdedOfflineIfNeeded(result)) {
                JSONObject object = JsonParseUtil.parseObject(result);
                String msg = "";
                if (object != null)
                    msg = object.optString("msg");
                showToast(this, msg, true);
            }
        }
    }
}
