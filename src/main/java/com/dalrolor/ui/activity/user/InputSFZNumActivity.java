package com.dalrolor.ui.activity.user;

import android.text.InputType;

import com.dalrolor.R;
import com.dalrolor.common.utils.StringUtils;

/**
 * Enters the (optional) ID number of a person being added; starts from the "extra" text and
 * returns the number, upper-cased, under "result". An empty number is accepted.
 */
public class InputSFZNumActivity extends EditFieldActivity {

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
        return extraValue();
    }

    @Override
    protected String normalize(String value) {
        return value.trim().toUpperCase();
    }

    @Override
    protected String check(String value) {
        return StringUtils.isEmpty(value) ? null : checkIdNumber(value);
    }

    @Override
    protected boolean needsNetwork() {
        return false;
    }
}
