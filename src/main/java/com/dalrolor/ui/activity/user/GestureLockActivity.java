/*
 * Checks a drawn gesture against the one saved for the signed-in user. If there is no saved
 * pattern or no signed-in user, onCreate starts GestureSetUpActivity for a result, and
 * onActivityResult ends this screen with that outcome. Otherwise each detected pattern is compared
 * with savedPattern, and a match goes through unlocked(), which clears CommonConstants.offline and
 * returns RESULT_OK. An OK from VerdityPassword also unlocks; any other result from it leaves this
 * screen open.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.CommonConstants;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.LockPatternView;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Unlocks the app with the stored gesture ("gesture_lock" + user id). The right pattern clears
 * CommonConstants.offline and ends with RESULT_OK; leaving ends with RESULT_CANCELED. "Forgot"
 * goes through VerdityPassword, which checks the login password and sets a new gesture. With no
 * stored pattern the setup screen opens instead and its result is passed on.
 */
public class GestureLockActivity extends BaseActivity implements View.OnClickListener,
        LockPatternView.OnPatternListener {

    /**
     * Patterns with fewer cells than this are rejected before any comparison.
     */
    private static final int MIN_CELLS = 4;
    private static final int REQUEST_SET_UP = 1;
    private static final int REQUEST_VERIFY_PASSWORD = 2;

    private LockPatternView lockPatternView;
    private TextView tipText;
    /**
     * Null until a saved gesture is found; it stays null while the setup screen is up.
     */
    private List<LockPatternView.Cell> savedPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_gesture_lock);
        ((TextView) findViewById(R.id.textView2)).setText(R.string.ui_act_title_gesture_lock);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_forget_gesture).setOnClickListener(this);
        tipText = (TextView) findViewById(R.id.tv_gesture_tip);
        tipText.setText(R.string.ui_act_gesture_draw);
        lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
        lockPatternView.setOnPatternListener(this);

        String saved = null;
        UserInfo user = UserDao.getCurrentUser(this);
        if (user != null) {
            // The key includes the user id, so each account on the device has its own gesture; an
            // absent key gives null.
            saved = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("gesture_lock" + user.getUserId(), null);
        }
        // No signed-in user and no stored gesture both lead to setup.
        if (saved == null) {
            Intent intent = new Intent(this, GestureSetUpActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, REQUEST_SET_UP);
        } else {
            // The stored string is decoded back to pattern text, which is then parsed into cells.
            savedPattern = LockPatternView.stringToPattern(decodeGesture(saved));
        }
    }

    /**
     * Turns a stored gesture (b.a.a.a_2.a of the pattern text) back into the pattern text.
     */
    public String decodeGesture(String encoded) {
        // Decodes Base64 and reads the bytes as UTF-8; input that is not valid Base64 makes
        // Base64.decode throw IllegalArgumentException.
        return new String(Base64.decode(encoded, Base64.DEFAULT), Charset.forName("UTF-8"));
    }

    private void unlocked() {
        // offline is a shared static flag; GestureSetUpActivity clears it the same way after
        // storing a gesture.
        CommonConstants.offline = false;
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.tv_forget_gesture:
                Intent intent = new Intent(this, VerdityPassword.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, REQUEST_VERIFY_PASSWORD);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SET_UP) {
            if (resultCode == RESULT_OK) {
                // A gesture that was just set counts as unlocked; any other setup result cancels
                // this screen as well.
                unlocked();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == REQUEST_VERIFY_PASSWORD && resultCode == RESULT_OK) {
            // A verified password unlocks. A cancelled password check is ignored, and the lock
            // screen stays.
            unlocked();
        }
    }

    @Override
    public void onPatternStart() {
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternProgress(List<LockPatternView.Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        // For example, a 3-dot pattern shows the too-short toast and the wrong state without being
        // compared.
        if (pattern.size() < MIN_CELLS) {
            Toast.makeText(this, R.string.lockpattern_recording_incorrect_too_short, Toast.LENGTH_SHORT).show();
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        } else if (pattern.equals(savedPattern)) {
            // Input is turned off before finishing, so no further drawing is reported.
            lockPatternView.disableInput();
            unlocked();
        } else {
            // There is no attempt counter; a wrong pattern only changes the tip and the display
            // mode, and the user can draw again.
            tipText.setText(R.string.ui_act_gesture_wrong);
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        }
    }
}
