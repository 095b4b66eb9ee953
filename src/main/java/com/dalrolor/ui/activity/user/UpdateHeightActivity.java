package com.dalrolor.ui.activity.user;

import android.text.InputType;

import com.dalrolor.R;
import com.dalrolor.common.utils.StringUtils;

/**
 * Edits the height (cm) of the member open in FriendInfoActivity and returns it under "result";
 * the caller sends it to the server.
 */
public class UpdateHeightActivity extends EditFieldActivity {

    @Override
    protected int titleRes() {
        return R.string.ui_act_title_height;
    }

    @Override
    protected int hintRes() {
        return R.string.ui_act_hint_height;
    }

    @Override
    protected int inputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    @Override
    protected int maxLength() {
        return 6;
    }

    @Override
    protected String initialValue() {
        return FriendInfoActivity.currentFamily == null ? null
                : measureOrEmpty(FriendInfoActivity.currentFamily.height);
    }

    @Override
    protected String check(String value) {
        if (StringUtils.isEmpty(value)) {
            return getString(R.string.ui_act_hint_height);
        }
        return isMeasure(value) ? null : getString(R.string.ui_act_toast_height_error);
    }
}
