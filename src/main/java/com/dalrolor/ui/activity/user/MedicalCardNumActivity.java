/*
 * Lets the user type a medical card number, prefilled from the "extra" intent string. The number
 * is returned under "result" with RESULT_OK once it is not empty and is at least five characters
 * long. The text watcher shows the clear button only while the field holds text.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;

/**
 * 输入就医卡号码界面
 */
public class MedicalCardNumActivity extends BaseActivity
        implements TextWatcher, View.OnClickListener {

    private static final String TAG = "MedicalCardNumActivity";

    private EditText cardNumEdit;
    private ImageButton clearButton;
    private Button cancelButton;
    private TextView completeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activityuser_medicalcardnum);
        initViews();
    }

    private void initViews() {
        cancelButton = (Button) findViewById(R.id.tv_cancel);
        completeText = (TextView) findViewById(R.id.tv_complete);

        cancelButton.setOnClickListener(this);
        completeText.setOnClickListener(this);

        cardNumEdit = (EditText) findViewById(R.id.edt_sfzNum);
        // The prefill runs before the watcher is attached, so afterTextChanged does not fire for
        // it, and the clear button keeps its layout visibility until the first edit.
        if (!StringUtils.isEmpty(getIntent().getStringExtra("extra"))) {
            cardNumEdit.setText(getIntent().getStringExtra("extra"));
        }
        cardNumEdit.addTextChangedListener(this);
        clearButton = (ImageButton) findViewById(R.id.ib_clear);
        clearButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel: // cancel
                finish();
                break;

            case R.id.tv_complete: // complete
                String tempContent = cardNumEdit.getText().toString();

                // Empty input gets one toast; input shorter than 5 characters gets another. "1234"
                // is rejected and "12345" is accepted. There is no trimming, so spaces count
                // toward the length.
                if (StringUtils.isEmpty(tempContent)) {
                    ToastHelper.showText(this, "\u8bf7\u8f93\u5165\u5c31\u8bca\u5361\u53f7", Toast.LENGTH_SHORT);
                    break;
                }

                if (tempContent.length() < 5) {
                    ToastHelper.showText(this, "\u5c31\u8bca\u5361\u53f7\u8f93\u5165\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165", Toast.LENGTH_SHORT);
                    return;
                }

                // The caller reads the typed number from the "result" extra.
                Intent intent = new Intent();
                intent.putExtra("result", tempContent);
                setResult(RESULT_OK, intent);
                finish();
                break;

            case R.id.ib_clear: // clear
                // Setting empty text fires afterTextChanged, which hides this button again.
                cardNumEdit.setText("");
                break;
            default:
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
        // Reads the field itself rather than s; both hold the same text after an edit.
        if (StringUtils.isEmpty(cardNumEdit.getText())) {
            clearButton.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }
    }
}
