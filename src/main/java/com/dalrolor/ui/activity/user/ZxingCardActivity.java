package com.dalrolor.ui.activity.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.b.a.b.a.d_2;
import com.b.a.b.c.b_2;
import com.b.a.b.c_2;
import com.dalrolor.R;
import com.dalrolor.dao.UserDao;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.base.BaseActivity;

public class ZxingCardActivity extends BaseActivity {

	private TextView nameView, numberView;
	private ImageView avatarView, qrImageView;
	private c_2 displayOptions;
	private UserInfo currentUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zxing_card);
		StringUtils.initStatusBar(this);
		initViews();
	}

	private void initViews() {
		currentUser = getCurrentUser();
		avatarView = (ImageView) findViewById(R.id.img_myself_thumbnail);
		nameView = (TextView) findViewById(R.id.textview1);
		qrImageView = (ImageView) findViewById(R.id.zxing_image);
		numberView = (TextView) findViewById(R.id.textview3);

		displayOptions = buildDisplayOptions(true, d_2.NONE_SAFE);
		bindData();
	}

	private c_2 buildDisplayOptions(boolean isRGB, d_2 cacheMode) {
		displayOptions = new c_2.a_2().d(true).e(true).a(cacheMode)
				.a(new b_2(300)).a(isRGB ? Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565).d();
		return displayOptions;
	}

	private void bindData() {
		ImageLoaderHelper.displayImage(currentUser.avatarUrl, avatarView, displayOptions);
		ImageLoaderHelper.displayImage(currentUser.qrCodeUrl, qrImageView, displayOptions);
		numberView.setText(currentUser.number);
		nameView.setText(currentUser.name);
	}

	private void refreshName() {
		UserInfo user = UserDao.queryUser(this, "state=0", null, false);
		if (user != null) {
			nameView.setText(user.name);
		}
	}

	private String getCardNumber() {
		String cardNo = "";
		UserInfo user = UserDao.queryUser(this, "state=0", null, false);
		if (user != null) {
			cardNo = user.getUserId();
		}
		return cardNo;
	}

	private UserInfo getCurrentUser() {
		return UserDao.getCurrentUser(this);
	}
}
