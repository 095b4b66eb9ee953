/*
 * Shows a QR code image whose address comes from the "qr_url" extra, loaded through
 * ImageLoaderHelper with options built in onCreate. The back button finishes the screen and the
 * print-guide text opens PrintReportGuideActivity.
 */
package com.dalrolor.ui.activity.records;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dalrolor.R;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.common.log.Logger;
import com.dalrolor.ui.activity.user.PrintReportGuideActivity;
import com.dalrolor.ui.base.BaseActivity;

public class PrintReportActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "PrintReportActivity";

	private DisplayImageOptions qrOptions;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_print);
		ImageView qrView = (ImageView)findViewById(R.id.img_qr_url);
		findViewById(R.id.backBtn).setOnClickListener(this);
		findViewById(R.id.tv_print_guide).setOnClickListener(this);
        qrOptions = buildOptions(true, ImageScaleType.NONE_SAFE);
		// A missing extra gives a null URL, which is logged and passed on to the loader as is.
		String qrUrl = getQrUrl();
		ImageLoaderHelper.display(qrUrl, qrView, qrOptions);
	}
	
	private String getQrUrl() {
		String qrUrl = getIntent().getStringExtra("qr_url");
		Logger.log(TAG, " qrUrl : " + qrUrl);
		return qrUrl;
	}
	
    /**
     * Stores the options in qrOptions as well as returning them. cacheInMemory only picks the
     * bitmap format, ARGB_8888 at four bytes a pixel when true and RGB_565 at two when false; disk
     * caching is always on, EXIF orientation is honoured and images fade in over 300 ms.
     */
    private DisplayImageOptions buildOptions(boolean cacheInMemory, ImageScaleType cacheMode) {
        qrOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).considerExifParams(true)
                .imageScaleType(cacheMode).displayer(new FadeInBitmapDisplayer(300))
                .bitmapConfig(cacheInMemory ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565)
                .build();
        return qrOptions;
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backBtn:
				finish();
				break;
			case R.id.tv_print_guide:
				startActivity(new Intent(this, PrintReportGuideActivity.class));
				break;
			default:
				break;
		}
	}
}
