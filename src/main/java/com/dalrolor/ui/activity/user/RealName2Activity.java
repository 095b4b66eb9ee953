/*
 * Lets the user enter and verify the ID number of a family member, who is shown by name. loadData
 * reads the name, the position ("id") and the member id from the intent, and fills the number
 * field from the stored FamilyDao row. On complete, the upper-cased number must be non-empty,
 * exactly 18 characters long and pass IdCardValidator before verifyRealName sends it. A good reply
 * saves the returned member, starts updateIdCard, returns fid, position, the number and
 * isrealname=true to the caller, and closes the screen. updateIdCard later overwrites the stored
 * row, keeping its local id, and posts the change through ChangeNotifier.
 */
package com.dalrolor.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.common.helper.ChangeNotifier;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.IdCardValidator;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.entities.Family;
import com.dalrolor.net.FamilyApi;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.net.RequestBuilder.ApiType;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改身份证
 */
public class RealName2Activity extends BaseActivity implements TextWatcher, View.OnClickListener {

    private static final String TAG = "RealName2Activity";
    private TextView nameView;
    private EditText cidView;
    private ImageButton clearButton;
    private Button confirmButton;

    private Call verifyCall;

    //接收参数
    private String familyId;
    /**
     * Read from the int extra "id" (10000 when it is absent) and returned unchanged as "position".
     */
    private int memberId;
    private Intent intent;

    // ---Request--- //
    private FamilyApi familyApi = new RequestBuilder<FamilyApi>().build(ApiType.FAMILY);

