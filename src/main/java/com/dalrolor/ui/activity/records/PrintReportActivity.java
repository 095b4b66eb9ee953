package com.dalrolor.ui.activity.records;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.b.a.b.c_2;
import com.b.a.b.a.d_2;
import com.b.a.b.c.b_2;
import com.dalrolor.R;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.common.tools.Logger;
import com.dalrolor.ui.base.BaseActivity;

public class PrintReportActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "PrintReportActivity";

	private c_2 qrOptions;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_print);
		ImageView qrView = (ImageView)findViewById(R.id.img_qr_url);
		findViewById(R.id.backBtn).setOnClickListener(this);
        // buildOptions also assigns qrOptions itself, so this line stores the same object. Passing
        // true selects ARGB_8888 bitmaps, and false would select RGB_565.
        qrOptions = buildOptions(true, d_2.NONE_SAFE);
		String qrUrl = getQrUrl();
		ImageLoaderHelper.display(qrUrl, qrView, qrOptions);
	}
	
	/**
	 * Null when the intent has no "qr_url" extra. The value is passed to ImageLoaderHelper.display
	 * unchanged.
	 */
	private String getQrUrl() {
		String qrUrl = getIntent().getStringExtra("qr_url");
		Logger.log(TAG, " qrUrl : " + qrUrl);
		return qrUrl;
	}
	
    private c_2 buildOptions(boolean cacheInMemory, d_2 cacheMode) {
        qrOptions = new c_2.a_2().d(true).e(true)
                .a(cacheMode).a(new b_2(300))
                .a(cacheInMemory ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565)
                .d();
        return qrOptions;
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backBtn:
				finish();
				break;
			default:
				break;
		}
	}
}
