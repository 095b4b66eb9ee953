/*
 * Shows one stored card, whose kind is chosen by the "extra" text (修改就诊卡, 修改社保卡, 修改健康卡 or 修改市民卡),
 * and routes edits to other screens. loadExtras sets the labels and shows either the hospital row
 * (就诊卡) or the area row (the other three). A tap on the card number opens MedicalCardNumActivity
 * or AddInsurancecardActivity, first filling a missing hospital or area from MedicalCardDao. An
 * editor's OK result is copied into a new result Intent and this screen finishes. Area and
 * hospital picks only update fields and views.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.dao.MedicalCardDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.MedicalCard;
import com.dalrolor.ui.activity.records.AutoPickActivity;
import com.dalrolor.ui.base.BaseActivity;

/**
 * @Title：就诊卡详情
 */
public class CardDetailActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout cardNumLayout, areaLayout, hospitalLayout;
	private TextView cardTypeView, cardNumView, titleView, autoView, nameView;
	private String editType, cardNum, cardId, extra4;
	private String hospitalName, hospitalCode;
	/**
	 * Passed to the hospital picker as "isfirst"; nothing in this class changes it.
	 */
	private String isFirst = "1";

	private static final int REQUEST_CHOOSE_AREA = 1001;

	/**
	 * -1 means the area is not known yet. It is set by the area chooser or read from the stored
	 * card on the first card-number tap.
	 */
	private int area = -1;
	private static final String EMPTY = "";
	private static final int REQUEST_INSURANCE_CARD = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews must run before loadExtras, because loadExtras writes into the views it finds.
		setContentView(R.layout.activity_carddetail);
		initViews();
		StringUtils.setupActivity(this);
		loadExtras();
		super.onCreate(savedInstanceState);
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		cardTypeView = (TextView) findViewById(R.id.edt_cardtype2);
		cardNumView = (TextView) findViewById(R.id.edt_cardnum2);
		titleView = (TextView) findViewById(R.id.textView2);
		cardNumLayout = (LinearLayout) findViewById(R.id.layout_cardnum2);
		areaLayout = (LinearLayout) findViewById(R.id.layout_area2);
		nameView = (TextView) findViewById(R.id.edt_name);
		hospitalLayout = (LinearLayout) findViewById(R.id.layout_hospital);
		autoView = (TextView) findViewById(R.id.tv_auto);

		areaLayout.setOnClickListener(this);
		hospitalLayout.setOnClickListener(this);
		cardNumLayout.setOnClickListener(this);
	}

	/**
	 * 加载传参
	 */
	private void loadExtras() {
		editType = getIntent().getStringExtra("extra");
		cardNum = getIntent().getStringExtra("extra2");
		cardId = getIntent().getStringExtra("extra3");
		extra4 = getIntent().getStringExtra("extra4");
		// editType must be non-null, since equals is called on it. An unmatched text leaves every
		// view as laid out.
		if (editType.equals("修改就诊卡")) {
			cardTypeView.setText("就诊卡");
			cardNumView.setText(cardNum);
			titleView.setText("就诊卡详情");

			// For 就诊卡, extra4 is shown as the hospital name; for the other three kinds, extra4
			// goes into nameView, which the area chooser later overwrites with a city.
			areaLayout.setVisibility(View.GONE);
			hospitalLayout.setVisibility(View.VISIBLE);
			autoView.setText(extra4);

		} else if (editType.equals("修改社保卡")) {
			cardTypeView.setText("社保卡");
			cardNumView.setText(cardNum);
			titleView.setText("社保卡详情");
			nameView.setText(extra4);

			areaLayout.setVisibility(View.VISIBLE);
			hospitalLayout.setVisibility(View.GONE);
		} else if (editType.equals("修改健康卡")) {
			cardTypeView.setText("健康卡");
			cardNumView.setText(cardNum);
			titleView.setText("健康卡详情");
			nameView.setText(extra4);

			areaLayout.setVisibility(View.VISIBLE);
			hospitalLayout.setVisibility(View.GONE);
		} else if (editType.equals("修改市民卡")) {
			cardTypeView.setText("市民卡");
			cardNumView.setText(cardNum);
			titleView.setText("市民卡详情");
			nameView.setText(extra4);

			areaLayout.setVisibility(View.VISIBLE);
			hospitalLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.layout_cardnum2:
				Intent i;
				/**
				 * 点击就诊卡类型对卡号进行修改
				 */
				if (editType.equals("修改就诊卡")) {
					// hospitalName is filled only by the hospital picker or this lookup. The
					// lookup finds the current user's card whose mid equals cardId; if none
					// exists, both name and code stay null.
					if (StringUtils.isEmpty(hospitalName)) {
						MedicalCard medicalcards = MedicalCardDao.queryOne(this, "userID=" + UserDao.getCurrentUser(this).uid + " AND mid=" + cardId, null, false);
						if (medicalcards != null) {
							hospitalName = medicalcards.hospitalName;
							hospitalCode = medicalcards.hospitalCode;
						}
					}
					i = new Intent(this, MedicalCardNumActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					i.putExtra("cardnum", "" + cardNum);
					i.putExtra("hospitalname", hospitalName);
					i.putExtra("hospitalcode", hospitalCode);
					startActivityForResult(i, 4444);
				} else if (editType.equals("修改社保卡")) {
					// The stored area is parsed only while area is -1. With no stored card it
					// stays -1 and is sent as "-1"; an area of 3 is sent as "3".
					if (area == -1) {
						MedicalCard medicalcards = MedicalCardDao.queryOne(this, "userID=" + UserDao.getCurrentUser(this).uid + " AND mid=" + cardId, null, false);
						if (medicalcards != null)
							area = Integer.parseInt(medicalcards.area);
					}
					// 1111, 2222 and 3333 tell the kinds apart, but onActivityResult handles all
					// three the same way.
					startCardEdit(AddInsurancecardActivity.class, 1111, editType, cardNum, cardId, area + EMPTY);
				} else if (editType.equals("修改健康卡")) {
					if (area == -1) {
						MedicalCard medicalcards = MedicalCardDao.queryOne(this, "userID=" + UserDao.getCurrentUser(this).uid + " AND mid=" + cardId, null, false);
						if (medicalcards != null)
							area = Integer.parseInt(medicalcards.area);
					}
					startCardEdit(AddInsurancecardActivity.class, 2222, editType, cardNum, cardId, area + EMPTY);
				} else if (editType.equals("修改市民卡")) {
					if (area == -1) {
						MedicalCard medicalcards = MedicalCardDao.queryOne(this, "userID=" + UserDao.getCurrentUser(this).uid + " AND mid=" + cardId, null, false);
						if (medicalcards != null)
							area = Integer.parseInt(medicalcards.area);
					}
					startCardEdit(AddInsurancecardActivity.class, 3333, editType, cardNum, cardId, area + EMPTY);
				}
				break;
			case R.id.layout_area2:
				openAreaChooser();
				break;
			case R.id.layout_hospital:
				startPicker(AutoPickActivity.class, REQUEST_INSURANCE_CARD,
						getString(R.string.pick_hospital), "filter", isFirst);
				break;
		}
	}

	/**
	 * 点击启动挑选医院
	 */
	private void startPicker(Class cls, int requestCode, CharSequence extra,
							 String filter, String isFirst) {
		Intent intent = new Intent(this, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("extra", extra);
		intent.putExtra("filter", filter);
		intent.putExtra("isfirst", isFirst);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 打开城市选择
	 */
	public void openAreaChooser() {
		Intent intent = new Intent(this, ChooseArea.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, REQUEST_CHOOSE_AREA);
	}

	/**
	 * 进行修改就诊卡、社保卡、健康卡、市民卡
	 */
	private void startCardEdit(Class cls, int requestCode, String editType,
							   String cardNum, String cardId, String st) {
		Intent i = new Intent(this, cls);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The edit type goes under "extraa", and the card id and area under "extra3" and "extra4".
		// The "" + prefix turns a null value into the text "null".
		i.putExtra("extraa", editType);
		i.putExtra("cardnum", "" + cardNum);
		i.putExtra("extra3", "" + cardId);
		i.putExtra("extra4", "" + st);
		startActivityForResult(i, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result from any card editor is forwarded unchanged as result, extra3 and extra4,
		// and this screen closes.
		if (requestCode == 1111 || requestCode == 2222 || requestCode == 3333) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent();
				String result = data.getStringExtra("result");
				String extra3 = data.getStringExtra("extra3");
				String extra4 = data.getStringExtra("extra4");

				intent.putExtra("result", result);
				intent.putExtra("extra3", extra3);
				intent.putExtra("extra4", extra4);

				setResult(RESULT_OK, intent);
				finish();

			}
		} else if (requestCode == 4444) {

			if (resultCode == RESULT_OK) {

				Intent intent = new Intent();

				String result = data.getStringExtra("result");
				String hospitalname = data.getStringExtra("hospitalname");
				String hospitalcode = data.getStringExtra("hospitalcode");

				intent.putExtra("result", result);
				// The card-number result also carries this screen's cardId as "pkcard", plus the
				// hospital name and code that the editor returned.
				intent.putExtra("pkcard", cardId);

				intent.putExtra("hospitalname", hospitalname);
				intent.putExtra("hospitalcode", hospitalcode);

				setResult(RESULT_OK, intent);
				finish();
			}

		} else if (requestCode == REQUEST_CHOOSE_AREA && resultCode == RESULT_OK) {
			// A missing "areaid" gives -1, which makes the next card-number tap read the area from
			// the stored card again.
			int area1 = data.getIntExtra("areaid", -1);
			String chooseCity = data.getStringExtra("choosecity");
			area = area1;
			nameView.setText(chooseCity);
		} else if (requestCode == REQUEST_INSURANCE_CARD && resultCode == RESULT_OK) {
			// The picker returns the hospital name as a CharSequence under "result"; it is kept as
			// text and also shown in autoView.
			hospitalName = data.getCharSequenceExtra("result").toString();
			hospitalCode = data.getStringExtra("hospitalcode");
			autoView.setText(data.getCharSequenceExtra("result"));
		}
		// super.onActivityResult runs after this class has handled every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
