package com.dalrolor.ui.activity.user;

import android.text.InputType;

import com.dalrolor.R;
import com.dalrolor.common.utils.StringUtils;

/**
 * Edits the mobile number of the member open in FriendInfoActivity and returns it under "result";
 * the caller sends it to the server.
 */
public class UpdateMobileActivity extends EditFieldActivity {

    @Override
    protected int titleRes() {
        return R.string.ui_act_title_mobile;
    }

    @Override
    protected int hintRes() {
        return R.string.ui_act_hint_mobile;
    }

    @Override
    protected int inputType() {
        return InputType.TYPE_CLASS_PHONE;
    }

    @Override
    protected int maxLength() {
        return 11;
    }

    @Override
    protected String initialValue() {
        return FriendInfoActivity.currentFamily == null ? null : FriendInfoActivity.currentFamily.mobile;
    }

    @Override
    protected String check(String value) {
        if (StringUtils.isEmpty(value)) {
            return getString(R.string.ui_act_hint_mobile);
        }
        if (!StringUtils.matches(value, "^1[3-9]\\d{9}$")) {
            return getString(R.string.toast_phone_num_input_right);
        }
        return null;
    }
}
