/*
 * Crops a picture whose path arrives in the "data" extra and uploads the result as the headshot of
 * the Family passed in the "family" extra. initView decodes the file and hands it to a CropImage
 * bound to cropImageView. The OK button crops the image, saves it locally, checks the network and
 * posts the file with uid, ticket and riid. onResponse stores the returned family record, updates
 * the current user's headshot when the record is self-registered, posts it on EventBus and returns
 * the cropped path as the activity result. uploadCall is shared, so a new upload cancels the
 * previous one and onDestroy cancels any pending one.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ab.view.cropimage.CropImage;
import com.ab.view.cropimage.CropImageView;
import com.dalrolor.R;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.utils.BitmapUtils;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Call;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CropImageForFriendActivity extends BaseActivity implements View.OnClickListener, HttpHelper.HttpCallback {
    private static final String TAG = "CropImageForFriendActiv";
    public static final int REQUEST_CODE=1;
    private Button cancelBtn;
    private Button okBtn;
    private Button rotateLeft;
    private Button rotateRight;
    private CropImage cropImage;
    private Bitmap bitmap;
    private CropImageView cropImageView;
    /**
     * Set when OK is pressed and read again in onResponse, which returns it as the result path.
     */
    String croppedPath;
    private String imagePath = "CropImageForFriendActivity";
    /**
     * Its id is sent as riid, and its userId is copied onto the record the server returns.
     */
    private Family family;
    /**
     * The latest upload request, kept so cancelUpload can abort it before a new post or on
     * destroy.
     */
    private Call uploadCall;
    /**
     * Filled from the display metrics in initScreenSize before the image is loaded.
     */
    public int screenWidth = 0;
    public int screenHeight = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);
        initView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the field is cleared; the bitmap object itself is not recycled here.
        if (bitmap != null) {
            bitmap = null;
        }
    }

    /**
     * Reads both extras, wires the four buttons to onClick and loads the image. A null bitmap, or
     * any exception while decoding, shows a toast and finishes the activity instead of starting a
     * crop.
     */
    private void initView() {
        initScreenSize();
        imagePath = getIntent().getStringExtra("data");
        family = (Family) getIntent().getSerializableExtra("family");
        Logger.debug(TAG,"将要进行裁剪的图片的路径是 = "+imagePath);
        cropImageView = (CropImageView) findViewById(R.id.crop_image);
        okBtn = (Button) findViewById(R.id.okBtn);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);
        rotateLeft = (Button) findViewById(R.id.rotateLeft);
        rotateRight = (Button) findViewById(R.id.rotateRight);

        okBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        rotateLeft.setOnClickListener(this);
        rotateRight.setOnClickListener(this);
        File f = new File(imagePath);
        try {
            bitmap = BitmapUtils.decodeFile(f, 1, 500, 500);
            if (bitmap == null) {
                Toast.makeText(this, "没有找到图片", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                setCropBitmap(bitmap);
            }
        } catch (Exception e) {
            Toast.makeText(this, "没有找到图片", Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    private void initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /**
     * Resets the view, gives it the bitmap and creates a fresh CropImage on it, replacing any
     * earlier one; crop then starts the crop session on that same bitmap.
     */
    private void setCropBitmap(Bitmap bit) {
        cropImageView.clear();
        cropImageView.setImageBitmap(bit);
        cropImageView.setImageBitmapResetBase(bit, true);
        cropImage = new CropImage(this, cropImageView, cropHandler);
        cropImage.crop(bit);
    }

    private Handler cropHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.okBtn:
                // The cropped image is saved before the network check, so a local file is written
                // even when the upload is then skipped.
                Bitmap bitmap = cropImage.cropAndSave();
                String path = cropImage.saveToLocal(bitmap);
                croppedPath = path;
                Logger.info(TAG,"裁剪后图片的路径是 = "+croppedPath);
                if (!NetworkUtils.isConnected(this)) {
                    ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                    return;
                }
                File image = new File(croppedPath);
                uploadImage(image);
                break;

            case R.id.cancelBtn:
                finish();
                break;

            case R.id.rotateLeft:
                // A 270-degree turn equals 90 degrees the other way, so the two buttons rotate in
                // opposite directions.
                cropImage.startRotate(270f);
                break;

            case R.id.rotateRight:
                cropImage.startRotate(90f);
                break;

            default:
                break;
        }
    }

    /**
     * Only sets RESULT_OK with the path under "data"; the caller still has to finish the activity.
     */
    private void returnResult(String path) {
        Intent intent = new Intent();
        intent.putExtra("data", path);
        setResult(RESULT_OK, intent);
    }

    private void uploadImage(File file) {
        // The loading indicator goes up before the request, and onFailure and onResponse take it
        // down.
        showLoading(this);
        try {
            cancelUpload();
            Logger.debug(TAG, file.getName());
            // For "/dir/abc.jpg" the substring below yields "abc". A path with no dot gives -1 as
            // the end index, so substring throws and the catch prints the exception.
            String fileName = file.getAbsolutePath();
            //获取不带后缀名的文件名
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf("."));
            // This activity is the callback, so the result comes back through onFailure or
            // onResponse.
            uploadCall = HttpHelper.postFile(ApiUrls.uploadRelativeHeadshot, buildUploadParams(), file, fileName, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private UserInfo getCurrentUser() {
        return UserDao.getUser(this);
    }
    private boolean isResponseOk(String resp) throws IOException {
        return JsonParseUtil.isStatusOk(resp);
    }
    /**
     * Reads "data" as a plain URL string, stores it as the family's headshotUrl and writes the
     * family through FamilyDao.
     */
    private void handleAvatarResponse(String resp) {
        JSONObject jobj = JsonParseUtil.parseObject(resp);
        Logger.debug(TAG, "上传亲友头像返回=" + jobj);
        String avatarUrl = jobj.optString("data");
        family.headshotUrl = avatarUrl;
        FamilyDao.update(this, family);
    }

    /**
     * Form fields for the upload: the current user's uid and ticket, plus the family member's id
     * as the string riid.
     */
    private HashMap buildUploadParams() {
        UserInfo currentUser = getCurrentUser();
        String uid = currentUser.getUid();
        String ticket = currentUser.getTicket();
        HashMap params = new HashMap();
        params.put("uid", uid);
        params.put("ticket", ticket);
        params.put("riid", String.valueOf(family.id));
        return params;
    }

    /**
     * Skips a call that is absent or already cancelled, so repeated calls do nothing extra.
     */
    private void cancelUpload() {
        if (uploadCall != null && !uploadCall.isCanceled()) {
            uploadCall.cancel();
        }
    }
    @Override
    protected void onDestroy() {
        // Aborts any upload still in flight before the activity is torn down.
        cancelUpload();
        super.onDestroy();
    }
    @Override
    public void onFailure(Call httpCall, IOException e) {
        Logger.debug(TAG, " onFailure : " + httpCall.toString());
        hideLoading();
    }

    @Override
    public void onResponse(Call httpCall, Response httpResponse) throws IOException {
        // Hidden first, so every path below, including a JSON error, ends with the indicator gone.
        hideLoading();
        Logger.debug(TAG, " onResponse : " + httpResponse.toString());
        // A response body can be read only once, so it is kept in resp for both the parse and the
        // status check.
        String resp = httpResponse.body().string();
        Logger.debug(TAG,"上传亲友头像返回实体为＝"+resp);
        try {
            // Parsing happens before the success check, so a body that is not JSON goes to the
            // catch and shows "上传失败" whatever the HTTP status.
            JSONObject jo = new JSONObject(resp);
            if (httpResponse.isSuccessful() && isResponseOk(resp)) {
                Family result = JsonParseUtil.parseFamilyMember(jo.optJSONObject("data"));
                // The parsed record takes userId from the local family before it is stored.
                result.userId = family.userId;
                FamilyDao.update(this,result);
                UserInfo current = UserDao.getUser(this);
                // When isRegBySelf is 1, the new headshot is also written to the current user's
                // "headshoturl" column.
                if (result.isRegBySelf == 1) {
                    current.headshotUrl = result.headshotUrl;
                    UserDao.update(this, current, "headshoturl");
                }
                EventBus.getInstance().post(true, result);
                returnResult(croppedPath);
                finish();
            } else {
                    // Errors accepted by showCrowdedOfflineIfNeeded stop here without showing the server's
                    // "msg".
                    if(showCrowdedOfflineIfNeeded(resp)){
                        return;
                    }
                // getString throws JSONException when "msg" is missing, which also falls through
                // to the failure toast.
                showToast(this, jo.getString("msg"),true);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            showToast(this, "上传失败", true);
        }

    }
}
