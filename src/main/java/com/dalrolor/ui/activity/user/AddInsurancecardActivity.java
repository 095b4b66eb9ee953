/*
 * Edits one card number for a social-security, health or citizen card and returns it to the caller
 * as "result". The label and hint come from the "extra2" type or, when that is absent, from the
 * "extraflag" edit text. The same choice drives the complete button's checks, which reject an
 * empty number and one shorter than five characters. Those checks come before a network check, and
 * only then does it return. A TextWatcher shows the clear button only while the field holds text.
 * Cancel finishes without setting a result.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.utils.AppUtils;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.CustomToast;

public class AddInsurancecardActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
	private static final String TAG = "AddInsurancecardActivity";

	private TextView cancelText;
	private TextView completeText;
	private EditText cardNumEdit;// 卡号
	private ImageButton clearButton;

	private CharSequence tempText;
	private TextView titleText;
	private String type;// 判断跳转过来的是什么
	private String cardNum;// 卡号
	private String extra3Value;

	private String extraValue;
	private String pendingValue;
	private String extraFlag;// 判断跳转过来的是单纯的添加还是用户修改

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activityuser_addinsurancecard);
		initViews();
		loadIntentData();
	}

	private void initViews() {
		titleText = (TextView) this.findViewById(R.id.textView2);
		cancelText = (TextView) this.findViewById(R.id.tv_cancel);
		completeText = (TextView) this.findViewById(R.id.tv_complete);
		cancelText.setOnClickListener(this);
		completeText.setOnClickListener(this);
		cardNumEdit = (EditText) this.findViewById(R.id.edt_sfzNum);
		// Reads the static FriendInfoActivity.currentFamily, so that field must be set before this
		// activity is created.
		FamilyDao.query(this,
				"familyid=" + FriendInfoActivity.currentFamily.id, null, false);
		// The listener is attached here, and clearButton is bound before loadIntentData runs, so
		// the first text change can already toggle it.
		cardNumEdit.addTextChangedListener(this);
		clearButton = (ImageButton) this.findViewById(R.id.ib_clear);
		clearButton.setOnClickListener(this);
	}

	private void loadIntentData() {
		type = getIntent().getStringExtra("extra2");
		cardNum = getIntent().getStringExtra("cardnum");
		extraFlag = getIntent().getStringExtra("extraflag");
		// Setting the text fires afterTextChanged, so the clear button starts visible for a
		// prefilled number and hidden for a null or empty one.
		cardNumEdit.setText(cardNum);

		// A type takes precedence over the edit flag; with neither, or with an unmatched value,
		// the layout's hint and title stay.
		if (!AppUtils.isEmpty(type)) {
			if (Integer.parseInt(type) == 2) {
				cardNumEdit.setHint("请输入社保卡号");
				titleText.setText("社保卡");
			} else if (Integer.parseInt(type) == 3) {
				cardNumEdit.setHint("请输入健康卡号");
				titleText.setText("健康卡");
			} else if (Integer.parseInt(type) == 4) {
				cardNumEdit.setHint("请输入市民卡号");
				titleText.setText("市民卡");
			}
		} else {
			if (!AppUtils.isEmpty(extraFlag)) {
				if (extraFlag.equals("修改社保卡")) {
					cardNumEdit.setHint("请输入社保卡号");
					titleText.setText("社保卡");
				} else if (extraFlag.equals("修改健康卡")) {
					cardNumEdit.setHint("请输入健康卡号");
					titleText.setText("健康卡");
				} else if (extraFlag.equals("修改市民卡")) {
					cardNumEdit.setHint("请输入市民卡号");
					titleText.setText("市民卡");
				}
			}
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_cancel:
			finish();
			break;
		case R.id.tv_complete:
			String inputCardNum = cardNumEdit.getText().toString();
			// First pass: an empty number is rejected with a kind-specific toast; a type outside 2
			// to 4 or an unmatched flag skips this check.
			if (!AppUtils.isEmpty(type)) {
				if (Integer.parseInt(type) == 2) {
					if (AppUtils.isEmpty(inputCardNum)) {
						CustomToast.showText(this, "请输入社保卡号", Toast.LENGTH_SHORT);
						return;
					}
				} else if (Integer.parseInt(type) == 3) {
					if (AppUtils.isEmpty(inputCardNum)) {
						CustomToast.showText(this, "请输入健康卡号", Toast.LENGTH_SHORT);
						return;
					}
				} else if (Integer.parseInt(type) == 4) {
					if (AppUtils.isEmpty(inputCardNum)) {
						CustomToast.showText(this, "请输入市民卡号", Toast.LENGTH_SHORT);
						return;
					}
				}
			} else {
				if (!AppUtils.isEmpty(extraFlag)) {
					if (extraFlag.equals("修改社保卡")) {
						if (AppUtils.isEmpty(inputCardNum)) {
							CustomToast.showText(this, "请输入社保卡号", Toast.LENGTH_SHORT);
							return;
						}
					} else if (extraFlag.equals("修改健康卡")) {
						if (AppUtils.isEmpty(inputCardNum)) {
							CustomToast.showText(this, "请输入健康卡号", Toast.LENGTH_SHORT);
							return;
						}
					} else if (extraFlag.equals("修改市民卡")) {
						if (AppUtils.isEmpty(inputCardNum)) {
							CustomToast.showText(this, "请输入市民卡号", Toast.LENGTH_SHORT);
							return;
						}
					}
				}
			}

			// Second pass: fewer than five characters is rejected, so "1234" fails and "12345"
			// passes; kinds not matched above skip this too, so any text, even empty, can be
			// returned.
			if (!AppUtils.isEmpty(type)) {
				if (Integer.parseInt(type) == 2) {
					if (inputCardNum.length() < 5) {

						CustomToast.showText(this, "社保卡号错误，请重新输入", Toast.LENGTH_SHORT);
						return;
					}
				} else if (Integer.parseInt(type) == 3) {
					if (inputCardNum.length() < 5) {
						CustomToast.showText(this, "健康卡号错误，请重新输入", Toast.LENGTH_SHORT);
						return;
					}
				} else if (Integer.parseInt(type) == 4) {
					if (inputCardNum.length() < 5) {
						CustomToast.showText(this, "市民卡号错误，请重新输入", Toast.LENGTH_SHORT);
						return;
					}
				}
			} else {
				if (!AppUtils.isEmpty(extraFlag)) {
					if (extraFlag.equals("修改社保卡")) {
						if (inputCardNum.length() < 5) {
							CustomToast.showText(this, "社保卡号错误，请重新输入", Toast.LENGTH_SHORT);
							return;
						}
					} else if (extraFlag.equals("修改健康卡")) {
						if (inputCardNum.length() < 5) {
							CustomToast.showText(this, "健康卡号错误，请重新输入", Toast.LENGTH_SHORT);
							return;
						}
					} else if (extraFlag.equals("修改市民卡")) {
						if (inputCardNum.length() < 5) {
							CustomToast.showText(this, "市民卡号错误，请重新输入", Toast.LENGTH_SHORT);
							return;
						}
					}
				}
			}

			// 判断网络情况
			if (!NetworkUtils.isNetworkAvailable(this)) {
				CustomToast.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
				return;
			}
			Intent intent = new Intent();
			String extra3 = getIntent().getStringExtra("extra3");
			// Only the number goes back; Add2InsuranceCardActivity reads it with
			// getCharSequenceExtra under request code 50021.
			intent.putExtra("result", inputCardNum);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.ib_clear:
			// Clearing the field fires afterTextChanged, which hides this button again.
			cardNumEdit.setText("");
			break;

		default:
			break;
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Keeps the clear button visible only while the field holds text.
		if (AppUtils.isEmpty(cardNumEdit.getText())) {
			clearButton.setVisibility(View.GONE);
		} else {
			clearButton.setVisibility(View.VISIBLE);
		}
	}
}