    /**
     * When a result arrives with this code and RESULT_OK, its "result" string is copied into the
     * ID field.
     */
    private int requestCodeScan = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.real_name2);
        initViews();
        loadData();
        super.onCreate(savedInstanceState);
    }

    public void initViews(){
        nameView = (TextView) findViewById(R.id.edt_name);
        cidView = (EditText) findViewById(R.id.edt_cid);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        clearButton = (ImageButton) findViewById(R.id.ib_clear);

        //完成
        findViewById(R.id.tv_complete).setOnClickListener(this);
        //清除身份证
        clearButton.setOnClickListener(this);
        //返回
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        // This watcher drives afterTextChanged, which shows or hides the clear button.
        cidView.addTextChangedListener(this);

        confirmButton.setOnClickListener(this);
    }

    public void loadData(){
        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        memberId = intent.getIntExtra("id",10000);
        // The member's id comes as the int "fid" or as the String "extra".
        familyId = intent.hasExtra("fid") ? "" + intent.getIntExtra("fid", 0) : intent.getStringExtra("extra");
        // With neither, null becomes the text "null" through String.valueOf, which sqlEscapeString
        // quotes as familyid='null'.
        Family entity = FamilyDao.queryOne(this,"familyid="+DatabaseUtils.sqlEscapeString(String.valueOf(familyId)),null,false);
        if (entity!=null){
            // Setting the stored number here also fires afterTextChanged, so the clear button
            // appears when a number was prefilled.
            cidView.setText(entity.cid);
        }
        nameView.setText(name);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.tv_cancel://返回
                finish();
                break;

            case R.id.tv_complete://完成
                String title = nameView.getText().toString();//家庭成员姓名
                // Upper-casing means a lowercase final letter is validated and sent in upper case.
                String cid = cidView.getText().toString().toUpperCase();
                if (StringUtils.isEmpty(cid)){
                    ToastHelper.showTextRes(RealName2Activity.this, R.string.nocid, Toast.LENGTH_SHORT);
                    break;
                }
               // Only exactly 18 characters pass. A 15-digit number, for example, is rejected here
               // before the validator runs.
               if (cid.length() != 18){
                    ToastHelper.showText(this,"身份证号码填写错误，请重新输入",Toast.LENGTH_SHORT);
                    break;
                }
               // A new validator is made on each tap, and it is reset after a failed check.
               IdCardValidator validator = new IdCardValidator();
               if (validator.isValid(cid)) {
                    ToastHelper.showText(this,"身份证号码正确",Toast.LENGTH_SHORT);
                   Logger.debug(TAG, "-----验证亲友实名认证----"+" "+ familyId + "----"+cid);
                   // The verify response stores the verified member, starts updateIdCard and
                   // closes the screen on success. "" + familyId turns a null id into "null".
                   verifyRealName( "" + familyId, cid);
                } else {
                    // 认证失败
                   validator.reset();
                    ToastHelper.showText(this,"认证失败，请输入真实合法的身份证号码。",Toast.LENGTH_SHORT);
               }
                break;

            case R.id.ib_clear://清除身份证
                cidView.setText("");
                break;
            default:
                break;
        }

    }


    //实名认证接口
    public void verifyRealName(String id , String cid){
        // The loading view is shown before the request and hidden in both callbacks.
        showLoading(this);
        cancelRequest();
        familyApi.verifyRealName(this, id, cid, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call request, IOException e) {
            // A failed request only hides the loading view; no message is shown.
            hideLoading();
             }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideLoading();
                String response1 = response.body().string();
                JSONObject j;
                Logger.debug(TAG, "-----验证亲友实名认证---- " + response1 );
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(response1)) {
                    ToastHelper.showText(RealName2Activity.this,"成功实名验证",Toast.LENGTH_SHORT);
                    // updateidcard starts only now, so its reply, saved last, carries the member
                    // as verified too.
                    FamilyDao.save(RealName2Activity.this, JsonParseUtil.parseFamilyMember(JsonParseUtil.parseObject(response1).optJSONObject("data")));
                    updateIdCard(id, cid);
                    // The returned extras are added to the incoming intent, so its original extras
                    // travel back too. "fid" is now a String even if it arrived as an int.
                    Intent intent = getIntent();
                    intent.putExtra("fid",id);//家庭成员id
                    intent.putExtra("position",memberId);//当前item的position
                    // The field text is returned as typed, not the upper-cased copy that was sent.
                    intent.putExtra("shenfenzhengid",cidView.getText().toString());//身份证
                    intent.putExtra("isrealname",true);//实名状态
                    RealName2Activity.this.setResult(RESULT_OK,intent);
                    finish();

                } else if (!showCrowdedOfflineIfNeeded(response1)) {
                    j = JsonParseUtil.parseObject(response1);
                    String msg = "";
                    if (j != null) {
                        msg = j.optString("msg");
                    }
                    ToastHelper.showText(RealName2Activity.this, msg , Toast.LENGTH_SHORT);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == requestCodeScan){
            if(resultCode == Activity.RESULT_OK){
                // data is read only with RESULT_OK for this request code.
                cidView.setText(data.getStringExtra("result"));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The pending call is cancelled and the loading view hidden before the base class tears
        // down.
        cancelRequest();
        hideLoading();
        super.onDestroy();
    }

    private void cancelRequest() {
        if (verifyCall != null && !verifyCall.isCanceled())
            verifyCall.cancel();
    }
    /**
     * Runs after a successful verifyRealName. On status "0", the returned member replaces the stored row,
     * and the change is posted through ChangeNotifier. A row for familyId must already exist,
     * since its id is read.
     */
    public void updateIdCard(final String familyId, String cid) {
        // A separate FamilyApi instance is built for this call instead of the familyApi field.
        FamilyApi api = new RequestBuilder<FamilyApi>().build(ApiType.FAMILY);
        api.updateIdCard(this, familyId, cid, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call request, IOException e) {
                // A failure is only logged; the earlier FamilyDao.save from verifyRealName
                // remains.
                Logger.info(TAG, "请求失败＝ request : " + request.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseStr = response.body().string();
                Logger.info(TAG, "修改身份证返回实体为＝" + responseStr);
                JSONObject json;

                    try {
                        json = new JSONObject(responseStr);
                        // A missing "status" key or a body that is not JSON throws JSONException,
                        // which is caught below and only printed.
                        if(json.getString("status").equals("0")){
                            Family OldFamilyEntity = FamilyDao.queryOne(RealName2Activity.this, "familyid=" + DatabaseUtils.sqlEscapeString(String.valueOf(familyId)), null, false);
                            Family newFamilyEntity;
                            newFamilyEntity = JsonParseUtil.parseFamilyMember(json.optJSONObject("data"));
                            newFamilyEntity.id =  OldFamilyEntity.id; //新的数据实体主键与旧的实体id相等
                            FamilyDao.save(RealName2Activity.this, newFamilyEntity);
                            // ChangeNotifier listeners receive the updated member.
                            ChangeNotifier.getInstance().post(true, newFamilyEntity);
                        }else {
                            if (!showCrowdedOfflineIfNeeded(responseStr)) {
                                showToast(RealName2Activity.this, json.getString("msg"), true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs on every edit, including the prefill in loadData and the clear button, so the
        // button is hidden whenever the field is empty.
        if (StringUtils.isEmpty(cidView.getText())) {
            clearButton.setVisibility(View.GONE);
        }
        else {
            clearButton.setVisibility(View.VISIBLE);
        }

    }
}
