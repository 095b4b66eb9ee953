/*
 * Changes the user's gesture lock in three steps, tracked in step: draw the stored pattern, draw a
 * new one, then draw the new one again. The stored pattern is read from the default
 * SharedPreferences under gesture_lock plus the current user id, then turned into cells for
 * comparison. With nothing stored, GestureSetUpActivity is launched instead, and this screen
 * closes when it returns. onPatternDetected advances step and calls updateUiForStep to reset the
 * view for the next draw. A confirmed match saves the new pattern and a flag, then finishes with
 * RESULT_OK.
 */
package com.dalrolor.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.view.LockPatternView;

import java.util.ArrayList;
import java.util.List;

public class ModifyUserGestureActivity extends Activity implements View.OnClickListener, LockPatternView.OnPatternListener
{

	private static final String TAG = "ModifyUserGestureActivity";

	private static final int STEP_VERIFY = 1;

	private static final int STEP_SET = 2;

	private static final int STEP_CONFIRM = 3;
	protected static final int REQUEST_GESTURE_SETUP = 101;

	private LockPatternView lockPatternView;

	private Button goOnButton;

	private Button backButton;

	private Button modifyButton;
	/**
	 * newPattern is the candidate from the set step and is compared in the confirm step;
	 * savedPattern holds the stored pattern as cells.
	 */
	private List<LockPatternView.Cell> newPattern;
	private List<LockPatternView.Cell> savedPattern;
	private int step;
	private TextView tipText;
	public GestureLockActivity gestureLock;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modifygesture);
		lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern1);
		lockPatternView.setOnPatternListener(this);
		goOnButton = (Button) findViewById(R.id.btn_go_on1);
		modifyButton = (Button) findViewById(R.id.btn_modify_gesture);
		tipText = (TextView) findViewById(R.id.tv_gesture1);
		gestureLock = new GestureLockActivity();
		backButton = (Button) findViewById(R.id.backBtn);
		backButton.setOnClickListener(this);
		goOnButton.setOnClickListener(this);
		modifyButton.setOnClickListener(this);
		step = STEP_VERIFY;
		updateUiForStep();

	}

	/**
	 * Returns the stored string, or null when no value is stored under gesture_lock followed by
	 * the user id.
	 */
	public String getSavedGesture()		{
		
		String userId = UserDao.getCurrentUser(this)
		.getUserId();
		String all =null;

	
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			all = sp
					.getString("gesture_lock" + userId, null);
		
			Log.v(">>>-------->>>", "77777");
			return all;
	}

	public void startGestureSetup()
	{
		Intent intent = new Intent();
		intent.setClass(ModifyUserGestureActivity.this, GestureSetUpActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, REQUEST_GESTURE_SETUP);
	}

	/**
	 * Every case clears the view and enables input. STEP_SET also drops newPattern, so the next
	 * draw is taken as the new candidate.
	 */
	private void updateUiForStep()
	{
		switch (step)
		{
			case STEP_VERIFY :
				goOnButton.setEnabled(true);
				modifyButton.setEnabled(true);
				lockPatternView.clearPattern();
				lockPatternView.enableInput();
				Log.v("-------->>>", "33333");
				String savedGesture = getSavedGesture();
				// With nothing stored there is nothing to verify, so the setup screen starts and
				// this one closes when it returns.
				if (savedGesture == null)
				{
					startGestureSetup();
					return;

				}
				Log.v("+++-------->>>", "saved gesture found");
				// The stored value passes through gestureLock.decodeGesture before
				// LockPatternView.stringToPattern turns it into cells.
				savedPattern = LockPatternView
						.stringToPattern(gestureLock.decodeGesture(savedGesture));
							
				break;
			case STEP_SET :
				newPattern = null;
				lockPatternView.clearPattern();
				lockPatternView.enableInput();
				break;
			case STEP_CONFIRM :
				goOnButton.setEnabled(true);
				modifyButton.setEnabled(true);
				lockPatternView.clearPattern();
				lockPatternView.enableInput();
				break;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.backBtn :
					
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.btn_go_on1 :
				// Continue opens VerdityPassword with CLEAR_TOP and closes this screen without
				// setting a result.
				Intent intent = new Intent(ModifyUserGestureActivity.this, VerdityPassword.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;
		}
	}
	@Override
	public void onPatternStart()
	{
	}

	@Override
	public void onPatternCleared()
	{
	}

	@Override
	public void onPatternProgress(List<LockPatternView.Cell> pattern)
	{
	}

	/**
	 * At every step, a pattern of fewer than four cells shows the too-short toast and marks the
	 * view wrong without changing step. Example: a 3-cell draw is rejected, while a 5-cell draw
	 * equal to savedPattern moves on to STEP_SET.
	 */
	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern)
	{
		if (step == STEP_VERIFY)
		{
			if (pattern.size() < 4)
			{
				Toast
						.makeText(this, R.string.lockpattern_recording_incorrect_too_short, Toast.LENGTH_LONG)
						.show();
				lockPatternView
						.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			}
			else if (pattern.equals(savedPattern))
			{
				tipText.setText(R.string.lock_new_gesture);
				// The copy made next is dropped again when updateUiForStep runs for STEP_SET and
				// sets newPattern to null, so STEP_SET starts with no candidate.
				newPattern = null;
				newPattern = new ArrayList<LockPatternView.Cell>(pattern);
				step = STEP_SET;
				updateUiForStep();

			}
			else
			{
				step = STEP_VERIFY;
				tipText.setText(R.string.lock_old_gesture_sure);
			}
		}
		else if (step == STEP_SET)
		{
			if (pattern.size() < 4)
			{
				Toast
						.makeText(this, R.string.lockpattern_recording_incorrect_too_short, Toast.LENGTH_LONG)
						.show();
				lockPatternView
						.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			}
			else if (newPattern == null)
			{
				// Because STEP_SET always begins with newPattern null, the first valid draw
				// becomes the candidate and step moves to STEP_CONFIRM.
				newPattern = new ArrayList<LockPatternView.Cell>(pattern);
				step = STEP_CONFIRM;
				updateUiForStep();
				tipText.setText(R.string.lock_new_gesture_sure);
			}
		}
		else if (step == STEP_CONFIRM)
		{
			Log.v("+++-------->>>", " " + newPattern.size());
			if (pattern.size() < 4)
			{
				Toast
						.makeText(this, R.string.lockpattern_recording_incorrect_too_short, Toast.LENGTH_LONG)
						.show();
				lockPatternView
						.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			}
			else if (newPattern.equals(pattern))
			{
				// Input is turned off, then the pattern and the flag are saved, and only then is
				// RESULT_OK set and the screen finished.
				lockPatternView.disableInput();
				saveGesturePattern();
				saveGestureFlag();
				setResult(RESULT_OK);
				finish();
			}
			else
			{
				Toast.makeText(this, R.string.lock_not_martch, Toast.LENGTH_SHORT)
						.show();
				lockPatternView
						.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				// A mismatch starts over from verifying the old pattern, not from drawing a new
				// one, and updateUiForStep reads the stored gesture again.
				step = STEP_VERIFY;
				tipText.setText(R.string.lock_old_gesture_again);
				updateUiForStep();
			}
		}

	}
	/**
	 * The flag key uses the uid of the UserDao row matching state=0, while saveGesturePattern uses
	 * UserDao.getCurrentUser. Nothing is written when no row matches.
	 */
	private void saveGestureFlag()
	{
		UserInfo item = UserDao.query(this,
				"state=0", null, false);
		if (item != null) {
			String userId = item.uid;

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			sp.edit().putBoolean("gesture_lock_FLAG" + userId, true).commit();
		}
		

	
	}

	/**
	 * Stores the value b.a.a.a_2.a returns for the pattern string under gesture_lock plus the user
	 * id, and sets gesture_reset_password plus the user id to false, in one commit. An exception
	 * before the commit is printed and nothing is written.
	 */
	private void saveGesturePattern()
	{

		try
		{
			String userId = UserDao.getCurrentUser(this)
			.getUserId();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			String key = LockPatternView.patternToString(newPattern);
			String encrypedKey = b.a.a.a_2.a(key);
			sp.edit().putString("gesture_lock" + userId, encrypedKey).putBoolean(
					"gesture_reset_password" + userId, false).commit();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any return from setup closes this screen, but only a cancelled setup sets
		// RESULT_CANCELED here.
		if (requestCode == REQUEST_GESTURE_SETUP && resultCode == RESULT_CANCELED)
		{
			setResult(RESULT_CANCELED);
		}
		if (requestCode == REQUEST_GESTURE_SETUP)
		{
			finish();
		}
	}

	@Override
	public boolean onKeyUp(int keycode, KeyEvent e)
	{
		// Back sets RESULT_CANCELED only while the activity is not already finishing, so the
		// RESULT_OK from a confirmed change is kept. Both paths return the base class's handling.
		switch (keycode)
		{
			case KeyEvent.KEYCODE_BACK :
				if (!isFinishing())
				{
					setResult(RESULT_CANCELED);
				}
				break;
			default :
				return super.onKeyUp(keycode, e);
		}
		return super.onKeyUp(keycode, e);
	}
}
