package com.dalrolor.common.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.dalrolor.R;

/**
 * 60-second wait on a "get verification code" button: the button is disabled and shows the
 * seconds left, then is enabled again with its original label.
 */
public class CountDownHelper extends CountDownTimer {
    private static final long TOTAL_MS = 60 * 1000;
    private static final long STEP_MS = 1000;

    private final TextView button;

    private CountDownHelper(TextView button) {
        super(TOTAL_MS, STEP_MS);
        this.button = button;
    }

    /**
     * Disables button and starts the countdown on it. Must run on a thread with a Looper.
     */
    public static CountDownHelper start(TextView button) {
        CountDownHelper helper = new CountDownHelper(button);
        button.setEnabled(false);
        helper.start();
        return helper;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        button.setText(millisUntilFinished / 1000 + "秒");
    }

    @Override
    public void onFinish() {
        button.setText(R.string.erification_code_obtain);
        button.setEnabled(true);
    }
}
