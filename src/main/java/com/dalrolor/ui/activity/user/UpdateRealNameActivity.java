package com.dalrolor.ui.activity.user;

import android.text.InputType;

import com.dalrolor.R;

/**
 * Edits the name of the member open in FriendInfoActivity and returns it under "result"; the
 * caller sends it to the server.
 */
public class UpdateRealNameActivity extends EditFieldActivity {

    @Override
    protected int titleRes() {
        return R.string.ui_act_title_real_name;
    }

    @Override
    protected int hintRes() {
        return R.string.ui_act_hint_real_name;
    }

    @Override
    protected int inputType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
    }

    @Override
    protected int maxLength() {
        return 20;
    }

    @Override
    protected String initialValue() {
        return FriendInfoActivity.currentFamily == null ? null : FriendInfoActivity.currentFamily.name;
    }

    @Override
    protected String check(String value) {
        return checkRealName(value);
    }
}
