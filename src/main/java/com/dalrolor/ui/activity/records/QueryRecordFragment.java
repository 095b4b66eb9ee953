/*
 * Builds one report-query form whose layout, required fields and submit action depend on the
 * "label" argument: scan, phone scan, medical card, ID card, SMS reminder or medical report.
 * onCreateView reads the arguments, inflates the matching layout, wires the views, resolves the
 * hospital from the "hid" argument and refills fields from the last cached query. Every text
 * change re-runs afterTextChanged to decide whether the confirm button is enabled. Confirm
 * validates the mode's inputs, calls the inherited request methods, writes a cache row and opens
 * the result screen. Picker screens report back through onActivityResult by request code, and
 * server replies arrive in onRequestResult.
 */
package com.dalrolor.ui.activity.records;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.dao.CacheInfoDao2;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.HospitalDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.callback.ConfirmTrigger;
import com.dalrolor.common.dialog.DialogHelper;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.CountDownHelper;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.entities.CacheInfo;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.Hospital;
import com.dalrolor.entities.MedicalCard;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.adapter.SwitchPersonAdapter;
import com.dalrolor.ui.activity.user.AddPersonActivity;
import com.dalrolor.ui.activity.user.CardManagerActivity;
import com.dalrolor.ui.activity.user.ChooseHospitalActivity;
import com.dalrolor.ui.activity.user.ChoosePatientActivity;
import com.dalrolor.ui.activity.user.RealName2Activity;
import com.dalrolor.ui.activity.user.RealName2SfzActivity;
import com.dalrolor.ui.activity.user.SelectiPatientToRealName2Activity;
import com.dalrolor.ui.view.ToastHelper;
import com.google.zxing.CaptureActivity;

import java.util.List;

/**
 * 查报告查询界面的Fragment
 */
