package com.dalrolor.ui.activity.user;

import android.text.InputType;

import com.dalrolor.R;

/**
 * Enters the real name of a person being added; starts from the "extra" text and returns the name
 * under "result".
 */
public class InputNameActivity extends EditFieldActivity {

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
        return extraValue();
    }

    @Override
    protected String check(String value) {
        return checkRealName(value);
    }

    @Override
    protected boolean needsNetwork() {
        return false;
    }
}
