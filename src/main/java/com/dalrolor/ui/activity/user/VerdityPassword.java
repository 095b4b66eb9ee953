/*
 * Asks the user to re-enter the login password and compares its PasswordEncoder encoding with the
 * password stored for the current user. On a match it opens GestureSetUpActivity for a result and
 * then returns that outcome as its own result before closing. The back button and the back key
 * both report RESULT_CANCELED.
 */
package com.dalrolor.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.dao.UserDao;
import com.dalrolor.common.crypto.PasswordEncoder;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.view.ToastHelper;

/**
 * 登录密码验证
 */
public class VerdityPassword extends Activity implements View.OnClickListener {
    private static final String TAG = "VerdityPassword";
    protected static final int REQUEST_CODE_GESTURE = 101;
    private static final int REQUEST_CODE_ALT = 1002;
    private Button btnNext;
    private EditText passwordInput;
    /**
     * The encoded form of the input from the most recent Next tap.
     */
    private String inputPasswordHash;
    private UserInfo currentUser;
    private Button btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_password);
        initViews();
    }

    public void initViews() {
        btnNext = (Button) findViewById(R.id.common_next);
        passwordInput = (EditText) findViewById(R.id.verify_password);
        btnBack = (Button) findViewById(R.id.backBtn);
        btnNext.setOnClickListener(this);
        btnBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent i = null;
        switch (v.getId()) {
            case R.id.backBtn:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.common_next:
                // Empty input shows a toast and stops before any encoding or comparison.
                if (StringUtils.isEmpty(passwordInput.getText().toString())) {
                    ToastHelper.showText(this, "登录密码为空", Toast.LENGTH_SHORT);
                    break;
                }
                inputPasswordHash = PasswordEncoder.encode(passwordInput
                        .getText().toString());
                String pwd = UserDao.getCurrentUser(this).password;
                Log.v("0000", "verify login pwd");
                // The stored value is compared with the encoded input, not the raw text; a
                // mismatch clears the field.
                if (pwd.equals(inputPasswordHash)) {
                    i = new Intent(this, GestureSetUpActivity.class);
                    // SINGLE_TOP reuses a GestureSetUpActivity already at the top instead of
                    // stacking another one.
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(i, REQUEST_CODE_GESTURE);
                } else {
                    Log.v("---->>>>222", "====");
                    Toast.makeText(this, "登录密码错误,请重新输入。", Toast.LENGTH_LONG).show();
                    passwordInput.setText("");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Any result other than RESULT_CANCELED from the gesture screen counts as RESULT_OK, and
        // this screen always closes afterwards.
        if (requestCode == REQUEST_CODE_GESTURE) {
            if (resultCode == RESULT_CANCELED) {
                setResult(RESULT_CANCELED);
            } else {
                setResult(RESULT_OK);
            }
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets RESULT_CANCELED only if not already finishing, so a result set just before finish() is
     * not overwritten.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            if (!isFinishing()) {
                setResult(RESULT_CANCELED);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

}
