/*
 * Runs a two-step drawing. The first valid pattern is held in firstPattern, and the second must
 * equal it; only then is the pattern saved and the screen closed with RESULT_OK. restart() resets
 * to the first step, both at start and from the redraw button. A mismatch also returns to the
 * first step. A pattern shorter than MIN_CELLS is refused at either step and leaves the step
 * unchanged.
 */
package com.dalrolor.ui.activity.user;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.CommonConstants;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.LockPatternView;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the gesture lock: draw a pattern of at least 4 dots, then draw it again. The pattern is
 * stored encoded under "gesture_lock" + user id, with "gesture_lock_FLAG" + user id set and
 * "gesture_reset_password" + user id cleared, as ModifyUserGestureActivity stores it. Ends with
 * RESULT_OK once stored, RESULT_CANCELED when left.
 */
public class GestureSetUpActivity extends BaseActivity implements View.OnClickListener,
        LockPatternView.OnPatternListener {

    /**
     * Same minimum as the lock screen, so any stored gesture is long enough to draw there.
     */
    private static final int MIN_CELLS = 4;

    private LockPatternView lockPatternView;
    private TextView tipText;
    /** The first drawing, waiting for its confirmation; null while drawing the first time. */
    private List<LockPatternView.Cell> firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_gesture_setup);
        ((TextView) findViewById(R.id.textView2)).setText(R.string.ui_act_title_gesture_setup);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        TextView redrawText = (TextView) findViewById(R.id.tv_complete);
        redrawText.setText(R.string.ui_act_gesture_redraw);
        redrawText.setVisibility(View.VISIBLE);
        redrawText.setOnClickListener(this);
        tipText = (TextView) findViewById(R.id.tv_gesture_tip);
        lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
        lockPatternView.setOnPatternListener(this);
        // restart sets the first tip and turns input on, so onCreate shares the reset path with
        // redraw.
        restart();
    }

    private void restart() {
        firstPattern = null;
        tipText.setText(R.string.lock_new_gesture);
        lockPatternView.clearPattern();
        lockPatternView.enableInput();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.tv_complete:
                restart();
                break;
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
        if (pattern.size() < MIN_CELLS) {
            Toast.makeText(this, R.string.lockpattern_recording_incorrect_too_short, Toast.LENGTH_SHORT).show();
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        } else if (firstPattern == null) {
            // Copied, so later changes to the list passed in cannot alter the held first drawing.
            firstPattern = new ArrayList<LockPatternView.Cell>(pattern);
            tipText.setText(R.string.lock_new_gesture_sure);
            // The grid is cleared, so the confirming drawing starts empty.
            lockPatternView.clearPattern();
        } else if (firstPattern.equals(pattern)) {
            lockPatternView.disableInput();
            // With no signed-in user savePattern stores nothing, yet the lines below still return
            // RESULT_OK.
            savePattern(pattern);
            // The shared static flag is cleared, as the lock screen does on unlock.
            CommonConstants.offline = false;
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, R.string.lock_not_martch, Toast.LENGTH_SHORT).show();
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            // A mismatch drops the first drawing, so the next valid pattern is taken as a new
            // first drawing.
            firstPattern = null;
            tipText.setText(R.string.lock_new_gesture);
        }
    }

    private void savePattern(List<LockPatternView.Cell> pattern) {
        UserInfo user = UserDao.getCurrentUser(this);
        if (user == null) {
            return;
        }
        String userId = user.getUserId();
        // The pattern text is passed through b.a.a.a_2.a before storing; GestureLockActivity reads
        // the stored value back with Base64 decoding.
        String encoded = b.a.a.a_2.a(LockPatternView.patternToString(pattern));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // All three keys carry the user id and go out in one commit, so the gesture, its enabled
        // flag and the cleared reset flag are written together. commit writes synchronously,
        // before finish runs.
        sp.edit().putString("gesture_lock" + userId, encoded)
                .putBoolean("gesture_lock_FLAG" + userId, true)
                .putBoolean("gesture_reset_password" + userId, false).commit();
    }
}
