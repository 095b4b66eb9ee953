package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.base.BaseActivity;

/**
 * The signed-in user's account: avatar, nickname, mobile and password, each row opening its
 * editor. The result (RESULT_OK) carries the current nickname under "nickname".
 */
public class UserInfoManagerActivity extends BaseActivity implements View.OnClickListener {

    private ImageView userIcon;
    private TextView nicknameText;
    private TextView mobileText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_user_info);
        ((TextView) findViewById(R.id.textView2)).setText(R.string.ui_act_title_user_info);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.layout_nickname).setOnClickListener(this);
        findViewById(R.id.layout_mobile).setOnClickListener(this);
        findViewById(R.id.layout_password).setOnClickListener(this);
        userIcon = (ImageView) findViewById(R.id.img_user_icon);
        nicknameText = (TextView) findViewById(R.id.tv_nickname);
        mobileText = (TextView) findViewById(R.id.tv_mobile);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showUser();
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
        String nickname = user.nickname == null || user.nickname.equals("null") ? "" : user.nickname;
        nicknameText.setText(StringUtils.isEmpty(nickname) ? getString(R.string.ui_act_not_set) : nickname);
        mobileText.setText(user.mobile);
        userIcon.setImageResource(R.drawable.ic_personage);
        if (!StringUtils.isEmpty(user.headshotUrl)) {
            StringUtils.loadImage(user.headshotUrl, userIcon);
        }
        Intent result = new Intent();
        result.putExtra("nickname", nickname);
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
            case R.id.layout_mobile:
                startActivity(new Intent(this, ModifyRegisterPhoneActivity.class));
                break;
            case R.id.layout_password:
                startActivity(new Intent(this, ModifyPasswordActivity.class));
                break;
        }
    }
}
