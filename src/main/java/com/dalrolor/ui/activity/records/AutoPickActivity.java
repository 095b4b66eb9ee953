/*
 * Picks a hospital or department name from a searchable list, or accepts a typed name, and returns
 * it as "result" together with a "hospitalcode" extra. Hospitals are limited to the session's
 * city, and also to ismedicalcard '1' when the "filter" extra equals "filter". loadData fills
 * names and word sets on a worker thread, and updateHandler gives them to the adapter on the main
 * thread. Each edit is checked against pattern, restored if it fails, and then filters the list.
 * When "isfirst" is 1, a tapped name is looked up again to fetch its code.
 */
package com.dalrolor.ui.activity.records;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.dao.DepartmentDao;
import com.dalrolor.dao.HospitalDao;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.common.utils.WordSplitter;
import com.dalrolor.entities.AppSession;
import com.dalrolor.entities.Department;
import com.dalrolor.entities.Hospital;
import com.dalrolor.ui.adapter.SearchArrayAdapter;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class AutoPickActivity extends BaseActivity implements
		TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = "AutoPickActivity";

	private static final int MSG_UPDATE = 3;

	EditText searchEdit;

	ListView listView;

	RelativeLayout headerLayout;

	TextView selectedText;

	SearchArrayAdapter<String> adapter;

	CharSequence title;

	/**
	 * ignoreChange, lastText and cursorPos let onTextChanged undo a disallowed edit; the flag
	 * makes the watcher skip the callback caused by its own restore.
	 */
	boolean ignoreChange;
	String lastText;
	int cursorPos;
	/**
	 * One or more characters from U+4E00 to U+9FA5, ASCII letters, digits or the middle dot;
	 * anything else, a space included, fails the whole string.
	 */
	Pattern pattern = Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z0-9\\·]+$");

	private static final int MODE_HOSPITAL = 0x00;
	private static final int MODE_DEPARTMENT = 0x01;

	List<String> items = new ArrayList<String>();

	List<String> names = new ArrayList<String>();

	/**
	 * Filled only in onItemClick for the code lookup; loadData uses a local list of the same name.
	 */
	List<Hospital> hospitals = new ArrayList<Hospital>();

	/**
	 * The code returned with the result. It stays at its initial value unless onItemClick finds a
	 * hospital with the tapped name.
	 */
	String hospitalCode = "";

	List<Set<String>> groups = new ArrayList<Set<String>>();

	private int mode = MODE_HOSPITAL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_choice_hospital);
		mode = readMode();
		initViews();
		loadData();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Created on the main thread during construction, so MSG_UPDATE and the posted runnables run
	 * there and may update views.
	 */
	private Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case MSG_UPDATE:
				adapter.setWordSets(groups);
				// A copy is passed, so the adapter's list stays separate from names.
				adapter.setItems(new ArrayList<String>(names));
				break;
			}
		}
	};

	/**
	 * The "extra" title must be present, since equals is called on it; any title other than
	 * pick_hospital means department mode.
	 */
	private int readMode() {
		Intent intent = getIntent();
		title = intent.getCharSequenceExtra("extra");
		if (title.equals(getString(R.string.pick_hospital))) {
			return MODE_HOSPITAL;
		} else {
			return MODE_DEPARTMENT;
		}
	}

	private void initViews() {
		TextView titleView = (TextView) findViewById(R.id.title);
		searchEdit = (EditText) findViewById(R.id.tv_auto);
		listView = (ListView) findViewById(R.id.list);
		headerLayout = (RelativeLayout) findViewById(R.id.layout_header);
		selectedText = (TextView) findViewById(R.id.item_tv);

		adapter = new SearchArrayAdapter<String>(this,
				R.layout.auto_adapter_list_item, items, 10);

		searchEdit.addTextChangedListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		headerLayout.setOnClickListener(this);

		if (mode == MODE_HOSPITAL) {
			searchEdit.setHint(R.string.toast_input_hospital_error);
		} else {
			searchEdit.setHint(R.string.toast_input_department_error);
		}

		titleView.setText(title);

		findViewById(R.id.btn_clear).setOnClickListener(this);

		findViewById(R.id.backBtn).setOnClickListener(this);
	}

	public void loadData() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mode == MODE_HOSPITAL) {

					// This local list hides the hospitals field.
					List<Hospital> hospitals = new ArrayList<Hospital>();
					String filter = getIntent().getStringExtra("filter");

					// fall back to the default city when none is selected
					long cityid = 445100L;
					if (AppSession.getInstance().area != null) {
						cityid = AppSession.getInstance().area.uid;
					}

					// The city id is written into the where text. The two branches below run the
					// same query except for the added ismedicalcard condition.
					String whereClause = "cityid='" + cityid + "'";
					if ("filter".equals(filter)) {
						whereClause += " AND ismedicalcard='1'";
						hospitals = HospitalDao.queryHospitals(AutoPickActivity.this,
								whereClause, null, false);
					} else {
						hospitals = HospitalDao.queryHospitals(AutoPickActivity.this,
								whereClause, null, false);
					}

					for (Hospital hospital : hospitals) {

						Logger.debug(TAG, hospital.toString());
						names.add(hospital.name);
					}
				} else {
					List<Department> departments = DepartmentDao
							.queryDepartments(AutoPickActivity.this);
					for (Department department : departments) {

						names.add(department.name);
					}
				}

				groups = WordSplitter.buildWordSets(names);

				// A zero delay queues the update on the main thread, after any work already
				// waiting there.
				updateHandler.sendEmptyMessageDelayed(MSG_UPDATE, 0);
			}
		}).start();
	}

	/**
	 * Returns the name and the hospital code as extras and closes the screen.
	 */
	private void returnResult(CharSequence text, String hospitalCode) {
		Intent intent = new Intent();
		intent.putExtra("result", text);
		intent.putExtra("hospitalcode", hospitalCode);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_clear) {
			searchEdit.setText("");
		} else if (v.getId() == R.id.backBtn) {
			finish();
		} else if (v.getId() == R.id.layout_header) {
			String selected = selectedText.getText().toString();
			if (selected.length() >= 2 && selected.length() <= 20) {
				// A typed name returns with an empty code, since no hospital row was looked up for
				// it.
				returnResult(selectedText.getText().toString(), "");
			} else {
				if (mode == MODE_HOSPITAL) {
					ToastHelper.showTextRes(this,
							R.string.toast_hospital_name_error,
							Toast.LENGTH_SHORT);
				} else if (mode == MODE_DEPARTMENT) {
					ToastHelper.showTextRes(this,
							R.string.toast_department_name_error,
							Toast.LENGTH_SHORT);
				}

			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String selected = (String) parent.getAdapter().getItem(position);

		String isFirst = getIntent().getStringExtra("isfirst");

		// When present, "isfirst" must be numeric text because it is parsed. Only the value 1
		// triggers the lookup; for example, "0" returns the current hospitalCode unchanged.
		if (!StringUtils.isEmpty(isFirst) && Integer.parseInt(isFirst) == 1) {

			long cityid = 445100;
			if (null != AppSession.getInstance().area) {
				cityid = AppSession.getInstance().area.uid;
			}
			String whereClause = "cityid='" + cityid + "'";
			// Queried again here and always limited to ismedicalcard '1', whatever the filter
			// extra was, so a name loaded without that filter may find no code.
			hospitals = HospitalDao.queryHospitals(this, whereClause
					+ "AND ismedicalcard='1'", null,
					false);

			// The code is taken from the first hospital that has exactly the tapped name.
			// Otherwise hospitalCode keeps its current value.
			if (hospitals != null) {
				for (Hospital hospital : hospitals) {
					if (selected.equals(hospital.name)) {
						hospitalCode = hospital.code;
						break;
					}
				}
			}
		}
		returnResult(selected, hospitalCode);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Saves text and cursor before a user edit; skipped during a restore so the saved state
		// stays the last valid one.
		if (!ignoreChange) {
			cursorPos = searchEdit.getSelectionEnd();
			lastText = s.toString();
		}
		Logger.debug(TAG, "beforeTextChanged :  s : " + s + " start : " + start
				+ " before : " + " count : " + count + " cur pos : "
				+ cursorPos);
	}

	@Override
	public void onTextChanged(final CharSequence s, int start, int before,
			int count) {
		Logger.debug(TAG, "onTextChanged :  s : " + s + " start : " + start
				+ " before : " + before + " count : " + count);
		if (!ignoreChange) {
			// restore the previous text when disallowed characters are typed
			if (count >= 1) {
				if (!pattern.matcher(s.toString()).matches()) {
					ignoreChange = true;
					// setText calls this watcher again at once; with ignoreChange set, that nested
					// call only clears the flag.
					searchEdit.setText(lastText);
					searchEdit.setSelection(cursorPos);
					searchEdit.invalidate();
				}
			}

			// Read again from the view, so after a restore the filter and header see the restored
			// text.
			final CharSequence text = searchEdit.getText();

			selectedText.setText(text);

			adapter.getFilter().filter(text);
			// Waits 150 ms for the filter to publish, then shows the header with the typed text
			// when nothing matched and the text is non-empty, and shows the list otherwise.
			updateHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					if (adapter.getFilteredCount() == 0 && !TextUtils.isEmpty(text)) {
						listView.setVisibility(View.GONE);
						headerLayout.setVisibility(View.VISIBLE);
					} else {
						listView.setVisibility(View.VISIBLE);
						headerLayout.setVisibility(View.GONE);
					}
				}
			}, 150);

		} else {
			ignoreChange = false;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

		Logger.debug(TAG, "afterTextChanged :  s length : " + s.length()
				+ "  to string ");

		CharSequence text = this.searchEdit.getText();
		// The clear button is visible only while there is text to clear.
		if (TextUtils.isEmpty(text)) {
			findViewById(R.id.btn_clear).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
		}
	}
}
