/*
 * Collects a hospital and a medical-card number, each through a picker activity, and returns them
 * to the caller. Intent extras can prefill an edit of an existing card and, with
 * "CardManagerActivityFlag" set to 1, lock the hospital to the name passed in. Picker results
 * arrive in onActivityResult and set hospitalName, hospitalCode and keshiName. The btn_sure button
 * checks that both fields are shown, then returns one of two result shapes. When "extra" is set,
 * it returns the shown hospital and keshiName. Otherwise it returns the number, pkCard and a
 * hospital name and code, filled from the passed name or from the stored card when no hospital was
 * picked.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.log.LogUtil;
import com.dalrolor.common.utils.AppUtils;
import com.dalrolor.dao.MedicalCardDao;
import com.dalrolor.data.UserManager;
import com.dalrolor.entities.MedicalCard;
import com.dalrolor.ui.activity.records.AutoPickActivity;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.CustomToast;

/**添加就诊卡**/
public class AddMedicalcardActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG7 = "AddMedicalcardActivity";
	private static final int REQUEST_HOSPITAL = 2;
	private static final int REQUEST_KESHI = 3;
	private TextView hospitalText;
	private TextView cardNumText;
	private Button sureButton;
	private Button confirmButton;
	private String extra;
	private String extraFlag;// 判断跳转过来的是单纯的添加还是用户修改
	private String cardNum;// 卡号
	private String pkCard;
	private String hospitalName;// 医院名称
	private String hospitalCode;// 医院Code

	private TextView titleText; // 标题
	private CharSequence tempText;
	private String hospitalNameExtra;
	/**
	 * Holds the card number to return: empty until the number picker answers or edit mode copies
	 * cardNum into it.
	 */
	private String keshiName = "";
	/**
	 * Sent to the hospital picker as "isfirst"; nothing in this class reassigns it.
	 */
	private String isFirst = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activityuser_addmedicalcard);
		findViewById(R.id.backTV).setOnClickListener(this);
		// Views must be bound before loadIntentData writes the edit-mode text into them.
		initViews();
		loadIntentData();
	}

	private void loadIntentData() {
		Intent intent = getIntent();
		extra = intent.getStringExtra("extra");
		extraFlag = intent.getStringExtra("extraflag");
		cardNum = intent.getStringExtra("cardnum");
		pkCard = intent.getStringExtra("pkcard");
		hospitalNameExtra = intent.getStringExtra("hospitalname");
		LogUtil.log(TAG7, "hospitalname=" + hospitalNameExtra);
		// Defaults to 0 when the extra is absent, which leaves the hospital row editable.
		int cardmanagerflag = intent.getIntExtra("CardManagerActivityFlag", 0);
		LogUtil.log(TAG7,
				"CardManagerActivityFlag=" + cardmanagerflag);
		if (!AppUtils.isEmpty(extraFlag)) {
			if (extraFlag.equals("修改就诊卡")) {
				titleText.setText("就诊卡详情");
				hospitalText.setText(hospitalNameExtra);
				cardNumText.setText(cardNum);
				// Copying the number means confirming without re-picking still returns the
				// original card number in the "extra" branch.
				keshiName = cardNum;
			}
		}

		// Disabling the text and its row means their clicks are not delivered, so the hospital
		// picker cannot open; removing the drawables hides the row's picker arrow.
		if (cardmanagerflag == 1) {
			LogUtil.log(TAG7,
					"CardManagerActivityFlag进来了");
			hospitalText.setText(hospitalNameExtra);
			hospitalText.setEnabled(false);
			findViewById(R.id.layout_hospital).setEnabled(false);
			hospitalText.setCompoundDrawables(null, null, null, null);
		}
	}

	private void initViews() {
		titleText = (TextView) this.findViewById(R.id.textView2);
		hospitalText = (TextView) this.findViewById(R.id.tv_auto);
		cardNumText = (TextView) this.findViewById(R.id.upload_edit_keshi);
		sureButton = (Button) findViewById(R.id.btn_sure);
		confirmButton = (Button) this.findViewById(R.id.btn_confirm);
		hospitalText.setOnClickListener(this);
		cardNumText.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		sureButton.setOnClickListener(this);
		findViewById(R.id.layout_hospital).setOnClickListener(this);
		findViewById(R.id.layout_keshi).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sure:// 完成修改确定
			if (AppUtils.isEmpty(hospitalText.getText().toString())) {
				CustomToast.showText(this, "请选择医院", Toast.LENGTH_SHORT);
				return;
			}
			if (AppUtils.isEmpty(cardNumText.getText().toString())) {
				CustomToast.showText(this, "请选择卡号", Toast.LENGTH_SHORT);
				return;
			}
			// With "extra" set, the hospital shown and keshiName are returned: picked, or passed in
			// for an edit. hospitalCode stays null unless the hospital picker returned.
			if (!AppUtils.isEmpty(extra)) {
				Intent intent = new Intent();
				intent.putExtra("strHospital", hospitalText.getText().toString());
				intent.putExtra("hospitalcode", hospitalCode);
				intent.putExtra("strMedicalCard", keshiName);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				Intent intent2 = new Intent();
				// Order: a hospital picked here keeps its name and code. Otherwise, with no
				// pkCard, the passed name is used and the code stays null. With a pkCard, both
				// come from the user's stored card, and they stay null if no card matches.
				if (AppUtils.isEmpty(hospitalName) && pkCard == null) {
					hospitalName = hospitalNameExtra;
				} else if (AppUtils.isEmpty(hospitalName)) {
					MedicalCard medicalCard = MedicalCardDao.query(this,
							"userID=" + UserManager.getInstance(this).uid
									+ " AND mid=" + DatabaseUtils.sqlEscapeString(pkCard), null, false);
					if (medicalCard != null) {
						hospitalName = medicalCard.hospitalName;
						hospitalCode = medicalCard.hospitalCode;
					}
				}
				intent2.putExtra("result", cardNumText.getText().toString());
				intent2.putExtra("pkcard", pkCard);
				intent2.putExtra("hospitalname", hospitalName);
				intent2.putExtra("hospitalcode", hospitalCode);
				setResult(RESULT_OK, intent2);
				finish();
			}

			break;

		case R.id.tv_auto:
		case R.id.layout_hospital:
			// The hospital picker gets the pick_hospital string as "extra", "filter" as "filter"
			// and isFirst as "isfirst".
			startPickActivity(AutoPickActivity.class, REQUEST_HOSPITAL,
					getString(R.string.pick_hospital), "filter", isFirst);
			break;
		case R.id.upload_edit_keshi:
		case R.id.layout_keshi:
			// By startPickActivity's order, cardNum goes out as "extra", an empty "filter", and
			// this screen's own "extra" value as "isfirst".
			startPickActivity(MedicalCardNumActivity.class, REQUEST_KESHI,
					cardNum, "", extra);
			break;
		case R.id.backTV:
		{
			finish();
		}
		break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_HOSPITAL && resultCode == RESULT_OK) {
			// The hospital picker returns the display name as "result" and its code as
			// "hospitalcode"; both are kept for the confirm step.
			hospitalName = data.getCharSequenceExtra("result").toString();
			hospitalCode = data.getStringExtra("hospitalcode");
			hospitalText.setText(data.getCharSequenceExtra("result"));

		} else if (requestCode == REQUEST_KESHI && resultCode == RESULT_OK) {
			// The number is kept in keshiName, which the "extra" branch returns, and is also shown
			// in the field.
			keshiName = data.getCharSequenceExtra("result").toString();
			cardNumText.setText(data.getCharSequenceExtra("result"));
		}
		// Cancelled results and unknown request codes leave the fields unchanged before reaching
		// super.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds a SINGLE_TOP intent for the given picker; the argument named title travels as
	 * "extra", and the answer returns through onActivityResult under requestCode.
	 */
	private void startPickActivity(Class klass, int requestCode,
			CharSequence title, String filter, String isFirst) {
		Intent intent = new Intent(this, klass);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("extra", title);
		intent.putExtra("filter", filter);
		intent.putExtra("isfirst", isFirst);
		startActivityForResult(intent, requestCode);
	}
}
