package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.utils.IdCardValidator;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;

/**
 * One-field editor: shows the current value, checks the new one on "complete" and hands it back
 * under "result" (RESULT_OK); the caller stores or sends it.
 */
abstract class EditFieldActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private EditText valueInput;
    private ImageButton clearButton;

    protected abstract int titleRes();

    protected abstract int hintRes();

    protected abstract int inputType();

    protected abstract int maxLength();

    /** The value the field starts with; null leaves it empty. */
    protected abstract String initialValue();

    /** The message to show when value is not acceptable, or null when it is. */
    protected abstract String check(String value);

    /** Whether the value goes to the server next, so a network is needed to finish. */
    protected boolean needsNetwork() {
        return true;
    }

    /** The value as it is handed back. */
    protected String normalize(String value) {
        return value.trim();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_edit_field);
        ((TextView) findViewById(R.id.textView2)).setText(titleRes());
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        TextView completeText = (TextView) findViewById(R.id.tv_complete);
        completeText.setVisibility(View.VISIBLE);
        completeText.setOnClickListener(this);
        clearButton = (ImageButton) findViewById(R.id.ib_clear);
        clearButton.setOnClickListener(this);
        valueInput = (EditText) findViewById(R.id.edt_value);
        valueInput.setHint(hintRes());
        valueInput.setInputType(inputType());
        valueInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength())});
        valueInput.addTextChangedListener(this);
        String value = initialValue();
        valueInput.setText(value == null ? "" : value);
        valueInput.setSelection(valueInput.getText().length());
        afterTextChanged(valueInput.getText());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.ib_clear:
                valueInput.setText("");
                break;
            case R.id.tv_complete:
                String value = normalize(valueInput.getText().toString());
                String error = check(value);
                if (error != null) {
                    ToastHelper.showText(this, error, Toast.LENGTH_SHORT);
                    return;
                }
                if (needsNetwork() && !NetworkUtils.isNetworkAvailable(this)) {
                    ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("result", value);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        clearButton.setVisibility(StringUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
    }

    /** The text of the "extra" the caller put, or null. */
    protected String extraValue() {
        CharSequence extra = getIntent().getCharSequenceExtra("extra");
        return extra == null ? null : extra.toString();
    }

    /** Real names: 2 to 20 Chinese characters, letters, digits or the middle dot. */
    protected String checkRealName(String name) {
        if (StringUtils.isEmpty(name)) {
            return getString(R.string.ui_act_toast_input_real_name);
        }
        if (name.length() < 2 || name.length() > 20
                || !StringUtils.matches(name, "^[\\u4e00-\\u9fa5a-zA-Z0-9\\u00b7]+$")) {
            return getString(R.string.ui_act_toast_real_name_error);
        }
        return null;
    }

    /** An 18-character resident ID number passing IdCardValidator. */
    protected String checkIdNumber(String cid) {
        if (cid.length() != 18 || !new IdCardValidator().isValid(cid)) {
            return getString(R.string.ui_act_toast_cid_error);
        }
        return null;
    }

    /** Height or weight: a positive number with at most three integer and two decimal digits. */
    protected boolean isMeasure(String value) {
        return StringUtils.matches(value, "^\\d{1,3}(\\.\\d{1,2})?$") && Double.parseDouble(value) > 0;
    }

    /** "0", "0.0" and "0.00" mean no value, as FriendInfoActivity shows them. */
    protected String measureOrEmpty(String value) {
        if (value == null || value.equals("0") || value.equals("0.0") || value.equals("0.00")) {
            return "";
        }
        return value;
    }
}
