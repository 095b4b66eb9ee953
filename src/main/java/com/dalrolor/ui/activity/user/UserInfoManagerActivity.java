/*
 * Shows the signed-in user's account rows from the locally stored user and opens an editor for
 * each row. The sex value is not on the stored user: requestSelf fetches the user's own family
 * member, saves it with FamilyDao and keeps it in self, and showUser reads its gender. Editing sex
 * hands self to ModifySex through the static FriendInfoActivity.currentFamily. onActivityResult
 * then sends the chosen value with updateGender before writing it back to self and storage.
 * showUser runs on every resume and after each server answer, and each run resets the activity
 * result.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.base.BaseActivity;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The signed-in user's account: avatar, nickname, sex, mobile and password, each row opening its
 * editor. The user's own family member, whose gender is the user's sex, comes from getuserinfo and
 * is kept with the family members; ModifySex edits it and updateuser stores the change. The result
 * (RESULT_OK) carries the current nickname under "nickname".
 */
public class UserInfoManagerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code that ties ModifySex's result back to the sex update in onActivityResult.
     */
    private static final int REQUEST_SEX = 1;

    private ImageView userIcon;
    private TextView nicknameText;
    private TextView mobileText;
    private TextView sexText;
    /** The user's own family member, once getuserinfo has answered. */
    private Family self;
    private ApiService api = new RequestBuilder<ApiService>().create(RequestBuilder.ApiType.USER);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_user_info);
        ((TextView) findViewById(R.id.textView2)).setText(R.string.ui_act_title_user_info);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.layout_nickname).setOnClickListener(this);
        findViewById(R.id.layout_sex).setOnClickListener(this);
        findViewById(R.id.layout_mobile).setOnClickListener(this);
        findViewById(R.id.layout_password).setOnClickListener(this);
        userIcon = (ImageView) findViewById(R.id.img_user_icon);
        nicknameText = (TextView) findViewById(R.id.tv_nickname);
        mobileText = (TextView) findViewById(R.id.tv_mobile);
        sexText = (TextView) findViewById(R.id.tv_sex);
        // Fetched once per creation; until the answer arrives, self stays null, the sex row shows
        // the not-set text and tapping it does nothing.
        requestSelf();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so the rows fill from storage at once and
        // again when requestSelf answers.
        showUser();
    }

    /** Asks getuserinfo for the user's own family member, which only the sex row here changes. */
    private void requestSelf() {
        UserInfo user = UserDao.getCurrentUser(this);
        // With no stored user, no request is made, so self stays null and the sex row cannot be
        // edited.
        if (user != null) {
            api.getUserInfo(user.getUid(), new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Only a toast, with no retry, so the sex row stays unset until the screen is
                    // created again.
                    showToast(UserInfoManagerActivity.this, R.string.toast_check_network, true);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String json = response.body().string();
                    // A non-ok status leaves self untouched; the return value of
                    // showCrowdedOfflineIfNeeded is ignored, so no other error is shown here.
                    if (!JsonParseUtil.isStatusOk(json)) {
                        showCrowdedOfflineIfNeeded(json);
                        return;
                    }
                    JSONObject member = JsonParseUtil.parseObject(json).optJSONObject("data").optJSONObject("self");
                    Family family = JsonParseUtil.parseFamilyMember(member);
                    // The fetched member replaces the stored copy before it becomes self, so
                    // storage and the screen agree once the refresh runs.
                    FamilyDao.save(UserInfoManagerActivity.this, family);
                    self = family;
                    // The refresh goes through handler4 rather than a direct call, so showUser
                    // runs on that handler's thread and not on the network callback's.
                    handler4.post(new Runnable() {
                        @Override
                        public void run() {
                            showUser();
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the stored user and makes its nickname the result; runs again after each editor
     * returns, as the editors store their change.
     */
    private void showUser() {
        UserInfo user = UserDao.getCurrentUser(this);
        if (user == null) {
            return;
        }
        // A null nickname and the literal string "null" are both treated as empty, so both show
        // the not-set text and put "" under "nickname".
        String nickname = user.nickname == null || user.nickname.equals("null") ? "" : user.nickname;
        nicknameText.setText(StringUtils.isEmpty(nickname) ? getString(R.string.ui_act_not_set) : nickname);
        mobileText.setText(user.mobile);
        // Sex comes from self, not from the stored user; it reads not-set until requestSelf has
        // answered, or whenever gender is empty.
        sexText.setText(self == null || StringUtils.isEmpty(self.gender) ? getString(R.string.ui_act_not_set) : self.gender);
        // The default icon is set first, so an empty headshotUrl still shows a picture; when a URL
        // exists, loadImage replaces it.
        userIcon.setImageResource(R.drawable.ic_personage);
        if (!StringUtils.isEmpty(user.headshotUrl)) {
            StringUtils.loadImage(user.headshotUrl, userIcon);
        }
        Intent result = new Intent();
        result.putExtra("nickname", nickname);
        // Reset on every showUser run, so whenever the screen closes, the cancel control included,
        // the caller gets RESULT_OK with the nickname last shown.
        setResult(RESULT_OK, result);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.layout_nickname:
                startActivity(new Intent(this, AlterNickNameActivity.class));
                break;
            case R.id.layout_sex:
                // ModifySex edits the member that the family screens hand it.
                if (self != null) {
                    // Overwrites whatever member a family screen left in this static field; it is
                    // set before the start so that ModifySex finds this user's member.
                    FriendInfoActivity.currentFamily = self;
                    startActivityForResult(new Intent(this, ModifySex.class), REQUEST_SEX);
                }
                break;
            case R.id.layout_mobile:
                startActivity(new Intent(this, ModifyRegisterPhoneActivity.class));
                break;
            case R.id.layout_password:
                startActivity(new Intent(this, ModifyPasswordActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed ModifySex result carrying data is sent; a cancel leaves self and
        // storage unchanged.
        if (requestCode == REQUEST_SEX && resultCode == RESULT_OK && data != null) {
            final String sex = data.getStringExtra("result");
            showLoading(this);
            // The chosen value goes to the server first; self and FamilyDao change only after an
            // ok status, so a failure keeps the old sex on screen.
            api.updateGender(this, sex, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    hideLoading();
                    showToast(UserInfoManagerActivity.this, R.string.toast_check_network, true);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    hideLoading();
                    String json = response.body().string();
                    if (JsonParseUtil.isStatusOk(json)) {
                        self.gender = sex;
                        FamilyDao.save(UserInfoManagerActivity.this, self);
                        handler4.post(new Runnable() {
                            @Override
                            public void run() {
                                showUser();
                            }
                        });
                    } else if (!showCrowdedOfflineIfNeeded(json)) {
                        // When showCrowdedOfflineIfNeeded does not handle the response, the
                        // server's msg is toasted as it is.
                        showToast(UserInfoManagerActivity.this, JsonParseUtil.parseObject(json).optString("msg"));
                    }
                }
            });
        }
    }
}
