/*
 * Runs a form for requesting medical records for a family member. A family pager drives the
 * selected family, a picker sets the hospital, and the phone, verification code, and card or
 * scanned code are entered below. When the view is created, it requests config, and the reply
 * replaces the local hospital, department, family and medical card tables. Every network reply
 * comes back through onFailure or onResponse and is routed by comparing its URL against the four
 * URL constants. pendingRequests keeps one call per URL, so a repeated request cancels the earlier
 * one. UI changes from callbacks are posted to handler3.
 */
package com.dalrolor.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.constants.AppFlags;
import com.dalrolor.common.tools.DensityUtil;
import com.dalrolor.common.helper.EventDispatcher;
import com.dalrolor.common.log.LogUtil;
import com.dalrolor.common.utils.CountDownHelper;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.PatternUtil;
import com.dalrolor.dao.DepartmentDao;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.HospitalDao;
import com.dalrolor.dao.MedicalCardDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.Hospital;
import com.dalrolor.entities.MedicalCard;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.listener.FamilyListener;
import com.dalrolor.listener.FamilyMemberListener;
import com.dalrolor.listener.OnFamilyChangeListener;
import com.dalrolor.net.ApiFactory;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.MessageUtils;
import com.dalrolor.net.RegistrationApi;
import com.dalrolor.ui.activity.records.ObtainRecordResultActivity;
import com.dalrolor.ui.adapter.HospitalAdapter2;
import com.dalrolor.ui.adapter.IncreaseFragmentAdapter;
import com.dalrolor.ui.adapter.SimpleCardAdapter;
import com.dalrolor.ui.base.BaseFragment;
import com.dalrolor.ui.view.FamilyEditDialog;
import com.dalrolor.ui.view.IncreaseFragment;
import com.google.zxing.CaptureActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides being the form screen, the fragment is the HTTP callback for its own requests and a
 * listener on EventDispatcher for family changes. It is also the item-click listener for the
 * family thumbnails inside the pager.
 */
