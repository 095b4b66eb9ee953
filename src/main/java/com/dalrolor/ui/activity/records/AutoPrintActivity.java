/*
 * Fetches the self-service report print codes for the user and shows them as a barcode and/or a QR
 * code. loadBarcodeImages sends the "params" intent extra through requestMraidStatus. On success,
 * the callback posts view updates to handler4. Each item in the "data" array is routed by its
 * "type": "0" goes to the first image view and "1" to the second, and the title text names the
 * codes shown. On a non-OK status, the response goes to showCrowdedOfflineIfNeeded, and if that
 * does not handle it, the server "msg" is shown as a toast. The back button closes the screen, and
 * the usage text opens InstructionsActivity.
 */
package com.dalrolor.ui.activity.records;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dalrolor.R;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RegistrationApi;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.activity.user.InstructionsActivity;
import com.dalrolor.ui.base.BaseActivity;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述： 自助报告打印， 展示用户自助条形码和二维码
 */
public class AutoPrintActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "AutoPrintActivity";

	private ImageView barcodeImageView;
	private ImageView barcodeImageView2;
	private TextView usageDescriptionView;
	private TextView titleBroadView;

	private static final String BARCODE_URL = ApiUrls.baseUrl + "/api/report/getbarcodeimage";
	/**
	 * Client for the MEDICAL API type; its requestMraidStatus call supplies the code image paths.
	 */
	private RegistrationApi apiService = (RegistrationApi) new RequestBuilder<>().build(RequestBuilder.ApiType.MEDICAL);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before initViews because the findViewById calls need it, and
		// loadBarcodeImages then writes into the views that initViews binds.
		setContentView(R.layout.activity_auto_prin);
		initViews();
		loadBarcodeImages();
		super.onCreate(savedInstanceState);
	}



	private void initViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		barcodeImageView = (ImageView) findViewById(R.id.image_barcode);
		barcodeImageView2 = (ImageView) findViewById(R.id.image_barcode2);
		usageDescriptionView = (TextView) findViewById(R.id.tv_usedescripter);
		titleBroadView = (TextView) findViewById(R.id.tv_titlebroad);

		// The usage description text works as a link; onClick opens the instructions screen for
		// it.
		usageDescriptionView.setOnClickListener(this);
	}

	private String getParamsExtra() {
		// The raw "params" extra is passed unchanged as the request argument; it is null if the
		// launching intent did not carry it.
		return getIntent().getStringExtra("params");
	}

	private void loadBarcodeImages() {
		// The loading indicator opened here is closed first thing in both callbacks, so it goes
		// away whether the request fails or answers.
		showLoading(this);
		apiService.requestMraidStatus(this, getParamsExtra(), new HttpHelper.HttpCallback() {

			@Override
			public void onFailure(Call call, IOException e) {
				hideLoading();
				Logger.debug(TAG, "获取自助报告打印条形码/二维码地址----失败");
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				hideLoading();
				final String responseStr = response.body().string();
				Logger.info(TAG, "获取自助报告打印条形码/二维码地址----成功" + "response: "
						+ responseStr);
				try {
					// Both the HTTP result and the status field in the body must be OK; otherwise
					// the else branch shows the offline screen or a message.
					if (response.isSuccessful()
							&& JsonParseUtil.isStatusOk(responseStr)) {
						JSONObject jsonObject = new JSONObject(responseStr);
						String responseData = jsonObject.getString("data");
						// "data" must be a JSON array. If it is missing or of another type,
						// getString or getJSONArray throws JSONException, which the catch below
						// only prints, leaving the images hidden.
						final JSONArray jsonStrArr = jsonObject.getJSONArray("data");
						// The image and title changes are not made in this callback; they run in a
						// runnable posted to handler4.
						handler4.post(new Runnable() {
							@Override
							public void run() {
								// With exactly two entries, each one goes to the view matching its
								// type, e.g. [{type "0"}, {type "1"}] shows both views, and the
								// combined title is set even if a type is unknown. Array lengths
								// other than 1 or 2 change nothing on screen.
								if(jsonStrArr.length() == 2){
									for (int i = 0; i < jsonStrArr.length(); i++) {
										JSONObject jsonItemArray = (JSONObject) jsonStrArr.opt(i);
										if(jsonItemArray.optString("type").equals("0")){
											barcodeImageView.setVisibility(View.VISIBLE);
											ImageLoaderHelper
													.displayImage(jsonItemArray.optString("imagepath"), barcodeImageView,
															createDisplayOptions());
										}else if(jsonItemArray.optString("type").equals("1")){
											barcodeImageView2.setVisibility(View.VISIBLE);
											ImageLoaderHelper
													.displayImage(jsonItemArray.optString("imagepath"), barcodeImageView2,
															createDisplayOptions());
										}
									}
									titleBroadView.setText("扫描条形码或者二维码即可打印报告");
								}else if(jsonStrArr.length() == 1){
									JSONObject jsonItemArray = (JSONObject) jsonStrArr.opt(0);
									if(jsonItemArray.optString("type").equals("0")){
										barcodeImageView.setVisibility(View.VISIBLE);
										ImageLoaderHelper
												.displayImage(jsonItemArray.optString("imagepath"), barcodeImageView,
														createDisplayOptions());
										titleBroadView.setText("扫描条形码即可打印报告");
									}else if(jsonItemArray.optString("type").equals("1")){
										barcodeImageView2.setVisibility(View.VISIBLE);
										ImageLoaderHelper
												.displayImage(jsonItemArray.optString("imagepath"), barcodeImageView2,
														createDisplayOptions());
										titleBroadView.setText("扫描二维码即可打印报告");
									}

								}
							}
						});

					} else {
						// When showCrowdedOfflineIfNeeded returns true it has taken over the response, so no
						// toast is shown.
						if (showCrowdedOfflineIfNeeded(responseStr)){
						}else{
							// parseObject can give null for an unparseable body, in which case an
							// empty message is toasted.
							JSONObject jsonObject = JsonParseUtil.parseObject(responseStr);
							String msg = "";
							if (jsonObject != null) {
								msg = jsonObject.optString("msg");
							}
							showToast(AutoPrintActivity.this, msg, true);
						}
					}
				} catch (Exception e) {
					// Any parse or view error is only printed; the user gets no toast.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Shows the unsupported layout when the response is not valid and hides it when it is.
	 */
	private void setUnsupportedLayoutVisible(boolean isResponseValid) {
		if (isResponseValid) {
			findViewById(R.id.layout_unsurpport).setVisibility(View.GONE);
		} else {
			findViewById(R.id.layout_unsurpport).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A new options object is built for each image: an empty URI shows empty_photo, images are
	 * cached in memory and on disk, and they fade in over 300 ms.
	 */
	private DisplayImageOptions createDisplayOptions() {
		return new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.empty_photo)
		.cacheInMemory(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.displayer(new FadeInBitmapDisplayer(300))
		.cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}

	/**
	 * Same status check that the response callback applies to the body.
	 */
	private boolean isResponseValid(String responseStr) {
		return JsonParseUtil.isStatusOk(responseStr);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		}
		if (v.getId() == R.id.tv_usedescripter) {
			Intent intent = new Intent(AutoPrintActivity.this, InstructionsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}

	}

}
