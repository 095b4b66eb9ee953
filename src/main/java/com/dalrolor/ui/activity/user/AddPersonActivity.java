/*
 * Collects a family member's relation, real name and ID number through three picker pages, checks
 * the local family table for a duplicate, then asks FamilyApi to add the member and stores the
 * returned record. onClick reads the two text rows on every tap, opens a picker page for each row,
 * and on confirm validates the name and queries FamilyDao before calling addFamilyMember. Each
 * picker page reports back through onActivityResult, which writes its "result" text into the
 * matching row. When the "from" extra is "RegisterActivity" the page hides cancel, labels confirm
 * as next, swallows the back key and ends in the hospital picker rather than returning a result.
 */
package com.dalrolor.ui.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.FamilyApi;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPersonActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "AddPersonActivity";
    /**
     * Request codes tell onActivityResult which picker answered, so each of the four must stay
     * distinct.
     */
    private static final int REQUEST_RELATION = 1;
    private static final int REQUEST_NAME = 2;
    private static final int REQUEST_SFZ_NUM = 3;
    private static final int REQUEST_HOSPITAL = 4;
    /**
     * Intent extra naming the opening screen; only the value "RegisterActivity" changes behaviour
     * here.
     */
    public static final String EXTRA_FROM = "from";
    Button confirmButton;
    /**
     * Copied from the name and ID rows at the start of every onClick, so they hold the text shown
     * at the last tap.
     */
    String realName;
    String sfzNum;
    private TextView selfOrFriendView;//亲友关系
    private TextView realNameView;
    private TextView sfzNumView;
    /**
     * The add-member call in flight, kept so a new submission or onDestroy can cancel it.
     */
    private Call request;
    private FamilyApi familyService = new RequestBuilder<FamilyApi>()
            .create(RequestBuilder.ApiType.FAMILY);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_addperson);
        initViews();
        // Runs before any picker has answered, so the relation row starts from the local family
        // table rather than from a user choice.
        updateRelationText();
        String fromName = getFrom();
        // Registration flow: no cancel link, and the confirm button reads as a step forward.
        if (fromName != null && fromName.equals("RegisterActivity")) {
            findViewById(R.id.tv_cancel).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btn_confirm)).setText(R.string.common_next);
        }
    }

    private String getFrom() {
        return getIntent().getStringExtra(EXTRA_FROM);
    }

    private UserInfo getCurrentUser() {
        return UserDao.getCurrentUser(this);
    }

    private void initViews() {
        View relationLayout = findViewById(R.id.ll_relation);
        View nameLayout = findViewById(R.id.ll_name);
        View sfzLayout = findViewById(R.id.ll_SFZNum);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        relationLayout.setOnClickListener(this);
        nameLayout.setOnClickListener(this);
        sfzLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        selfOrFriendView = (TextView) findViewById(R.id.tv_selfOrFriend);
        realNameView = (TextView) findViewById(R.id.tv_realName);
        sfzNumView = (TextView) findViewById(R.id.tv_SFZNum);
    }

    private void updateRelationText() {
        // Looks for a family row the current user registered as themself; finding one makes the
        // default relation relatives, otherwise self.
        String selection = "isregbyself=" + "'1'"
                + " AND userID=" + UserDao.getCurrentUser(this).getUserId();
        Family family = FamilyDao.queryFamily(this, selection, null, false);
        if (family != null) {
            selfOrFriendView.setText(R.string.relatives);
        } else {
            selfOrFriendView.setText(R.string.family_self);
        }
    }

    @Override
    public void onClick(View v) {
        // Read before the switch so the name and ID pickers receive the current text as their
        // starting value.
        realName = realNameView.getText().toString();
        sfzNum = sfzNumView.getText().toString();
        InputMethodManager imm;
        switch (v.getId()) {
            case R.id.tv_skip:
                finish();
                break;
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.ll_name:
                startPageForResult(InputNameActivity.class, REQUEST_NAME, realName);
                break;
            case R.id.ll_relation:
                // The relation picker gets an empty starting value, unlike the name and ID
                // pickers.
                startPageForResult(ChooseRelationActivity.class, REQUEST_RELATION, "");
                break;
            case R.id.ll_SFZNum:
                startPageForResult(InputSFZNumActivity.class, REQUEST_SFZ_NUM, sfzNum);
                break;
            case R.id.btn_confirm:
                // An empty name during registration skips adding a member and moves straight on to
                // the hospital picker; in other flows it is an error toast.
                if (StringUtils.isEmpty(realName)) {
                    String fromName = getFrom();
                    if (fromName != null && fromName.equals("RegisterActivity")) {
                        startPageForResult(ChooseHospitalActivity.class,
                                REQUEST_HOSPITAL, "AddPersonActivity");
                    } else {
                        ToastHelper.showText(this, "请输入真实姓名", Toast.LENGTH_SHORT);
                    }
                    break;
                } else {
                    // The length limit is 2 to 20 characters inclusive: a one-character name is
                    // rejected, a twenty-character one passes.
                    if (!(realName.length() >= 2 && realName.length() <= 20)) {
                        ToastHelper.showText(this, "真实姓名错误，请重新输入", Toast.LENGTH_SHORT);
                        break;
                    }
                    String relation = selfOrFriendView.getText().toString();
                    Logger.log(TAG, "relation=" + relation);
                    String selection = "";
                    // Branches on the literal text "本人" shown in the relation row; any other text,
                    // including one picked from the relation page, takes the relative path.
                    if (!(relation.equals("本人"))) {
                        Logger.log(TAG, "-------添加的不为本人----");
                        // realName is non-empty here, so one of the two selections is always
                        // built. With no ID number the match is by name and user only, so the same
                        // name counts as a duplicate whatever its ID; with an ID, both name and
                        // cid must match. sqlEscapeString wraps each value in single quotes and
                        // doubles any quote inside it.
                        if (!(TextUtils.isEmpty(realName)) && (TextUtils.isEmpty(sfzNum))) {
                            selection = "name=" + DatabaseUtils.sqlEscapeString(realName)
                                    + " AND userID='" + getCurrentUserId() + "'";
                        } else if (!(TextUtils.isEmpty(realName)) && !(TextUtils.isEmpty(sfzNum))) {
                            selection = "name=" + DatabaseUtils.sqlEscapeString(realName)
                                    + " AND cid=" + DatabaseUtils.sqlEscapeString(sfzNum)
                                    + " AND userID='" + getCurrentUserId() + "'";
                        }
                        Family family = FamilyDao.queryFamily(this, selection, null, false);
                        Logger.log(TAG, " It is exsist " + family);
                        if (family == null) {
                            // Confirm is disabled before the request so repeated taps do not start
                            // a second add; the soft keyboard is then hidden if the input method
                            // is active.
                            if (NetworkUtils.isNetworkAvailable(this)) {
                                confirmButton.setEnabled(false);
                                addFamilyMember(this, realName, relation, sfzNum);
                                imm = (InputMethodManager)
                                        v.getContext().getSystemService(
                                                Activity.INPUT_METHOD_SERVICE);
                                if (imm.isActive()) {
                                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                                }
                            } else {
                                ToastHelper.showTextRes(this, R.string.toast_check_network,
                                        Toast.LENGTH_SHORT);
                            }
                        } else {
                            ToastHelper.showText(this, "真实姓名存在，请不要重复添加",
                                    Toast.LENGTH_LONG);
                            // Confirm is re-enabled because no request was sent for this tap.
                            confirmButton.setEnabled(true);
                        }
                    } else {
                        Logger.log(TAG, "-------添加的是本人----");
                        // For self, a duplicate is any row whose relation equals the same text for
                        // the current user, so one self entry is allowed per user.
                        selection = "relation='" + relation + "'"
                                + " AND userID=" + UserDao.getCurrentUser(this).getUserId();
                        Family family = FamilyDao.queryFamily(this, selection, null, false);
                        if (family == null) {
                            Logger.log(TAG, "-------添加的是本人----");
                            addFamilyMember(this, realName, relation, sfzNum);
                        } else {
                            Logger.log(TAG, "-------添加的是本人----");
                            ToastHelper.showText(this, "已经添加过本人了", Toast.LENGTH_SHORT);
                            confirmButton.setEnabled(true);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Shows loading, disables confirm and cancels any earlier call before starting a new one. The
     * relation text is passed in the tel position. The callback hides loading and re-enables
     * confirm through handler on failure and after every reply.
     */
    public void addFamilyMember(final Context context, String name, String tel, String CID) {
        showLoading(this);
        confirmButton.setEnabled(false);
        cancelRequest();
        request = familyService.addFamily(this, name, tel, CID,
                new HttpHelper.HttpCallback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // On failure loading is hidden and confirm is re-enabled; nothing is
                        // stored locally.
                        hideLoading();
                        handler.post(enableConfirm);
                        ToastHelper.showText(AddPersonActivity.this,
                                "添加亲友失败，请检查网络", Toast.LENGTH_SHORT);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws
                            IOException {
                        hideLoading();
                        String json = response.body().string();
                        Logger.log(TAG, "添加人界面添加亲友返回实体为＝" + json);
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // A status of "0" means success; any other status shows the server's
                            // msg unless showCrowdedOfflineIfNeeded has already handled the reply.
                            if ((jsonObject.getString("status")).equals("0")) {
                                final JSONObject data = JsonParseUtil.parseObject(json);
                                // The new member is parsed from the "data" object, saved to the
                                // local family table, and a family refresh is broadcast before the
                                // UI step is posted.
                                final Family family = JsonParseUtil.parseFamilyMember(data.optJSONObject("data"));
                                FamilyDao.saveFamily(AddPersonActivity.this, family);
                                EventBus.getInstance().refreshFamilies();
                                // Posted through handler so the family-added event and the
                                // navigation run there rather than inside the HTTP callback.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        EventBus.getInstance().postFamilyAdded(true, family);
                                        String fromName = getFrom();
                                        // Registration continues to the hospital picker; otherwise
                                        // the caller gets RESULT_OK with the new member's id under
                                        // "fid".
                                        if (fromName != null && fromName.equals("RegisterActivity")) {
                                            startPageForResult(ChooseHospitalActivity.class,
                                                    REQUEST_HOSPITAL, "AddPersonActivity");
                                        } else {
                                            setResult(Activity.RESULT_OK,
                                                    new Intent().putExtra("fid", family.id));
                                            finish();
                                        }
                                    }
                                });
                            } else if (!AddPersonActivity.this.showCrowdedOfflineIfNeeded(json)) {
                                showToast(AddPersonActivity.this, jsonObject.getString("msg"), true);
                            }
                        } catch (JSONException e) {
                            // A malformed reply is only logged; confirm is still re-enabled below.
                            e.printStackTrace();
                        }
                        // Reached after success, error status or parse failure alike, so confirm
                        // comes back for every reply that arrives.
                        handler.post(enableConfirm);
                    }
                });
    }

    /** Confirm stays disabled from a submission until its reply, so a second tap adds no member twice. */
    private final Runnable enableConfirm = new Runnable() {
        @Override
        public void run() {
            confirmButton.setEnabled(true);
        }
    };

    /**
     * Looks up the user row whose state column is 0 and returns an empty string when there is
     * none, which then appears as userID='' in the duplicate query.
     */
    private String getCurrentUserId() {
        String whereClause = "state" + "=" + 0;
        UserInfo userInfo = UserDao.queryUser(this, whereClause, null, false);
        String uid = "";
        if (userInfo != null) {
            uid = userInfo.getUserId();
        }
        return uid;
    }

    /**
     * Every picker page receives its starting value under the "extra" key;
     * FLAG_ACTIVITY_SINGLE_TOP reuses the page if it is already on top of the stack.
     */
    private void startPageForResult(Class pclass, int request, CharSequence charSequence) {
        Intent intent = new Intent(this, pclass);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra", charSequence);
        Logger.log(TAG, "charSequence=" + charSequence);
        startActivityForResult(intent, request);
    }

    private void startPage(Class pclass, String result) {
        Intent intent = new Intent(this, pclass);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra", result);
        startActivity(intent);
    }

    private void cancelRequest() {
        // Skips null and already cancelled calls, so it can be called before any request exists.
        if (request != null && !request.isCanceled()) {
            request.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any add still in flight before the page is torn down.
        cancelRequest();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // During registration the back key is consumed by returning true, so it does not leave the
        // page; other keys and other flows get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String fromName = getFrom();
            if (fromName != null && fromName.equals("RegisterActivity")) {
                return true;
            } else {
                return super.onKeyUp(keyCode, event);
            }
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each picker returns its text under "result"; a non-OK result leaves the row unchanged.
        if (requestCode == REQUEST_RELATION && resultCode == Activity.RESULT_OK) {
            final CharSequence relation = data.getCharSequenceExtra("result");
            selfOrFriendView.setText(relation);
        } else if (requestCode == REQUEST_NAME && resultCode == Activity.RESULT_OK) {
            CharSequence name = data.getCharSequenceExtra("result");
            realNameView.setText(name);
        } else if (requestCode == REQUEST_SFZ_NUM && resultCode == Activity.RESULT_OK) {
            CharSequence num = data.getCharSequenceExtra("result");
            sfzNumView.setText(num);
        } else if (requestCode == REQUEST_HOSPITAL && resultCode == Activity.RESULT_OK) {
            // Once the hospital picker finishes with OK, this page closes too, ending the
            // registration step.
            finish();
        }
    }
}