public class ObtainRecordsFragment extends BaseFragment implements TextWatcher,
		View.OnClickListener, FamilyListener, OnFamilyChangeListener, FamilyMemberListener, HttpHelper.HttpCallback, IncreaseFragment.ItemClickListener {

	private final static String TAG = "ObtainRecordsFragment";
	/**
	 * Request code passed to startActivityForResult for the scanner; onActivityResult accepts only
	 * results tagged with it.
	 */
	private final static int REQUEST_SCAN = 100;
	private final static int PAGER_COUNT = 5;
	private final static String CONFIG_URL = ApiUrls.getAllConfigInfo;
	private final static String ADD_FAMILY_URL = ApiUrls.insertRelativeInfo;
	private final static String VERIFY_CODE_URL = ApiUrls.getRelativeMobileCode;
	private final static String GET_RECORD_URL = ApiUrls.submitMedicalRecord;

	private ViewPager pager;
	private Button scanButton;
	private EditText inputCodeEdit;
	private Button verifyButton;
	private Button confirmButton;

	private EditText hospitalEdit;
	private EditText phoneEdit;
	private EditText verificationEdit;
	private EditText cardEdit;
	private LinearLayout layoutVerification;
	private LinearLayout layoutAttendance;
	private LinearLayout layoutScan;
	private ImageView imgHospitalDown;
	private ImageView imgMedicalDown;
	private CountDownHelper countDownHelper;

	/**
	 * Kept index-aligned with familyLabels by loadFamilies, so both lists describe the same
	 * entries in the same order. An add-family dialog temporarily appends an unsaved entry to the
	 * end, and the add-family reply always removes the last entry again.
	 */
	private List<Family> families = new ArrayList<Family>();
	private List<Hospital> hospitals = new ArrayList<Hospital>();
	private FamilyEditDialog familyDialog;
	private IncreaseFragmentAdapter pagerAdapter = null;
	/**
	 * Per-family strings built by JsonParseUtil.toFamilyString; these are the data handed to the
	 * pager adapter.
	 */
	private List<String> familyLabels = new ArrayList<String>();
	/**
	 * Set by a thumbnail tap. Both submitRecordRequest and openResultActivity read it, so confirm
	 * needs a tapped family first, which hasSelectedFamily tracks.
	 */
	private Family selectedFamily;
	private Hospital selectedHospital;

	/**
	 * Each request method puts the call it gets back from this service into pendingRequests under
	 * its URL.
	 */
	private RegistrationApi medicalService = new ApiFactory<RegistrationApi>().create(ApiFactory.ApiType.MEDICAL);
	/**
	 * Keyed by request URL, so each URL has at most one tracked call; onDestroy cancels every call
	 * still held here.
	 */
	private Map<String, okhttp3.Call> pendingRequests = new HashMap<String, okhttp3.Call>();

	/**
	 * Becomes true on the first tap of a real family thumbnail and is never reset. It gates both
	 * the confirm button and the submit check.
	 */
	private boolean hasSelectedFamily = false;
	/**
	 * Every delayed or posted UI update in this class goes through this one handler.
	 */
	private Handler handler3 = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerEventListener();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.fragment_obtain, null);
		LogUtil.log(TAG, " onCreateView : " + familyLabels.size());
		initViews(view);

		// The order matters here. Families must be loaded before initPager hands familyLabels to
		// the adapter, and the adapter must exist before showFamily filters it.
		loadFamilies();
		initPager();
		// Starts filtered to the first family, which is the self-registered one when one exists.
		// With no families, no filter is applied.
		showFamily(families.size() > 0 ? families.get(0) : null);
		registerFamilyListener();
		registerFamilyUpdateListener();
		registerApiListener();

		// The config reply (see saveConfig) refreshes the local tables, which the next reload or
		// picker will read.
		requestConfig();
		return view;
	}

	private void initViews(View view) {
		pager = (ViewPager) view.findViewById(R.id.pager_family);
		scanButton = (Button) view.findViewById(R.id.img_scan_code);
		inputCodeEdit = (EditText) view.findViewById(R.id.edit_input_code);
		verifyButton = (Button) view.findViewById(R.id.erification);
		confirmButton = (Button) view.findViewById(R.id.confirm);

		hospitalEdit = (EditText) view.findViewById(R.id.edit_hospital);
		phoneEdit = (EditText) view.findViewById(R.id.edit_reserved_phone);
		verificationEdit = (EditText) view.findViewById(R.id.edit_erification_code);
		cardEdit = (EditText) view.findViewById(R.id.edit_attendance_card);
		layoutVerification = (LinearLayout) view.findViewById(R.id.layout_erification);
		layoutAttendance = (LinearLayout) view.findViewById(R.id.layout_attendance);
		layoutScan = (LinearLayout) view.findViewById(R.id.layout_scan);
		imgHospitalDown = (ImageView) view.findViewById(R.id.img_hospital_down);
		imgMedicalDown = (ImageView) view.findViewById(R.id.img_medical_down);


		scanButton.setOnClickListener(this);
		verifyButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		imgHospitalDown.setOnClickListener(this);
		imgMedicalDown.setOnClickListener(this);
		hospitalEdit.setOnClickListener(this);

		inputCodeEdit.addTextChangedListener(this);
		hospitalEdit.addTextChangedListener(this);
		phoneEdit.addTextChangedListener(this);
		verificationEdit.addTextChangedListener(this);
		cardEdit.addTextChangedListener(this);
		// Prefills the phone with the logged-in user's mobile. Because the text watchers are
		// attached above, this also runs afterTextChanged once.
		phoneEdit.setText(this.currentUser().mobile);
	}

	/**
	 * Posted rather than run inline, so the reset happens after the caller returns. clearPhone
	 * false keeps a phone the caller sets right afterwards. The reset also returns the form to
	 * scan mode, with the card row hidden and the scan row shown.
	 */
	private void clearFormDelayed(final boolean clearPhone) {
		handler3.post(new Runnable() {
			@Override
			public void run() {
				if (clearPhone) {
					phoneEdit.setText("");
				}
				cancelCountdown();
				hospitalEdit.setText("");
				verificationEdit.setText("");
				cardEdit.setText("");
				inputCodeEdit.setText("");

				verifyButton.setEnabled(true);
				verifyButton.setText(R.string.erification_code_obtain);
				layoutAttendance.setVisibility(View.GONE);
				layoutScan.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Cancels only; the map entries are left in place.
	 */
	private void cancelPendingRequests() {
		for (okhttp3.Call call : pendingRequests.values()) {
			if (!call.isCanceled()) {
				call.cancel();
			}
		}
	}

	private void cancelCountdown() {
		if (countDownHelper != null) {
			countDownHelper.cancel();
		}
	}

	/**
	 * Undoes the countdown started from the verify button, so the user can request a new code
	 * after a failed request.
	 */
	private void resetVerifyButton() {
		handler3.post(new Runnable() {
			@Override
			public void run() {
				cancelCountdown();
				verifyButton.setText(R.string.erification_code_obtain);
				verifyButton.setEnabled(true);
			}
		});
	}

	/**
	 * When the dialog reports a new family, the entry is appended to families and loading is
	 * shown. The add-family reply or failure later removes it by position, as the last element.
	 */
	private FamilyEditDialog createFamilyDialog() {
		AppFlags.logLevel = 2;
		return new FamilyEditDialog(getActivity(), R.style.activity_dialog, this, new FamilyEditDialog.OnFamilySavedListener() {
					@Override
					public void onFamilySaved(boolean isAdding, Family family) {
						if (isAdding) {
							showLoading();
							families.add(family);
						}
					}
				});
	}

	/**
	 * reset() runs before dismiss(), so the next time the dialog opens it starts empty.
	 */
	private void dismissFamilyDialog() {
		handler3.post(new Runnable() {
			@Override
			public void run() {
				if (familyDialog != null) {
					familyDialog.reset();
					familyDialog.dismiss();
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		unregisterFamilyListener();
		unregisterFamilyUpdateListener();
		unregisterEventListener();
		unregisterApiListener();
		super.onDestroyView();
	}

	/**
	 * The adapter and pager were created in onCreateView, so this cleanup assumes the view was
	 * built. Pending calls are cancelled here, so no callback touches the form after destruction.
	 */
	@Override
	public void onDestroy() {
		cancelPendingRequests();
		cancelCountdown();
		pagerAdapter.clearFragments();
		pagerAdapter.unregister();
		pager.removeOnPageChangeListener(pagerAdapter);
		super.onDestroy();
	}

	/** IncreaseFragment item 点击事件 */
	@Override
	public void onThumbnailClick(View v, View bgView, String family) {
		LogUtil.log(TAG, "onItemClick");
		// "-1" is the add entry. It opens the family dialog and leaves the current selection and
		// hasSelectedFamily untouched.
		if (family.equals("-1")) {
			familyDialog = this.createFamilyDialog();
			familyDialog.show();
			return;
		} else {
			hasSelectedFamily = true;
			pagerAdapter.clearFilter();
			bgView.setVisibility(View.VISIBLE);
		}

		// A value not starting with "http" is taken as a numeric family id and parsed with
		// Integer.parseInt. Anything else is matched against headshotUrl. For example, "12" looks
		// up id 12, and "http..." looks up by picture URL.
		selectedFamily = this.findFamily(!family.startsWith("http"), family);
		pagerAdapter.setKeyword(JsonParseUtil.toFamilyString(selectedFamily, null));
		// isRegBySelf 1 entries get the logged-in user's phone and no SMS code row. The posted
		// clear runs after this method with clearPhone false, so the phone set on the next line
		// survives.
		if (selectedFamily.isRegBySelf == 1) {
			clearFormDelayed(false);
			phoneEdit.setText(currentUser().mobile);
			layoutVerification.setVisibility(View.GONE);
		} else {
			clearFormDelayed(true);
			layoutVerification.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActionClick(View v, String familyName) {
		LogUtil.log(TAG, " onItemProgressClick : " + familyName);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.log(TAG, "requestCode : " + requestCode + " resultCode : " + resultCode);
		// Only a successful scan fills the code field; a cancelled scan or a null intent leaves it
		// as it was.
		if (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				inputCodeEdit.setText(data.getStringExtra("result"));
			}
		}
	}

	/**
	 * Routes each click by comparing the view to the stored fields. The scan button and verify
	 * button return early; the dropdowns open picker dialogs.
	 */
	@Override
	public void onClick(View view) {
		boolean hospitalValidation;
		boolean phoneNumberValidation;
		boolean veificationValidation = true;
		boolean attendanceCardValidation;
		if (view == scanButton) {
			startScan();
			return;
		} else if (view == verifyButton) {
			String phoneNumber = TextUtils.isEmpty(phoneEdit.getText()) ? "" : phoneEdit.getText().toString();
			// The phone must be 11 digits: a 1, then a digit from 3 to 9, then nine more. For
			// example, 13812345678 passes and 12812345678 fails. Only a passing number starts the
			// countdown and sends the code request.
			if (PatternUtil.matches(phoneNumber, "^1[3-9]\\d{9}$")) {
				countDownHelper = CountDownHelper.start(verifyButton);
				requestVerificationCode();
				return;
			} else {
				com.dalrolor.ui.view.ToastHelper.showTextRes(getActivity(), R.string.toast_phone_num_input_right, Toast.LENGTH_SHORT);
				return;
			}
		} else if (view == confirmButton) {
			hospitalValidation = !TextUtils.isEmpty(hospitalEdit.getText().toString());
			phoneNumberValidation = !TextUtils.isEmpty(phoneEdit.getText().toString());
			// The code is required only while its row is visible; otherwise veificationValidation
			// keeps its default of true.
			if (layoutVerification.getVisibility() == View.VISIBLE) {
				veificationValidation = !TextUtils.isEmpty(verificationEdit.getText().toString());
			}

			// Checks whichever identifier source is active: the typed card when the card row
			// shows, otherwise the scanned or typed code.
			if (layoutAttendance.getVisibility() == View.VISIBLE) {
				attendanceCardValidation = !TextUtils.isEmpty(cardEdit.getText().toString());

			} else {
				attendanceCardValidation = !TextUtils.isEmpty(inputCodeEdit.getText().toString());
			}

			String str = phoneEdit.getText().toString();
			// The phone format is checked before the other fields, so a bad phone shows its own
			// message even when other fields are empty too.
			if (!PatternUtil.matches(str, "^1[3-9]\\d{9}$")) {
				com.dalrolor.ui.view.ToastHelper.showTextRes(getActivity(), R.string.toast_phone_num_input_right, Toast.LENGTH_SHORT);
				return;
			}

			if (attendanceCardValidation) {
				int attendanceStringLen = cardEdit.getText().toString().length();
				int scanStringLen = inputCodeEdit.getText().toString().length();
				// Accepts lengths 6 to 19 inclusive. A 5-character card is rejected, 6 passes, 19
				// passes and 20 is rejected; the scan code below uses the same bounds.
				if (layoutAttendance.getVisibility() == View.VISIBLE && (attendanceStringLen <= 5 || attendanceStringLen >= 20)) {
					com.dalrolor.ui.view.ToastHelper.showTextRes(getActivity(), R.string.toast_attendance_card_edt_error, Toast.LENGTH_SHORT);
					return;
				}
				if (layoutScan.getVisibility() == View.VISIBLE && (scanStringLen <= 5 || scanStringLen >= 20)) {
					com.dalrolor.ui.view.ToastHelper.showTextRes(getActivity(), R.string.toast_scan_code_edt_error, Toast.LENGTH_SHORT);
					return;
				}
			}
			// All five conditions must hold. Any other failure falls through to the generic
			// input-error message.
			if (hasSelectedFamily && hospitalValidation && phoneNumberValidation && veificationValidation && attendanceCardValidation) {
				submitRecordRequest();
				// The result screen opens as soon as the request is sent, without waiting for the
				// reply. The reply reaches it later through notifyRecordResult.
				openResultActivity();
			} else {
				com.dalrolor.ui.view.ToastHelper.showTextRes(getActivity(), R.string.toast_input_correct_info, Toast.LENGTH_SHORT);
				return;
			}
		} else if (view == imgHospitalDown || view == hospitalEdit) {
			// Hospitals come from the local table only the first time the list is empty; later,
			// the list is reused or replaced by saveConfig.
			if (hospitals.isEmpty()) {
				hospitals = loadHospitals();
			}
			createPickerDialog(getActivity(), hospitals, null, true).show();
		} else if (view == imgMedicalDown) {
			List<MedicalCard> medicalCardList = new ArrayList<MedicalCard>();
			if (selectedFamily != null) {
				// Lists cards stored for the selected family at the selected hospital, newest id
				// first. With no family selected, the picker opens with an empty list.
				String selection = "subjection=" + selectedFamily.id + " AND hospitalCode='" + selectedHospital.code + "'";
				medicalCardList = MedicalCardDao.queryList(getActivity(), selection, "id", false);
			}
			createPickerDialog(getActivity(), null, medicalCardList, false)
					.show();
		}
	}

	/**
	 * Unhooks the previous adapter before replacing it, so an old adapter does not keep receiving
	 * page changes or events.
	 */
	private void initPager() {
		if (pagerAdapter != null) {
			pagerAdapter.unregister();
			pager.removeOnPageChangeListener(pagerAdapter);
		}
		pagerAdapter = new IncreaseFragmentAdapter(getActivity()
				.getSupportFragmentManager(), PAGER_COUNT,
				IncreaseFragment.IncreaseType.INCREASE_OBTAIN, true, true,
				this, -2);
		// register() is paired with unregister() in initPager and onDestroy.
		pagerAdapter.register();;
		pagerAdapter.setDatas(familyLabels);
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(pagerAdapter);
	}

	/**
	 * isRegBySelf 1 entries go to the front of both lists, keeping labels and families
	 * index-aligned. If several exist, later ones end up ahead of earlier ones. With no current
	 * user, both lists stay as they were.
	 */
	private void loadFamilies() {
		UserInfo userInfo = currentUser();
		if (userInfo != null) {
			String selection = "userID="+ userInfo.getUserId();

			List<Family> families = FamilyDao.queryList(getActivity(), selection, "createtime", true);
			List<Family> tempFamilies = new ArrayList<Family>();
			List<String> tempFamilyStrings = new ArrayList<String>();
			for (Family family : families) {
				LogUtil.log(TAG, family.toString());
				String pagerString = JsonParseUtil.toFamilyString(family, null);
				LogUtil.log(TAG, " splitString :  " + pagerString);

				if (family.isRegBySelf == 1) {
					tempFamilyStrings.add(0, pagerString);
					tempFamilies.add(0, family);
				} else {
					tempFamilyStrings.add(pagerString);
					tempFamilies.add(family);
				}
			}
			familyLabels.clear();
			this.families.clear();
			familyLabels.addAll(tempFamilyStrings);
			this.families.addAll(tempFamilies);

			LogUtil.log(TAG, " initFamiliesData size : " + familyLabels.size());
		}
	}

	/**
	 * A null family leaves the adapter unfiltered.
	 */
	private void showFamily(Family family) {
		// 切换
		if (family != null) {
			String keyword = JsonParseUtil.toFamilyString(family, null);
			pagerAdapter.filter(keyword);
		}
	}

	/**
	 * Reads every hospital row stored by saveConfig.
	 */
	private List<Hospital> loadHospitals() {
		return HospitalDao.queryAll(getActivity());
	}

	@Override
	public void onFailure(okhttp3.Call call, IOException e) {
		hideLoading();
		// On a network failure only the verification request restores its button. An add-family
		// request drops its provisional family; other URLs just hide the loading state.
		if (call.request().url().toString().equals(VERIFY_CODE_URL)) {
			resetVerifyButton();
		} else if (call.request().url().toString().equals(ADD_FAMILY_URL)) {
			families.remove(families.size() - 1);
		}
	}

	@Override
	public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
		LogUtil.log("ObtainRecordsFragment", " onResponse : " + response.toString());
		hideLoading();
		// The body is read once into a string; every branch below uses that copy.
		final String body = response.body().string();
		final String url = response.request().url().toString();
		// An HTTP error status and a status field in the body that is not OK both take the failure
		// path.
		if (!response.isSuccessful() || !isSuccessResponse(body)) {
			JSONObject jsonObjectResult = parseJson(body);
			String message = "";
			if (jsonObjectResult != null) {
				message = jsonObjectResult.optString("msg");
			}
			// Per-URL handling runs only when handleResponse does not consume the body itself.
			if (!handleResponse(body)) {
				if (url.equals(CONFIG_URL)) {
					if (TextUtils.isEmpty(message)) {
						LogUtil.log("ObtainRecordsFragment", " get the configuration error. ");
					} else {
						LogUtil.log("ObtainRecordsFragment", message);
					}
				} else if (url.equals(ADD_FAMILY_URL)) {
					// Drops the provisional family appended by the dialog listener before showing
					// the error.
					families.remove(families.size() - 1);
					MessageUtils.showError(body, R.string.toast_add_family_failure);
				} else if (url.equals(VERIFY_CODE_URL)) {
					resetVerifyButton();
					if (TextUtils.isEmpty(message)) {
						com.dalrolor.ui.view.ToastHelper.showTextRes(getActivity(), R.string.toast_get_verication_code_error, Toast.LENGTH_SHORT);
					} else {
						showToast(getActivity(), message, true);
					}
				} else if (url.equals(GET_RECORD_URL)) {
					showToast(getActivity(), message, true);
					// After the 800 ms delay, the result screen gets status 3 and the URL in place
					// of a body.
					handler3.postDelayed(new Runnable() {
						@Override
						public void run() {
							EventDispatcher.getInstance().notifyRecordResult(3, url);
						}
					}, 800);
				}
			}
			return;
		}

		if (url.equals(CONFIG_URL)) {
			saveConfig(body);
			EventDispatcher.getInstance().notifyConfigLoaded();
		} else if (url.equals(ADD_FAMILY_URL)) {
			// The server's copy of the new member replaces the provisional entry. It goes to the
			// database and is broadcast, and the lists are rebuilt only through the resulting
			// change events.
			JSONObject json = JsonParseUtil.parseObject(body);
			Family family = JsonParseUtil.parseFamilyMember(json.optJSONObject("data"));
			families.remove(families.size() - 1);

			FamilyDao.insert(getActivity(), family);
			EventDispatcher.getInstance().notifyFamilyAdded(true, family);

			dismissFamilyDialog();
		} else if (url.equals(VERIFY_CODE_URL)) {
			parseJson(body);
		} else if (url.equals(GET_RECORD_URL)) {
			JSONObject json = parseJson(body);
			// The data field is read as an int count, and optInt returns 0 when it is absent.
			// After 800 ms, that count and the raw body are sent on to the result screen.
			final int currentCount =json.optInt("data");
			LogUtil.log(TAG, " exsit history : " + currentCount);
			handler3.postDelayed(new Runnable() {
				@Override
				public void run() {
					EventDispatcher.getInstance().notifyRecordResult(currentCount, body);
				}
			}, 800);
			// After a successful submit, the whole form is cleared, phone included, for the next
			// request.
			clearFormDelayed(true);
		}
	}

	/** 家庭成员回调事件 */
	@Override
	public void onFamilyChanged(Family family) {
		// A null change is ignored here, unlike onFamilyRemoved, which always reloads.
		if (family != null) {
			reloadFamilies(family);
		}
	}

	/** 家庭成员更新回调事件 */
	@Override
	public void onFamilyRemoved(Family family) {
		reloadFamilies(family);
	}

	/**
	 * Rebuilds everything on handler3: it clears the pager views, resets the old adapter, reloads
	 * both lists from the database, builds a new adapter and then filters to the given family.
	 */
	private void reloadFamilies(final Family family) {
		handler3.post(new Runnable() {
			@Override
			public void run() {
				pager.removeAllViewsInLayout();
				pagerAdapter.reset();
				loadFamilies();
				initPager();
				showFamily(family);
			}
		});
	}

	/**
	 * Any earlier config call is removed and cancelled before the new one is stored, so only the
	 * latest reply is awaited.
	 */
	private void requestConfig() {
		if (pendingRequests.containsKey(CONFIG_URL)) {
			okhttp3.Call call = pendingRequests.remove(CONFIG_URL);
			if (!call.isCanceled()) {
				call.cancel();
			}
		}

		okhttp3.Call call = medicalService.getConfig(getActivity(), CONFIG_URL, this);
		pendingRequests.put(CONFIG_URL, call);
	}

	/**
	 * 请求获取验证码
	 * 
	 */
	private void requestVerificationCode() {
		LogUtil.log("ObtainRecordsFragment", "postGetVerification !");
		// Same cancel-then-replace pattern as requestConfig, under the verification URL. The code
		// is requested for the typed phone and the current hospital name text.
		if (pendingRequests.containsKey(VERIFY_CODE_URL)) {
			okhttp3.Call call = pendingRequests.remove(VERIFY_CODE_URL);
			if (!call.isCanceled()) {
				call.cancel();
			}
		}
		try {
			String number = phoneEdit.getText().toString();
			String hospitalName;
			hospitalName = hospitalEdit.getText().toString();

			okhttp3.Call call = medicalService.getVerificationCode(getActivity(), this, number, hospitalName);
			pendingRequests.put(VERIFY_CODE_URL, call);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 提交获取病历请求
	 * 
	 */
	private void submitRecordRequest() {
		LogUtil.log("ObtainRecordsFragment", "post get record !");
		if (pendingRequests.containsKey(GET_RECORD_URL)) {
			okhttp3.Call call = pendingRequests.remove(GET_RECORD_URL);
			if (!call.isCanceled()) {
				call.cancel();
			}
		}
		try {
			String reservePhoneNumber = phoneEdit.getText().toString();
			// With no hospital picked, the code "0000" is sent and the scan field supplies the
			// identifier. With a hospital picked, its ismedicalcard flag chooses between the card
			// field (1) and the scan field (any other number).
			String selectedHospitalCode = selectedHospital == null ? "0000" : selectedHospital.code;
			String hospitalName = hospitalEdit.getText().toString();
			String scanStringOrCardString;
			String verificationCode = "";
			if (selectedHospital == null) {
				scanStringOrCardString = inputCodeEdit.getText().toString();
			} else {
				if (Integer.parseInt(selectedHospital.ismedicalcard) == 1) {
					scanStringOrCardString = cardEdit.getText().toString();
				} else {
					scanStringOrCardString = inputCodeEdit.getText().toString();
				}
			}
			// The user's own entry (relationFlag "0") sends the fixed code "0000" instead of the typed one.
			if (selectedFamily.relationFlag.equals("0")) {
				verificationCode = "0000";
			} else {
				verificationCode = verificationEdit.getText().toString();
			}
			 okhttp3.Call call = medicalService.getMedicalRecord(getActivity(), this,
			 reservePhoneNumber, hospitalName, selectedHospitalCode, selectedFamily,
			 scanStringOrCardString, verificationCode);
			 pendingRequests.put(GET_RECORD_URL, call);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 启动扫码界面
	 * 
	 */
	private void startScan() {
		Intent it = new Intent();
		it.setClass(getActivity(), CaptureActivity.class);
		startActivityForResult(it, REQUEST_SCAN);
	}

	/**
	 * Passes the selected family's id under the extra key "familyId".
	 */
	private void openResultActivity() {
		Intent it = new Intent();
		it.setClass(getActivity(), ObtainRecordResultActivity.class);
		it.putExtra("familyId", selectedFamily.id);
		LogUtil.log(TAG, " start2ObtainRecordResultActivity : " + selectedFamily.id);
		startActivity(it);
	}

	/**
	 * Shows or hides the verification and card rows together.
	 */
	private void setFormVisibility(boolean isVerificationEmpty) {
		if (isVerificationEmpty) {
			layoutVerification.setVisibility(View.VISIBLE);
			layoutAttendance.setVisibility(View.VISIBLE);

		} else {
			layoutVerification.setVisibility(View.GONE);
			layoutAttendance.setVisibility(View.GONE);
		}
	}

	/**
	 * Parsing is left to JsonParseUtil.isStatusOk, and its IOException passes on to onResponse.
	 */
	private boolean isSuccessResponse(String body) throws IOException {
		return JsonParseUtil.isStatusOk(body);
	}

	private JSONObject parseJson(String body) {
		return JsonParseUtil.parseObject(body);
	}

	/**
	 * Parses the hospital, department and relative arrays from the config data. For each relative,
	 * it first deletes that family's stored medical cards, then inserts the cards parsed from the
	 * reply. After that, it clears the hospital and department tables, deletes the current user's
	 * families and inserts the new lists.
	 */
	private void saveConfig(String body) {
		List<Hospital> hospitals = new ArrayList<Hospital>();
		List departments = new ArrayList();
		List<Family> families = new ArrayList<Family>();
		JSONObject json = parseJson(body);
		JSONObject data = json.optJSONObject("data");

		JSONArray arr = data.optJSONArray("hospitalconfiglist");
		for (int i = 0; i < arr.length(); i++) {
			hospitals.add(JsonParseUtil.parseHospital(arr.optJSONObject(i)));
		}

		arr = data.optJSONArray("departmentlist");
		for (int i = 0; i < arr.length(); i++) {
			departments.add(JsonParseUtil.parseDepartment(arr.optJSONObject(i)));
		}

		/*
		 * 存案卡
		 */
		arr = data.optJSONArray("relativelist");
		for (int i = 0; i < arr.length(); i++) {
			Family family = JsonParseUtil.parseFamilyMember(arr.optJSONObject(i));
			families.add(family);

			// Deleting before inserting means a family's stored cards match the latest config
			// exactly, rather than piling up.
			List<MedicalCard> oldCards = MedicalCardDao.queryList(getActivity(), "subjection="+ family.id,null,false);
			MedicalCardDao.deleteAll(getActivity(),oldCards);

			List<MedicalCard> medicalCard = JsonParseUtil.parseMedicalCards(family.medicalCardList, family.id);
			MedicalCardDao.insertAll(getActivity(), medicalCard);
		}

		LogUtil.log("ObtainRecordsFragment", " hospitalName size : "+ hospitals.size() + " departments : " + departments.size()+ " families size : " + families.size());
		HospitalDao.clear(getActivity());
		DepartmentDao.clear(getActivity());
		UserInfo userInfo = this.currentUser();
		List<Family> existsFamily = FamilyDao.queryList(getActivity(),"userID="+ userInfo.getUserId(),null,false);
		FamilyDao.deleteAll(getActivity(), existsFamily);
		HospitalDao.insertAll(getActivity(), hospitals);
		DepartmentDao.insertAll(getActivity(), departments);
		FamilyDao.insertAll(getActivity(), families);
		// The in-memory lists are replaced with the parsed order. Unlike loadFamilies,
		// self-registered entries are not moved first, and familyLabels is left as it was.
		this.families = families;
		this.hospitals = hospitals;
	}

	/**
	 * Scans the whole list without stopping. When several entries match, the last one wins, and
	 * with no match the result is null.
	 */
	private Family findFamily(final boolean isId, final String headshotUrl) {
		Family interactFamily;
		LogUtil.log(TAG, " interactFamilies is id " + " headshotUrl : " + headshotUrl);
		interactFamily = null;
		for (Family interactFam : families) {
			if (isId) {
				if (interactFam.id == Integer.parseInt(headshotUrl)) {
					interactFamily = interactFam;
				}
			} else {
				if (interactFam.headshotUrl.equals(headshotUrl)) {
					interactFamily = interactFam;
				}
			}
		}
		return interactFamily;
	}

	/**
	 * The logged-in user is the row with state=0.
	 */
	private UserInfo currentUser() {
		return UserDao.query(getActivity(), "state=0", null, false);
	}

	private void registerEventListener() {
		EventDispatcher.getInstance().registerFamilyListener((FamilyListener) this);
	}

	private void unregisterEventListener() {
		EventDispatcher.getInstance().unregisterFamilyListener((FamilyListener) this);
	}

	/**
	 * Builds one list dialog for either hospitals or medical cards, chosen by isHospital; only the
	 * list matching that flag is read.
	 */
	public Dialog createPickerDialog(Context context,
			final List<Hospital> hospitals, final List<MedicalCard> medicalCardList,
			final boolean isHospital) {
		final Dialog dialog = new Dialog(context, R.style.dialog);
		// The dialog takes 75% of the screen width and 60% of the height. On a 1080 by 1920
		// screen, that gives a 810 by 1152 content view.
		int width = Math.round(DensityUtil.getScreenWidth(context) * 0.75f);

		LayoutInflater flater = LayoutInflater.from(getActivity());
		View v = flater.inflate(R.layout.customspinner, null);
		ListView lv = (ListView) v.findViewById(R.id.formcustomspinner_list);
		Adapter adapter;
		if (isHospital) {
			adapter = new HospitalAdapter2(context,
					R.layout.record_friend_list_item, hospitals);
		} else {
			adapter = new SimpleCardAdapter(context,
					R.layout.record_friend_list_item, medicalCardList);
		}

		lv.setAdapter((ListAdapter) adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int index, long l) {
				if (isHospital) {
					Hospital hospital = hospitals.get(index);
					selectedHospital = hospital;
					hospitalEdit.setText(hospital.name);

					// A hospital with ismedicalcard 1 asks for a card number. Any other number
					// switches the form to the scan row.
					if (Integer.parseInt(hospital.ismedicalcard) == 1) {
						layoutAttendance.setVisibility(View.VISIBLE);
						layoutScan.setVisibility(View.GONE);
					} else {
						layoutAttendance.setVisibility(View.GONE);
						layoutScan.setVisibility(View.VISIBLE);
					}
				} else {
					MedicalCard medicalCard = medicalCardList.get(index);
					cardEdit.setText(medicalCard.cardNum);
				}
				dialog.dismiss();
			}
		});

		int height = Math.round(DensityUtil.getScreenHeight(context) * 0.6f);
		android.view.ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				width, height);
		dialog.setCanceledOnTouchOutside(true);
		dialog.addContentView(v, layoutParams);
		return dialog;
	}

	private void registerFamilyListener() {
		EventDispatcher.getInstance().registerFamilyListener((FamilyListener) this);
	}

	private void registerFamilyUpdateListener() {
		EventDispatcher.getInstance().registerFamilyChangeListener((OnFamilyChangeListener) this);
	}

	private void registerApiListener() {
		EventDispatcher.getInstance().registerFamilyMemberListener((FamilyMemberListener) this);
	}

	private void unregisterApiListener() {
		EventDispatcher.getInstance().unregisterFamilyMemberListener((FamilyMemberListener) this);
	}

	private void unregisterFamilyListener() {
		EventDispatcher.getInstance().unregisterFamilyListener((FamilyListener) this);
	}

	private void unregisterFamilyUpdateListener() {
		EventDispatcher.getInstance().unregisterFamilyChangeListener((OnFamilyChangeListener) this);
	}

	@Override
	public void onResume() {
		super.onResume();
		com.umeng.a.c_2.a("获取病历");
	}

	@Override
	public void onPause() {
		super.onPause();
		com.umeng.a.c_2.b("获取病历");
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i2,
			int i3) {
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before,
			int count) {

	}

	@Override
	public void afterTextChanged(Editable editable) {

		// Enables confirm only when hospital and phone are filled, each visible row's field is
		// filled, and a family has been tapped. Every watched field calls this after each edit.
		boolean isOK = !TextUtils.isEmpty(hospitalEdit.getText()) && !TextUtils.isEmpty(phoneEdit.getText());

		if ((layoutVerification.getVisibility() == View.VISIBLE)) {
			isOK &= !TextUtils.isEmpty(verificationEdit.getText());
		}

		if (layoutAttendance.getVisibility() == View.VISIBLE) {
			isOK &= !TextUtils.isEmpty(cardEdit.getText());
		}

		if (layoutScan.getVisibility() == View.VISIBLE) {
			isOK &= !TextUtils.isEmpty(inputCodeEdit.getText());
		}

		if (isOK && hasSelectedFamily) {
			confirmButton.setEnabled(true);
		} else {
			confirmButton.setEnabled(false);
		}
	}

	/**
	 * Passes the keyword on to the pager adapter's filter.
	 */
	@Override
	public void filter(String keyword) {
		pagerAdapter.filter(keyword);
	}

	/** 家庭成员更新回调 */
	@Override
	public void onFamilyUpdated() {
		LogUtil.log(TAG, "onUpdateFamilies");
		// Reloads and shows the first family, or applies no filter when the list is empty.
		reloadFamilies(families.size() > 0 ? families.get(0) : null);
	}
}