public class QueryRecordFragment extends BaseObtainRecordFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener,
		ConfirmTrigger
{
	private static final String TAG6 = "QueryRecordFragment";
	/**
	 * Used both by the ID-card row and by the real-name prompt in medical report mode; both
	 * results land in the same onActivityResult case.
	 */
	protected static final int REQUEST_CODE_REALNAME = 1007;
	/**
	 * Compared with the "code_type" argument and the scanner's "CODE_TYPE" extra; any other value
	 * keeps the barcode layout.
	 */
	private static final String TYPE_QR_CODE = "2";
	/**
	 * Id of the chosen family member, set from the cache, the picker result or a dialog click, and
	 * used in "familyid=" lookups and as the card manager's "extra".
	 */
	private int familyId;
	private TextView nameText, hospitalText, verificationText;
	private EditText phoneEdit, barcodeEdit,verificationEdit;
	private TextView medicalCardText;
	private TextView sfzText;
	private View allotWeightLayout;
	private View rootView;
	private Button confirmButton;
	private SwitchPersonAdapter patientAdapter;
	private Dialog patientDialog;
	/**
	 * Row to preselect in the family dialog; -1 means the last row, so with three members it
	 * becomes 2.
	 */
	private int selectedIndex;
	/**
	 * Null until a code request succeeds; it is cancelled on reset, clear and destroy.
	 */
	private CountDownHelper countDown;
	/** 当前碎片页的模块类型 */
	private CharSequence reportType,codeType;
	/**
	 * Passed as "extra" to the patient picker; after any picker result it is "0".
	 */
	private String position;

	/**
	 * Per instance, so each reminder screen preselects the family passed in "extra". After a
	 * confirmed reminder query it stays false for this fragment only.
	 */
	private boolean autoFillFamily = true;

	/**
	 * Registration here is paired with unregisterBus in onDestroy.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		registerBus();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// loadLabel has to run first: it sets reportType, titles and codeType, which initViews and
		// restoreLastRecord read.
		rootView = inflater.inflate(getLayoutRes(loadLabel()), null);
		initViews(rootView);
		// Runs before restoreLastRecord so that the no-cache branch can show the hospital name
		// found from "hid".
		loadHospital();
		restoreLastRecord();
		return rootView;
	}

	/**
	 * Maps the label text to a layout resource; a label matching no mode returns 0.
	 */
	private int getLayoutRes(CharSequence tag)
	{
		int resId = 0;
		if (tag.equals(getString(R.string.report_scan)))
		{
			resId = R.layout.fragment_scan_record;// 扫一扫
		} else if (tag.equals(getString(R.string.report_phone_scan)))
		{
			resId = R.layout.fragment_phone_record;// 手机扫码
		} else if (tag.equals(getString(R.string.report_medical_card)))
		{
			resId = R.layout.fragment_medical_record;// 就诊卡
		} else if (tag.equals(getString(R.string.report_sfz_card)))
		{
			resId = R.layout.fragment_sfz_record;// 身份证
		} else if (tag.equals(getString(R.string.report_remaind)))
		{
			resId = R.layout.fragment_remaind_record;// 短信提醒
		} else if (tag.equals(getString(R.string.medical_report)))
		{
			resId = R.layout.fragment_medical_report;// 体检报告
		}

		return resId;
	}

	/**
	 * Returns "" when there are no arguments, and stores the label in reportType as a side effect.
	 */
	private CharSequence loadLabel()
	{
		Bundle args = getArguments();
		CharSequence label = "";
		if (args != null)
		{
			 label = args.getCharSequence("label");
			 titles = args.getCharSequence("extra");
			codeType = args.getCharSequence("code_type");
			if (label != null && label.equals(getString(R.string.report_remaind)))
			{
				Logger.d(TAG6, "1病历页切换就诊人后传过来的fid==" + titles);
			}

		}

		return reportType = label;
	}

	/**
	 * Falls back to "" so callers can call equals without a null check.
	 */
	private CharSequence getFrom()
	{
		Bundle args = getArguments();
		CharSequence from = "";
		if (null != args)
		{
			from = args.getCharSequence("from");
		}
		return (from != null) ? from : "";
	}

	/**
	 * Looks up an active hospital (status '1') whose code equals "hid"; the name goes into
	 * hospitalId and the code into departmentId, and both stay unchanged when nothing matches.
	 */
	private void loadHospital()
	{
		// 根据参数中的hid确定医院
		Bundle args = getArguments();
		String hid = args.getString("hid");


		// sqlValue quotes the argument, so a missing hid becomes the literal 'null'.
		Hospital obj = HospitalDao.queryOne(getContext(),"code="+sqlValue(hid)+" AND status='1'",null,false);
		if (obj != null)
		{
			hospitalId = obj.name;
			departmentId = obj.code;
		}

	}

	/**
	 * queryCacheInfo(null) filters by person only if initViews already set family, which happens
	 * only in reminder mode.
	 */
	private void restoreLastRecord()
	{
		// 获取上一次的记录
		CacheInfo cacheInfo = queryCacheInfo(null);
		if (cacheInfo == null)
		{
			// 没有缓存信息，则重置view上绑定的数据
			if (!TextUtils.isEmpty(hospitalId))
			{
				hospitalText.setText(hospitalId);
			}
		} else
		{
			Logger.d(TAG6, "上一次的记录cacheInfo=" + cacheInfo);
			// 就诊人
			familyId = Integer.parseInt(cacheInfo.personId);
			Family family = FamilyDao.queryOne(getActivity(),  "familyid=" + cacheInfo.personId,null,false);
			if (family != null)
			{
				this.family = family;
			}
			// Only scan mode takes the hospital from the cache; the other modes keep the one
			// resolved from "hid".
			if (reportType.equals(getString(R.string.report_scan)))
			{
				// 在医院中选择的医院
				departmentId = cacheInfo.hospitalCode;
				hospitalId = cacheInfo.hospitalName;
				hospitalText.setText(cacheInfo.hospitalName);
			}

			nameText.setText((family == null) ? "" : family.name);
			phoneEdit.setText(cacheInfo.phoneNum);

			if (isReportType(getString(R.string.report_medical_card)))
			{

				Bundle args = getArguments();
				String hid = args.getString("hid");
				Logger.d(TAG6, "hid=" + hid);

				// The second lookup also filters by hospital, now that family is known, so a card
				// number saved for another hospital is not shown.
				CacheInfo cacheInfo1 = queryCacheInfo(hid);
				Logger.d(TAG6, "cacheInfo1=" + cacheInfo1);
				if (null == cacheInfo1)
				{
					return;
				}
				medicalCardText.setText(cacheInfo1.medicalCardNum);

				//根据逻辑判断按钮是否可点击

				String fname = nameText.getText().toString();
				String medicalCard = medicalCardText.getText().toString();
				// Enabled by hand because medicalCardText has no text watcher, and the watcher
				// fired by nameText.setText ran before the card number was filled in.
				if (!StringUtils.isEmpty(fname) && !StringUtils.isEmpty(medicalCard))
				{
					confirmButton.setEnabled(true);
				}
			}
			if (isReportType(getString(R.string.report_sfz_card)))
			{

				sfzText.setText(cacheInfo.cid);
				//根据逻辑判断按钮是否可点击

				String fname = nameText.getText().toString();
				String sfz = sfzText.getText().toString();
				if (!StringUtils.isEmpty(fname) && !StringUtils.isEmpty(sfz))
				{
					confirmButton.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Finds the views shared by all layouts, then the mode-specific ones; verificationEdit,
	 * medicalCardText and sfzText stay null outside their own modes, and afterTextChanged reads
	 * each only in its mode.
	 */
	private void initViews(View rootView)
	{
		LinearLayout layoutMedicalRecord = (LinearLayout) rootView.findViewById(R.id.layout_medical);
		nameText = (TextView) rootView.findViewById(R.id.edt_name);
		hospitalText = (TextView) rootView.findViewById(R.id.edt_hospital);
		phoneEdit = (EditText) rootView.findViewById(R.id.edt_phone);
		// getCurrentUser2 returns an empty UserInfo when no user is stored, so this never
		// dereferences null.
		phoneEdit.setText(getCurrentUser2().mobile);
		barcodeEdit = (EditText) rootView.findViewById(R.id.edt_barcode);
		confirmButton = (Button) rootView.findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(this);
		rootView.findViewById(R.id.btn_barcode).setOnClickListener(this);
		rootView.findViewById(R.id.layout_name).setOnClickListener(this);
		rootView.findViewById(R.id.layout_barcode).setOnClickListener(this);
		allotWeightLayout = rootView.findViewById(R.id.layout_allotWeight);
		rootView.findViewById(R.id.layout_phone).setOnClickListener(this);
		this.rootView.findViewById(R.id.layout_hospital).setOnClickListener(this);

		barcodeEdit.addTextChangedListener(this);
		nameText.addTextChangedListener(this);
		hospitalText.addTextChangedListener(this);
		barcodeEdit.addTextChangedListener(this);

		if (reportType.equals(getString(R.string.report_scan)))
		{
			// In scan mode the scanned content arrives through the "extra" argument.
			barcodeEdit.setText(titles);
			Logger.d(TAG6,"initViews里条码/二维码="+titles);

			//判断扫描结果再做UI适配
			if((!TextUtils.isEmpty(codeType))&&codeType.equals(TYPE_QR_CODE)){
				Logger.d(TAG6,"initViews里二维码="+titles);
				TextView tvTitle = (TextView) getActivity().findViewById(R.id.title);
				tvTitle.setText("二维码查报告");
				rootView.findViewById(R.id.layout_barcode).setVisibility(View.GONE);
				rootView.findViewById(R.id.goneView1).setVisibility(View.GONE);
				rootView.findViewById(R.id.goneView2).setVisibility(View.GONE);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.8f);
				lp.setMargins(0,80,0,0);
				allotWeightLayout.setLayoutParams(lp);
			}
		}

		if (reportType.equals(getString(R.string.report_phone_scan)))
		{//验证码输入框和获取验证码按钮
			verificationEdit = (EditText) rootView.findViewById(R.id.edt_erification);
			verificationEdit.addTextChangedListener(this);
			verificationText = (TextView) rootView.findViewById(R.id.tv_erification);
			verificationText.setOnClickListener(this);
		}
		if (reportType.equals(getString(R.string.report_medical_card)))
		{
			layoutMedicalRecord.setOnClickListener(this);
			medicalCardText = (TextView) rootView.findViewById(R.id.edt_medical_card);
		}
		if (reportType.equals(getString(R.string.report_sfz_card)))
		{
			this.rootView.findViewById(R.id.layout_sfz).setOnClickListener(this);
			sfzText = (TextView) rootView.findViewById(R.id.edt_sfz_card);
		}
		if (reportType.equals(getString(R.string.medical_report)))
		{
			verificationEdit = (EditText) rootView.findViewById(R.id.edt_erification);
			verificationEdit.addTextChangedListener(this);
			verificationText = (TextView) rootView.findViewById(R.id.tv_erification);
			verificationText.setOnClickListener(this);
		}
		if (reportType.equals(getString(R.string.report_remaind)))
		{
			phoneEdit.setText(getCurrentUser2().mobile);
		}
		// In reminder mode "extra" holds a family id, which preselects that member unless a
		// confirmed reminder query has already cleared autoFillFamily.
		if (reportType.equals(getString(R.string.report_remaind)) && autoFillFamily)
		{
			Logger.d(TAG6, "2病历页切换就诊人后传过来的fid==" + titles);
			Family family=FamilyDao.queryOne(getActivity(),"familyid="+sqlValue(titles),null,false);
			if (family != null)
			{
				this.family = family;
				nameText.setText(family.name);
			}

		}
		// Attached after the phone prefills above, so those setText calls do not go through this
		// field's watcher; the reminder-mode name fill still runs afterTextChanged through
		// nameText.
		phoneEdit.addTextChangedListener(this);
		rootView.findViewById(R.id.btn_barcode).setOnClickListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}

	/**
	 * Recomputes the button state from all fields of the current mode, whichever field changed.
	 * For example, in reminder mode a name of "A" with an empty phone leaves the button disabled.
	 */
	@Override
	public void afterTextChanged(Editable s)
	{
		boolean enable;

		final boolean barcodeFilled = !TextUtils.isEmpty(barcodeEdit.getText());
		final boolean nameFilled = !TextUtils.isEmpty(nameText.getText());
		final boolean phoneFilled = !TextUtils.isEmpty(phoneEdit.getText());

		if (reportType.equals(getString(R.string.report_scan)))
		{
			final boolean hospitalFilled = !TextUtils.isEmpty(hospitalText.getText());
			enable = barcodeFilled && hospitalFilled && nameFilled;

		} else if (reportType.equals(getString(R.string.report_phone_scan)))
		{
			final boolean erificationFilled = !TextUtils.isEmpty(verificationEdit.getText());
			enable = nameFilled && phoneFilled && erificationFilled;
		} else if (reportType.equals(getString(R.string.report_medical_card)))
		{
			String medicalCard = medicalCardText.getText().toString();
			boolean cardNum = !TextUtils.isEmpty(medicalCard);
			enable = nameFilled && cardNum;
		} else if (reportType.equals(getString(R.string.report_sfz_card)))
		{
			String sfz = sfzText.getText().toString();
			boolean sfzNum = !TextUtils.isEmpty(sfz);
			enable = nameFilled && sfzNum;
		} else if (reportType.equals(getString(R.string.report_remaind)))
		{
			enable = nameFilled && phoneFilled;
		} else if (reportType.equals(getString(R.string.medical_report)))
		{
			final boolean erificationFilled = !TextUtils.isEmpty(verificationEdit.getText());
			enable = nameFilled && phoneFilled && erificationFilled;
		} else
		{
			// An unknown mode can never submit.
			enable = false;
		}

		confirmButton.setEnabled(enable);
	}

	private boolean isReportType(String type)
	{
		return reportType.equals(type);
	}

	/**
	 * DatabaseUtils.sqlEscapeString wraps the value in single quotes and doubles any embedded
	 * quote, so O'Brien becomes 'O''Brien'; null becomes 'null'.
	 */
	private static String sqlValue(Object value)
	{
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	private void cancelCountDown()
	{
		if (countDown != null) countDown.cancel();
	}

	/** 验证码发送请求已经成功，开始倒计时 */
	private void startCountDown()
	{
		// Posted to handler2, whose pending runnables onDestroy removes, so a countdown never
		// starts after destruction.
		handler2.post(new Runnable()
		{
			@Override
			public void run()
			{
				countDown = CountDownHelper.start(verificationText);
			}
		});
	}

	/** 获取验证码失败，将获取验证码按钮状态设置为初始状态 */
	private void resetVerifyButton()
	{
		// Cancels any running countdown before restoring the label, so the timer cannot overwrite
		// the reset text.
		handler2.post(new Runnable()
		{
			@Override
			public void run()
			{
				cancelCountDown();
				verificationText.setText(R.string.erification_code_obtain);
				verificationText.setEnabled(true);
			}
		});
	}

	/** 清除输入框数据，用于重新输入 */
	private void clearInput(final String msg)
	{
		// Clears only the current mode's key field; ID-card and medical report modes clear
		// nothing.
		handler2.post(new Runnable()
		{

			@Override
			public void run()
			{
				cancelCountDown();
				if (isReportType(getString(R.string.report_scan)))
				{//扫码查询
					barcodeEdit.setText("");
				} else if (isReportType(getString(R.string.report_phone_scan)))
				{//手机扫码查询
					verificationEdit.setText("");
				} else if (isReportType(getString(R.string.report_medical_card)))
				{//就诊卡查询
					medicalCardText.setText("");
				} else if (isReportType(getString(R.string.report_remaind)))
				{//短信提醒
					phoneEdit.setText("");
				}
			}
		});
	}

	/**
	 * Passes the current mode as "label"; the picked value returns through onActivityResult under
	 * requestCode.
	 */
	protected void startActivityWithLabel(Class<?> cls, int requestCode)
	{
		Intent intent = new Intent(getActivity(), cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("label", reportType);
		startActivityForResult(intent, requestCode);
	}

	protected void startChooseHospital(String uid, int requestCode)
	{
		Intent intent = new Intent(getActivity(), ChooseHospitalActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("label", getString(R.string.pick_hospital));
		intent.putExtra("extra", uid);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Medical card and medical report modes open the real-name patient picker and pass it the
	 * mode; every picker returns under code 101.
	 */
	protected void startPatientPicker()
	{
		Intent intent;
		if (reportType.equals(getString(R.string.report_medical_card)) || reportType.equals(getString(R.string.medical_report)))
		{
			intent = new Intent(getActivity(), SelectiPatientToRealName2Activity.class);
			intent.putExtra("label", reportType);
		} else
		{
			intent = new Intent(getActivity(), ChoosePatientActivity.class);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("extra", position);
		startActivityForResult(intent, 101);
	}

	/**
	 * Loads the families of the user with state=0, or all families when there is none. With no
	 * families it opens the add-person screen instead. The dialog and its adapter are built once
	 * and then reused by replacing the rows.
	 */
	private void showFamilyPicker()
	{
		UserInfo user = UserDao.queryUser(getActivity(), "state=0", null, false);
		String where = (user != null) ? "userID=" + user.uid : "";
		List<Family> families = FamilyDao.queryList(getActivity(), where, "isregbyself,familyid", true);
		if (families.isEmpty())
		{
			startActivityWithLabel(AddPersonActivity.class, 101);
		} else
		{
			if (patientDialog == null)
			{
				SwitchPersonAdapter adapter = new SwitchPersonAdapter(getContext(), families);
				// This fragment is both the item-click listener and the click listener, so the
				// dialog's add button arrives in onClick as layout_add_person.
				patientDialog = DialogHelper.createListDialogWithAddButton(getContext(), this, adapter, this);
				patientAdapter = adapter;
			} else
			{
				patientAdapter.replaceItems(families);
			}
			// -1 maps to the last row; with four families, row 3 is highlighted.
			selectedIndex = (selectedIndex == -1) ? families.size() - 1 : selectedIndex;
			patientAdapter.setSelectedId(families.get(selectedIndex).id);

			if (!patientDialog.isShowing()) patientDialog.show();
		}
	}



	private void dismissFamilyPicker()
	{
		if (patientDialog != null && patientDialog.isShowing())
		{
			patientDialog.dismiss();
		}
	}

	/**
	 * Needs family to be set. When the form was opened from AddPersonActivity it waits for request
	 * 103, whose handler then finishes the host with RESULT_OK.
	 */
	private void startObtainRecordResult()
	{
		Intent intent = new Intent();
		intent.setClass(getActivity(), ObtainRecordResultActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("familyId", family.id);
		intent.putExtra("isphysical",isReportType(getString(R.string.medical_report)));
		Logger.d(TAG6," start2ObtainRecordResultActivity : "+family.id+" isFixType(getString(R.string.medical_report) : "+isReportType(getString(R.string.medical_report)));
		if (getFrom().equals("AddPersonActivity"))
		{
			startActivityForResult(intent, 103);
		} else
		{

			startActivity(intent);
		}
	}

	private boolean isValidMedicalCard()
	{
		// Accepts card numbers held in mobile of 5 to 19 characters: "12345" passes and a
		// 20-character value fails.
		return mobile.length() >= 5 && mobile.length() < 20;
	}

	/** 判断是否是正确的手机号码 */
	private boolean isValidPhone()
	{
		// Eleven digits, a leading 1, then a digit from 3 to 9: 13800000000 passes and 12800000000
		// fails.
		return StringUtils.matches(userId, "^1[3-9]\\d{9}$");
	}

	private boolean isValidBarcode()
	{
		// Barcode length must be 3 to 20 characters.
		return medicalCardNo.length() >= 3 && medicalCardNo.length() <= 20;
	}

	private boolean isUrl(){
		// Scanned URLs with these schemes are accepted at any length, bypassing the barcode length
		// check.
		if (medicalCardNo.startsWith("http://")||medicalCardNo.startsWith("https://")||medicalCardNo.startsWith("ftp://")){
			return true;
		}else{
			return false;
		}
	}
	/**审核提示弹出框*/
	private void showUpdateLogDialog(){

		// The dialog is 75 % of the screen wide, and tapping outside it dismisses it.
		final Dialog dialog = new Dialog(getActivity(), R.style.upload_dialog);
		Logger.d(TAG6," 进来了updatelog()。。。。。。。");
		final int screenWidth=Math.round(StringUtils.getScreenWidth(getActivity())*0.75f);
		LinearLayout.LayoutParams mLayoutParams=new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		View dialogView = View.inflate(getActivity(), R.layout.dialog_verifysfz, null);
		dialog.addContentView(dialogView,mLayoutParams);
		dialogView.findViewById(R.id.btn_updatelog).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				dialog.dismiss();
				switch (v.getId())
				{
					case R.id.btn_updatelog:
						dialog.dismiss();
						// The dialog is dismissed before moving on to the inherited friend-info
						// screen.
						startFriendInfoActivity();
						break;
				}
			}
		});
		dialog.show();

	}
	/**
	 * 在更改了患者信息或者手机号码后需要更新缓存信息
	 * 通过（uid subjection personId，就诊卡模式再加 hospitalId）作为唯一键值来对比数据并更新表
	 */
	private void saveCacheInfo()
	{
		// 先查数据库，获取id作为更新的关键字
		String where = "uid=" + sqlValue(UserDao.getUser(getContext()).uid) + " " + "AND subjection=" + sqlValue(reportType) + " AND personId='"
				+ family.id + "'";
		// The hospital filter in card mode keeps one cached card number per person and hospital.
		if (isReportType(getString(R.string.report_medical_card)))
		{
			where += " AND hospitalId=" + sqlValue(getArguments().getString("hid"));
		}
		// A row is keyed by user, mode and person, and in card mode also by hospital. An existing
		// row is updated in place, so two calls for one query insert once and then update.
		CacheInfo info = CacheInfoDao2.queryOne(getActivity(), where, null, false);
		boolean isFirstCache = info == null;

		if (isFirstCache)
		{
			info = new CacheInfo();
		}


		info.uid = UserDao.getUser(getActivity()).uid;
		// The cast requires the "label" argument to have been stored as a String.
		info.subjection = (String) reportType;
		info.barcode = medicalCardNo;


		if (reportType.equals(getString(R.string.report_scan)))
		{
			info.hospitalName = hospitalId;
			info.hospitalCode = departmentId;
		}
		info.personId = "" + family.id;
		// The card number and phone are stored under these fields because restoreLastRecord and
		// the card lookups read them back from here.
		info.medicalCardNum = mobile;
		info.phoneNum = userId;
		info.currentTime = StringUtils.getCurrentTime();

		Bundle args = getArguments();
		// The hospital from "hid" is recorded in every mode, while the hospital name and code are
		// kept only in scan mode.
		info.hospitalId = args.getString("hid");
		info.cid=family.cid;
		if (reportType.equals(getString(R.string.report_sfz_card)))
		{
			// In ID-card mode the number on screen replaces the one stored on the family.
			info.cid=sfzText.getText().toString();
		}

		if (isFirstCache)
		{
			CacheInfoDao2.insert(getActivity(), info);
			Logger.d(TAG6, "CacheInfo插入了");
		} else
		{
			CacheInfoDao2.update(getActivity(), info);
			Logger.d(TAG6, "CacheInfo更新了");
		}
	}

	/**
	 * 查询缓存信息
	 *
	 * @param hid 医院ID
	 * @return 缓存记录，没有则为null
	 */
	private CacheInfo queryCacheInfo(String hid)
	{
		// Picks the filter by what is known: no family gives user and mode only; family plus hid
		// adds person and hospital; family alone adds person.
		String uid = UserDao.getUser(getActivity()).uid;
		String where = null;
		if(family==null) {
			 where ="uid=" + uid + " AND subjection=" + sqlValue(reportType);
		}else if (!TextUtils.isEmpty(hid))
		{
			 where ="uid=" + uid + " AND subjection=" + sqlValue(reportType) + " AND personId='" + family.id + "' AND hospitalId="+ sqlValue(hid);
		}else
			 where= "uid=" + uid + " AND subjection=" + sqlValue(reportType) + " AND personId='" + family.id + "'";
		List<CacheInfo> list = CacheInfoDao2.queryList(getActivity(), where, "currentTime",true);
		// Returns the first row of the list ordered by currentTime, or null when none match.
		return list.size() > 0 ? list.get(0) : null;
	}

	private void registerBus()
	{
		EventBus.getInstance().register(this);
	}

	private void unregisterBus()
	{
		EventBus.getInstance().unregister(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.layout_medical://就诊卡第一行
			// The card manager needs a chosen person; it receives familyId and the current
			// hospital, and the chosen card returns under code 900.
			String fname = nameText.getText().toString();
			Logger.d(TAG6, "personName=" + fname);
			if (StringUtils.isEmpty(fname))
			{
				ToastHelper.showText(getActivity(), "请先选择就诊人", Toast.LENGTH_SHORT);
				return;
			}
			Intent intent = new Intent(getActivity(), CardManagerActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("extra", familyId);
			Logger.d(TAG6, "mFamilyId2CardManager=" + familyId);
			Logger.d(TAG6, "hospitalCode=" + departmentId);
			intent.putExtra("hospitalCode", departmentId);
			intent.putExtra("hospitalName", hospitalId);
			startActivityForResult(intent, 900);

			break;
		case R.id.layout_hospital:
			// The chosen hospital name returns under code 102 as the "result" extra.
			Intent pick = new Intent(getActivity(), AutoPick2MedicalCardActivity.class);
			pick.putExtra("extra", getString(R.string.pick_hospital));
			startActivityForResult(pick, 102);
			break;
		case R.id.layout_sfz:
			String personNameSFZ = nameText.getText().toString();
			Logger.d(TAG6, "personNameSFZ=" + personNameSFZ);
			// Needs a chosen person; the ID-card entry screen returns under REQUEST_CODE_REALNAME.
			if (StringUtils.isEmpty(personNameSFZ))
			{
				ToastHelper.showText(getActivity(), "请先选择就诊人", Toast.LENGTH_SHORT);
				return;
			}
			Intent i1 = new Intent(getActivity(), RealName2SfzActivity.class);
			i1.putExtra("name", family.name);
			i1.putExtra("fid", family.id);
			i1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(i1, REQUEST_CODE_REALNAME);
			break;
		case R.id.btn_confirm://查询报告的按钮
			if (reportType.equals(getString(R.string.report_scan)))
			{//扫描查询请求
				medicalCardNo = barcodeEdit.getText().toString();
				userId = phoneEdit.getText().toString();
				// A scanned value passes if it is 3 to 20 characters long or starts with a URL
				// scheme.
				if (isValidBarcode() || isUrl())
				{
					requestHistoryCount();
				} else{
					ToastHelper.showTextRes(getActivity(), R.string.toast_barcode_card_edt_error, Toast.LENGTH_SHORT);
					return;
				}
			}
			else if (reportType.equals(getString(R.string.report_phone_scan)))
			{//手机扫码查询请求
				userId = phoneEdit.getText().toString();

				if (TextUtils.isEmpty(userId))
				{
					ToastHelper.showText(getActivity(), "输入你的手机号", Toast.LENGTH_SHORT);
				}
				if (!isValidPhone())
				{
					ToastHelper.showTextRes(getActivity(), R.string.toast_phone_num_input_right, Toast.LENGTH_SHORT);
					return;
				}
				idCard = verificationEdit.getText().toString();
				requestRecordList();
			}
			else if (reportType.equals(getString(R.string.report_medical_card)))
			{//就诊卡查询请求
				userId = phoneEdit.getText().toString();
				mobile = medicalCardText.getText().toString();
				int cardStringLength = mobile.length();
				// Taken together the two tests accept 5 to 20 characters: a 20-character card
				// fails isValidMedicalCard but is not over 20, so it passes.
				if (!isValidMedicalCard() && (cardStringLength < 5 || cardStringLength > 20))
				{

					ToastHelper.showTextRes(getActivity(), R.string.toast_attendance_card_edt_error, Toast.LENGTH_SHORT);
					return;
				}

				Family family=FamilyDao.queryOne(getActivity(), "familyid=" + familyId,null, false);
				requestRecordStatus();
			}
			else if (reportType.equals(getString(R.string.report_sfz_card)))
			{
				String sfzNumber = sfzText.getText().toString();

				requestMedicalCard(sfzNumber);
			}
			else if (reportType.equals(getString(R.string.report_remaind)))
			{//短信提醒查询请求
				userId = phoneEdit.getText().toString();
				if (!isValidPhone())
				{
					ToastHelper.showTextRes(getActivity(), R.string.toast_phone_num_input_right, Toast.LENGTH_SHORT);
					return;
				}
				requestRemind();
				saveCacheInfo();
				// Reminder mode saves the cache once and returns here, skipping the shared save
				// and the result screen; clearing the flag stops a later onCreateView of this
				// instance from preselecting the "extra" family.
				autoFillFamily = false;
				return;
			}
			else if (reportType.equals(getString(R.string.medical_report)))
			{//体检报告查询请求
                userId = phoneEdit.getText().toString();
				if (!isValidPhone())
				{
					ToastHelper.showTextRes(getActivity(), R.string.toast_phone_num_input_right, Toast.LENGTH_SHORT);
					return;
				}
				idCard = verificationEdit.getText().toString();
				String where = "familyid=" + familyId;
				Family _family = FamilyDao.queryOne(getActivity(), where, null, false);
				// A member who is not real-name verified is sent to verification first, and
				// nothing is requested or cached until the form is confirmed again.
				if (_family.isRealName==0){
					ToastHelper.showText(getActivity(), "查体检报告需要进行实名认证。", Toast.LENGTH_SHORT);
					Intent i = new Intent(getActivity(), RealName2Activity.class);
					i.putExtra("name", _family.name);
					i.putExtra("fid", _family.id);
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(i, REQUEST_CODE_REALNAME);
					return;
				}
				requestExistHistory();
				saveCacheInfo();
			}
			// Every mode that did not return above saves the cache and opens the result screen
			// right after its request call returns.
			saveCacheInfo();
			startObtainRecordResult();
			break;
		case R.id.layout_name:
			showFamilyPicker();
			break;
		case R.id.layout_add_person:
			startActivityWithLabel(AddPersonActivity.class, 101);
			dismissFamilyPicker();
			break;
		case R.id.btn_barcode:
			startActivityWithLabel(CaptureActivity.class, 100);
			break;
		// Phone scan and medical report modes each check the phone before requesting a code; a
		// successful request starts the countdown in onRequestResult.
		case R.id.tv_erification:
			if (reportType.equals(getString(R.string.report_phone_scan)))
			{
				userId = phoneEdit.getText().toString();
				if (TextUtils.isEmpty(userId) || !isValidPhone())
				{
					if(TextUtils.isEmpty(userId))
						ToastHelper.showText(getActivity(), "输入你的手机号", Toast.LENGTH_SHORT);
					else if(!isValidPhone())
						ToastHelper.showTextRes(getActivity(), R.string.toast_phone_num_input_right, Toast.LENGTH_SHORT);
					return;
				}
				showLoading();
				requestVerificationCode();//发送验证请求
			}
			//体检报告重新获取验证码
			if(isReportType(getString(R.string.medical_report))){
				userId = phoneEdit.getText().toString();
				if (TextUtils.isEmpty(userId)|| !isValidPhone())
				{
					if(TextUtils.isEmpty(userId))
						ToastHelper.showText(getActivity(), "输入医院预留号", Toast.LENGTH_SHORT);
					else if(!isValidPhone())
						ToastHelper.showText(getActivity(), "手机号错误，请重新输入", Toast.LENGTH_SHORT);
					return;
				}
				showLoading();
				requestCheckupCode();//发送验证请求
			}
		default:
			break;
		}
	}

	/**
	 * Removing handler2's callbacks drops any pending delayed event and countdown start, so none
	 * runs on a destroyed fragment.
	 */
	@Override
	public void onDestroy()
	{
		if (isReportType(getString(R.string.report_phone_scan)) || isReportType(getString(R.string.medical_report)))
		{
			cancelCountDown();
		}
		dismissFamilyPicker();
		unregisterBus();
		handler2.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void postDelayedEvent(final int status, final String url)
	{
		// The event goes out 800 ms after the failure toast.
		handler2.postDelayed(new Runnable()
		{//延迟发出事件
			@Override
			public void run()
			{
				EventBus.getInstance().post(status, url);
			}
		}, 800);
	}

	@Override
	protected void onRequestResult(boolean status, String url, String msg)
	{
		// A successful code request, for either code type, starts the countdown; record and
		// history success need nothing here.
		if (status)
		{
			if (url.equals(RECORD_URL))
			{
			} else if (url.equals(VERIFICATION_CODE_URL) || url.equals(CHECKUP_CODE_URL))
			{
				startCountDown();
			} else if (url.equals(EXIST_HISTORY_URL))
			{
			}

		} else
		{
			// A record failure shows the message and posts event status 3 after the delay; only a
			// verification-code failure re-enables the code button.
			if (url.equals(RECORD_URL))
			{//提示错误并延迟发出事件
				showToast(getActivity(), msg, true);
				postDelayedEvent(3, null);
				return;
			}
			if (url.equals(VERIFICATION_CODE_URL))
			{
				resetVerifyButton();
			}
			if (url.equals(EXIST_HISTORY_URL))
			{
				Logger.d(TAG6,"msg身份证="+msg);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// resultCode is not checked; each case relies on data being non-null.
		switch (requestCode)
		{
		case 100:// 扫一扫
			if (data != null)
			{
				medicalCardNo = data.getStringExtra("result");

				// This local shadows the codeType field, so the argument value from creation is
				// not used here.
				String codeType = data.getStringExtra("CODE_TYPE");

				if (!TextUtils.isEmpty(medicalCardNo))
				{
					Logger.d(TAG6,"onActivityResult里条码/二维码="+medicalCardNo);
					barcodeEdit.setText(medicalCardNo);
					if(codeType.equals(TYPE_QR_CODE)){
						Logger.d(TAG6,"onActivityResult里二维码="+medicalCardNo);
						TextView tvTitle = (TextView) getActivity().findViewById(R.id.title);
						tvTitle.setText("二维码查报告");
						rootView.findViewById(R.id.layout_barcode).setVisibility(View.GONE);
						rootView.findViewById(R.id.goneView1).setVisibility(View.GONE);
						rootView.findViewById(R.id.goneView2).setVisibility(View.GONE);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.8f);
						lp.setMargins(0,80,0,0);
						allotWeightLayout.setLayoutParams(lp);
					}
				}
			}
			break;
		case 101:// 就诊人
			if (data != null)
			{
				int fid = data.getIntExtra("fid", -1);
				familyId = fid;
				position = data.getStringExtra("position");
				// Whatever the picker sent, position becomes "0", and selectedIndex -1 makes the
				// next dialog open on its last row.
				position = "0";
				selectedIndex = -1;
				Family entityFamily2s = FamilyDao.queryOne(getActivity(),"familyid="+ fid ,null,false);

				family=entityFamily2s;

				nameText.setText(family.name);

				// Outside reminder mode the phone becomes the member's own mobile, or is cleared
				// when the member has none.
				if(!reportType.equals(getString(R.string.report_remaind))){
					if (!StringUtils.isEmpty(family.mobile))
					{
						Logger.d(TAG6, "family.mobile=" + family.mobile);
						phoneEdit.setText(family.mobile);
					} else
					{
						Logger.d(TAG6, "getUserEntity().mobile=" + getCurrentUser2().mobile);
						phoneEdit.setText("");
					}
				}

				if (isReportType(getString(R.string.report_medical_card)))
				{
					Bundle args = getArguments();
					String hid = args.getString("hid");

					// Shows the card number cached for this member at this hospital, and enables
					// confirm directly because medicalCardText has no watcher.
					String where = "uid=" + sqlValue(UserDao.getUser(getContext()).uid) + " " + "AND subjection=" + sqlValue(reportType) +" AND personId='"
							+ family.id + "' AND hospitalId=" + sqlValue(hid);
					CacheInfo cacheInfo = CacheInfoDao2.queryOne(getActivity(), where, null, false);
					if (null == cacheInfo)
					{
						medicalCardText.setText("");
					} else
					{
						medicalCardText.setText(cacheInfo.medicalCardNum);
						//查到患者后确保可以查报告单
						confirmButton.setEnabled(true);
					}


				}
				if (isReportType(getString(R.string.report_sfz_card)))
				{
					// A member without a stored ID number leaves the ID field empty and the button
					// disabled.
					if (!StringUtils.isEmpty(family.cid))
					{
						Logger.d(TAG6, "family.cid=" + family.cid);
						sfzText.setText(family.cid);
						//查到患者后确保可以查报告单
						confirmButton.setEnabled(true);

					} else
					{
						sfzText.setText("");
						confirmButton.setEnabled(false);
					}
				}
			}
			break;
		case 102:// 医院
			if (data != null)
			{
				// The chosen hospital name is matched against hospitals with isorder='0', and its
				// code and name replace departmentId and hospitalId.
				String where = "name=" + sqlValue(data.getStringExtra("result")) + " AND isorder='0'";
				hospital = HospitalDao.queryOne(getActivity(), where,null, false);
				departmentId = hospital.code;
				hospitalId = hospital.name;
				hospitalText.setText(hospitalId);
			}
			break;
		case 103:
			// Closes the host with RESULT_OK when the result screen returns to a form opened from
			// AddPersonActivity.
			if (getFrom().equals("AddPersonActivity"))
			{
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}
			break;
		case 900:
			Logger.d(TAG6, "选择就诊卡进入1");
			if (data != null)
			{

				Logger.d(TAG6, "选择就诊卡进入2");
				// A chosen card also switches the hospital to the card's own hospital.
				MedicalCard medicalCard = (MedicalCard) data.getSerializableExtra("medicalCard");
				medicalCardText.setText(medicalCard.cardNum);
				departmentId = medicalCard.hospitalCode;
				hospitalId = medicalCard.hospitalName;
				hospitalText.setText(hospitalId);
			}
			break;
		case REQUEST_CODE_REALNAME:
			if (data != null)
			{
				Logger.d(TAG6, "onActivityResult2执行了");
				String name = data.getStringExtra("fid");
				String sfzNumber = data.getStringExtra("shenfenzhengid");
				//已被实名认证的fid
				Family fa = FamilyDao.queryOne(getActivity(),"familyid="+ sqlValue(name) ,null,false);
				fa.cid = sfzNumber;
				fa.isRealName = 1;
				FamilyDao.update(getActivity(),fa,"cid", "isrealname");
				if (isReportType(getString(R.string.report_sfz_card)))
				{
					Logger.d(TAG6, "family.cid=" + fa.cid);
					sfzText.setText(fa.cid);
					//查到患者后确保可以查报告单
					confirmButton.setEnabled(true);
				}

			}
			break;
		default:
			break;
		}
	}

	@Override
	public void performConfirm()
	{
		// Runs the same validation and submit path as a tap on the confirm button.
		confirmButton.performClick();
	}

	private UserInfo getCurrentUser2()
	{
		UserInfo info = UserDao.getUser(getActivity());
		return info == null ? new UserInfo() : info;
	}

	/**
	 * Handles a row tap in the family dialog the same way as a picker result, but remembers the
	 * tapped row as selectedIndex.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		selectedIndex = position;
		Family family = (Family) parent.getAdapter().getItem(position);
		nameText.setText(family.name);
		this.family = family;
		dismissFamilyPicker();

		Logger.d(TAG6, "onItemClick()里family.fid=" + family.id);
		familyId = family.id;
		if(!reportType.equals(getString(R.string.report_remaind))){
			if (!StringUtils.isEmpty(family.mobile))
			{
				Logger.d(TAG6, "family.mobile=" + family.mobile);
				phoneEdit.setText(family.mobile);
			} else
			{
				Logger.d(TAG6, "getUserEntity().mobile=" + getCurrentUser2().mobile);
				phoneEdit.setText("");
			}
		}

		// As with the picker result, the cached card for this member and hospital refills the card
		// field.
		if (isReportType(getString(R.string.report_medical_card)))
		{
			Bundle args = getArguments();
			String hid = args.getString("hid");
			String where = "uid=" + sqlValue(UserDao.getUser(getContext()).uid) + " AND subjection=" + sqlValue(reportType)+ " AND personId='"
					+ family.id + "' AND hospitalId=" + sqlValue(hid);

			CacheInfo cacheInfo = CacheInfoDao2.queryOne(getActivity(), where, null, false);
			if (null == cacheInfo)
			{
				medicalCardText.setText("");
			} else
			{
				medicalCardText.setText(cacheInfo.medicalCardNum);
				//查到患者后确保可以查报告单
				confirmButton.setEnabled(true);
			}
		}
		if (isReportType(getString(R.string.report_sfz_card)))
		{
			if (!StringUtils.isEmpty(family.cid))
			{
				Logger.d(TAG6, "family.cid=" + family.cid);
				sfzText.setText(family.cid);
				//查到患者后确保可以查报告单
				confirmButton.setEnabled(true);
			} else
			{
				sfzText.setText("");
				confirmButton.setEnabled(false);
			}
		}
	}
}
