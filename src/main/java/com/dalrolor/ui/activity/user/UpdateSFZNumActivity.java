package com.dalrolor.ui.activity.user;

import android.text.InputType;

import com.dalrolor.R;
import com.dalrolor.common.utils.StringUtils;

/**
 * Edits the ID number of the member open in FriendInfoActivity and returns it, upper-cased, under
 * "result"; the caller sends it to the server.
 */
public class UpdateSFZNumActivity extends EditFieldActivity {

    @Override
    protected int titleRes() {
        return R.string.ui_act_title_cid;
    }

    @Override
    protected int hintRes() {
        return R.string.ui_act_hint_cid;
    }

    @Override
    protected int inputType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
    }

    @Override
    protected int maxLength() {
        return 18;
    }

    @Override
    protected String initialValue() {
        return FriendInfoActivity.currentFamily == null ? null : FriendInfoActivity.currentFamily.cid;
    }

    @Override
    protected String normalize(String value) {
        return value.trim().toUpperCase();
    }

    @Override
    protected String check(String value) {
        if (StringUtils.isEmpty(value)) {
            return getString(R.string.nocid);
        }
        return checkIdNumber(value);
    }
}
