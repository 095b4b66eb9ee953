/*
 * Shows the current user's card: the avatar and QR code images are loaded by ImageLoaderHelper,
 * alongside the recommendation number and the nickname. The user is read once from
 * UserDao.getCurrentUser before the views are bound. refreshName and getCardNumber query
 * separately for a user matching "state=0".
 */
package com.dalrolor.ui.activity.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dalrolor.R;
import com.dalrolor.dao.UserDao;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.base.BaseActivity;

public class ZxingCardActivity extends BaseActivity {

	private TextView nameView, numberView;
	private ImageView avatarView, qrImageView;
	private DisplayImageOptions displayOptions;
	private UserInfo currentUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zxing_card);
		StringUtils.initStatusBar(this);
		initViews();
	}

	private void initViews() {
		// The user must be loaded before bindData, which reads its fields.
		currentUser = getCurrentUser();
		avatarView = (ImageView) findViewById(R.id.img_myself_thumbnail);
		nameView = (TextView) findViewById(R.id.textview1);
		qrImageView = (ImageView) findViewById(R.id.zxing_image);
		numberView = (TextView) findViewById(R.id.textview3);

		// Passing true selects ARGB_8888; NONE_SAFE is used as the scale type.
		displayOptions = buildDisplayOptions(true, ImageScaleType.NONE_SAFE);
		bindData();
	}

	private DisplayImageOptions buildDisplayOptions(boolean isRGB, ImageScaleType cacheMode) {
		// Also assigns the field, so each call replaces the options both images use; images are
		// cached on disk, follow EXIF orientation and fade in over 300 ms.
		displayOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).considerExifParams(true).imageScaleType(cacheMode)
				.displayer(new FadeInBitmapDisplayer(300)).bitmapConfig(isRGB ? Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565).build();
		return displayOptions;
	}

	private void bindData() {
		// Avatar and QR image share the same display options.
		ImageLoaderHelper.displayImage(currentUser.headshotUrl, avatarView, displayOptions);
		ImageLoaderHelper.displayImage(currentUser.recommendQrCodeUrl, qrImageView, displayOptions);
		numberView.setText(currentUser.recommendNumber);
		nameView.setText(currentUser.nickname);
	}

	private void refreshName() {
		// Leaves the shown name unchanged when no user matches "state=0".
		UserInfo user = UserDao.queryUser(this, "state=0", null, false);
		if (user != null) {
			nameView.setText(user.nickname);
		}
	}

	private String getCardNumber() {
		// Stays empty when no user matches; otherwise it holds that user's id.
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
