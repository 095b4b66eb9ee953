/*
 * Shows a form for a social-security, health or citizen card, lets the user pick an area through
 * ChooseArea and a card number through AddInsurancecardActivity, and returns both to its caller.
 * The card kind comes from the numeric "extra" type or from the "extraflag" edit text. Intent
 * extras are read once in onCreate. Picker results come back through onActivityResult and update
 * the shown text together with areaId and cardNum. The confirm button checks that an area and a
 * number are shown, then returns them. Without a type it also returns "pkcard", and falls back to
 * the stored card's area when none was picked.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.utils.AppUtils;
import com.dalrolor.dao.MedicalCardDao;
import com.dalrolor.data.UserManager;
import com.dalrolor.entities.MedicalCard;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.CustomToast;

public class Add2InsuranceCardActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "Add2InsuranceCardActivity";

	private LinearLayout areaLayout, cardNumLayout;
	private TextView areaText, cardNumText;
	private TextView titleText, cardTypeText;// 设置标题
	private Button confirmButton;

	private String result;// 获得结果值
	private String type;// 判断跳转过来的是什么
	private String extraFlag;// 判断跳转过来的是单纯的添加还是用户修改
	private String cardNum;// 卡号
	private String pkCard;// 卡记录主键
	private String areaName;// 地区名称

	private static final int REQUEST_CHOOSE_AREA = 1111;
	/**
	 * -1 means no area has been picked on this screen; only the area picker result or, on confirm,
	 * the stored card record replaces it.
	 */
	private int areaId=-1;

	/**
	 * setContentView and initViews must run before loadIntentData, which writes hints and text
	 * into the views; super.onCreate is called last of all.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_add2insurancecard);
		initViews();
		loadIntentData();
		AppUtils.setStatusBarStyle(this);
		super.onCreate(savedInstanceState);
	}

	private void initViews() {
		areaLayout=(LinearLayout)findViewById(R.id.layout_area);
		cardNumLayout=(LinearLayout)findViewById(R.id.layout_cardnum);
		areaText = (TextView) findViewById(R.id.edt_name);
		cardNumText = (TextView) findViewById(R.id.edt_cardnum);
		titleText = (TextView) findViewById(R.id.textView2);
		cardTypeText = (TextView) findViewById(R.id.edt_cardtype2);
		confirmButton = (Button) findViewById(R.id.btn_sure);
		confirmButton.setOnClickListener(this);
		areaLayout.setOnClickListener(this);
		cardNumLayout.setOnClickListener(this);
	}

	private void loadIntentData() {
		type = getIntent().getStringExtra("extra");
		extraFlag = getIntent().getStringExtra("extraflag");
		cardNum = getIntent().getStringExtra("cardnum");
		pkCard = getIntent().getStringExtra("pkcard");
		areaName = getIntent().getStringExtra("areaname");

		// Type 2, 3 and 4 select the social-security, health and citizen card labels; any other
		// number leaves the layout defaults in place.
		if (!AppUtils.isEmpty(type)) {
			if (Integer.parseInt(type) == 2) {// 修改社保卡标题
				cardNumText.setHint("请输入社保卡号");
				titleText.setText("社保卡");
				cardTypeText.setText("社保卡");
			} else if (Integer.parseInt(type) == 3) {// 修改健康卡标题
				cardNumText.setHint("请输入健康卡号");
				titleText.setText("健康卡");
				cardTypeText.setText("健康卡");
			} else if (Integer.parseInt(type) == 4) {// 修改市民卡标题
				cardNumText.setHint("请输入市民卡号");
				titleText.setText("市民卡");
				cardTypeText.setText("市民卡");
			}
		}

		// Runs after the type labels, so in edit mode its text overwrites them; for example the
		// title becomes "社保卡详情" rather than "社保卡".
		applyEditMode();
	}

	/** 修改模式下 设置标题结果 **/
	private void applyEditMode() {
		// On a matching edit flag, fills the card type, number, title and area name from the
		// intent extras; "修改就诊卡" and any unmatched text leave the screen unchanged.
		if (!AppUtils.isEmpty(extraFlag)) {

			if (extraFlag.equals("修改就诊卡")) {// 就诊卡无需设置

			} else {
				if (extraFlag.equals("修改社保卡")) {// 修改社保卡标题
					cardTypeText.setText("社保卡");
					cardNumText.setText(cardNum);
					titleText.setText("社保卡详情");
					areaText.setText(areaName);
				} else if (extraFlag.equals("修改健康卡")) {// 修改健康卡标题
					cardTypeText.setText("健康卡");
					cardNumText.setText(cardNum);
					titleText.setText("健康卡详情");
					areaText.setText(areaName);
				} else if (extraFlag.equals("修改市民卡")) {// 修改市民卡标题
					cardTypeText.setText("市民卡");
					cardNumText.setText(cardNum);
					titleText.setText("市民卡详情");
					areaText.setText(areaName);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_area:
			openAreaChooser();
			break;
		case R.id.layout_cardnum:
			// Opens the number editor with request code 50021, which onActivityResult matches; the
			// type travels as "extra2" and the current number as "cardnum".
			Intent intent = new Intent(this, AddInsurancecardActivity.class);
			intent.putExtra("extra2", type);// 跳转参数
			intent.putExtra("cardnum", cardNum);
			intent.putExtra("extraflag", extraFlag);// 修改
			startActivityForResult(intent, 50021);
			break;
		case R.id.btn_sure:
			// The area is checked before the number; each failed check shows a toast and breaks
			// without setting a result.
			if (AppUtils.isEmpty(areaText.getText().toString())) {
				CustomToast.showText(this, "请选择地区", Toast.LENGTH_SHORT);

				break;
			}
			if (AppUtils.isEmpty(cardNumText.getText().toString())) {
				CustomToast.showText(this, "请选择卡号", Toast.LENGTH_SHORT);

				break;
			}

			// With a type, the caller gets the number shown on screen. The area goes out as "-1"
			// if none was picked.
			if (!AppUtils.isEmpty(type)) {
				Intent intent2 = new Intent();
				intent2.putExtra("result", cardNumText.getText().toString());
				intent2.putExtra("mCurAreaID", areaId + "");
				setResult(RESULT_OK, intent2);
				finish();
			} else {
				// Without a type, the result also carries pkCard, so the caller can tell which
				// stored card was edited.
				Intent intent3 = new Intent();
				// With no area picked, the card is loaded by the current user's uid and the
				// escaped pkCard, and its area text is parsed as the id; if no record matches,
				// "-1" is returned.
				if (areaId==-1) {
					MedicalCard medicalCard = MedicalCardDao.query(this,
							"userID=" + UserManager.getInstance(this).uid
									+ " AND mid=" + DatabaseUtils.sqlEscapeString(pkCard), null, false);
					if (medicalCard != null) {
						areaId = Integer.parseInt(medicalCard.area);
					}
				}
				intent3.putExtra("result", cardNumText.getText().toString());
				intent3.putExtra("pkcard", pkCard);
				intent3.putExtra("mCurAreaID", areaId + "");
				setResult(RESULT_OK, intent3);
				finish();
			}

			break;
		default:
			break;
		}

	}

	/** 调用选择地区页面 **/
	public void openAreaChooser() {
		// The area picker answers under REQUEST_CHOOSE_AREA with an int "areaid" and a display
		// name "choosecity".
		Intent intent = new Intent(this, ChooseArea.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, REQUEST_CHOOSE_AREA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A missing "areaid" falls back to -1, the same value as "nothing picked".
		if (requestCode == REQUEST_CHOOSE_AREA && resultCode == RESULT_OK) {
			int areaid = data.getIntExtra("areaid", -1);
			String mCurArea = data.getStringExtra("choosecity");
			areaId=areaid;
			areaText.setText(mCurArea);
		} else if (requestCode == 50021 && resultCode == RESULT_OK) {
			result = data.getCharSequenceExtra("result").toString();
			cardNum = result;
			cardNumText.setText(result);
		}
		// Cancelled results and other request codes change nothing here before being passed on to
		// super.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
