/*
 * Edits the current user's nickname: a TextWatcher rejects any insertion that would make the field
 * fail the allowed-character pattern, confirm sends the text through ApiService, and a successful
 * reply saves it to the local user record and returns it to the caller under "nickname". The
 * activity is its own HttpCallback, so pendingCall and submittedNickname tie each submission to
 * its reply.
 */
package com.dalrolor.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AlterNickNameActivity extends BaseActivity implements
        View.OnClickListener, HttpHelper.HttpCallback {

    private static final String TAG = "AlterNickNameActivity";
    EditText nicknameInput;
    private static final String NICKNAME_KEY = ApiUrls.updateUser;
    /**
     * True while the watcher is restoring the previous text, so the callbacks raised by that
     * setText are not treated as user input.
     */
    private boolean isSelfChanging;
    private int previousSelection;
    private String previousText;
    /**
     * Allows only CJK ideographs in the basic range, ASCII letters, digits and the middle dot,
     * with at least one character.
     */
    private Pattern nicknamePattern = Pattern
            .compile("^[\\u4e00-\\u9fa5a-zA-Z0-9\\·]+$");
    private ImageButton clearButton;
    private Call pendingCall;
    private String submittedNickname;
    private ApiService userService = new RequestBuilder<ApiService>().create(RequestBuilder.ApiType.USER);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_alternickname);
        initViews();
    }

    private void initViews() {
        TextView cancel;
        TextView confirm;
        nicknameInput = (EditText) findViewById(R.id.txt_phone_num);
        cancel = (TextView) findViewById(R.id.tv_cancel);
        confirm = (TextView) findViewById(R.id.tv_complete);
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
        clearButton = (ImageButton) findViewById(R.id.ib_clear);
        clearButton.setOnClickListener(this);
        nicknameInput.setOnClickListener(this);
        nicknameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

                // Snapshot of text and cursor taken before every user edit, used to undo a
                // rejected one.
                if (!isSelfChanging) {
                    previousSelection = nicknameInput.getSelectionEnd();
                    previousText = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (!isSelfChanging) {
                    // Only insertions are checked; deletions have count 0 and pass, so the field
                    // can still be emptied. The whole text is tested, so a paste containing one
                    // bad character is rejected entirely. Trace: "ab" plus a typed "!" gives
                    // "ab!", which fails; the flag is set, setText("ab") re-enters onTextChanged
                    // where the flag is cleared, and the cursor goes back to 2.
                    if (count >= 1) {
                        if (!nicknamePattern.matcher(s.toString()).matches()) {
                            isSelfChanging = true;
                            nicknameInput.setText(previousText);
                            nicknameInput.setSelection(previousSelection);
                            nicknameInput.invalidate();
                        }
                    }
                } else {
                    isSelfChanging = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while the field has text.
                if (StringUtils.isEmpty(nicknameInput.getText())) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });
        UserInfo userInfo = UserDao.getCurrentUser(this);
        // A stored nickname of the literal text "null" is shown as an empty field and written back
        // as empty.
        if (userInfo.nickname.equals("null"))
            userInfo.nickname = "";
        UserDao.saveUser(this, userInfo, new String[0]);
        nicknameInput.setText(userInfo.nickname);
        try {
            // Places the cursor after the loaded nickname.
            nicknameInput.setSelection((nicknameInput.getText()).length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void submitNickname() {
        showLoading(this);
        // Abandons the previous submission before starting a new one, and records the text being
        // sent for the reply to use.
        cancelPendingCall();
        String nickname = nicknameInput.getText().toString();
        submittedNickname = nickname;

        pendingCall = userService.updateNickName(this, nickname, this);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Logger.log(TAG, " onFailure : " + call.toString());
        // A failed call only hides loading; the field keeps its text so confirm can be tapped
        // again.
        hideLoading();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Logger.log(TAG, " onResponse : " + response.toString());
        String json = response.body().string();
        Logger.log(TAG, "修改昵称返回实体为＝" + json);
        hideLoading();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Success is decided by JsonParseUtil.isStatusOk on the raw string; the JSONObject
            // above is used only for the error message.
            if (isSuccess(json)) {
                // The saved value is the one captured at submit time, not re-read from the field
                // when the reply arrives.
                String nickname = submittedNickname;
                saveNickname(nickname);
                setResultNickname(nickname);
                finish();
            } else if (!showCrowdedOfflineIfNeeded(json)) {
                // Shown only when showCrowdedOfflineIfNeeded has not already handled the reply.
                showToast(this,
                        jsonObject.getString("msg")
                        , true);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isSuccess(String json) throws IOException {
        return JsonParseUtil.isStatusOk(json);
    }

    /**
     * Reloads the current user record and saves it with only the nickname changed, so other fields
     * keep their stored values.
     */
    private void saveNickname(String nickname) {
        UserInfo userInfo = UserDao.getCurrentUser(this);
        userInfo.setNickname(nickname);
        UserDao.saveUser(this, userInfo, new String[0]);
    }

    private void setResultNickname(String nickname) {
        Intent intent = new Intent();
        intent.putExtra("nickname", nickname);
        setResult(Activity.RESULT_OK, intent);
    }

    private JSONObject parseJson(String json) {
        return JsonParseUtil.parseObject(json);
    }

    private void cancelPendingCall() {
        if (pendingCall != null && !pendingCall.isCanceled()) {
            pendingCall.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_complete:
                // An empty field is refused with a toast before any network work.
                if (StringUtils.isEmpty(nicknameInput.getText().toString())) {
                    ToastHelper.showTextRes(this, R.string.nickname_not_null, Toast.LENGTH_SHORT);
                    break;
                }
                checkNetwork();
                submitNickname();
                break;
            case R.id.ib_clear:
                // Clearing goes through the watcher, which skips the pattern check because nothing
                // was inserted, and hides the clear button.
                nicknameInput.setText("");
                break;
        }
    }

    /**
     * Shows the network toast when NetworkUtils reports no connection.
     */
    private void checkNetwork() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a submission still in flight when the page closes.
        cancelPendingCall();
        super.onDestroy();
    }
}
