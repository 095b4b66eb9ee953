/*
 * Loads one family record from FamilyDao by the int "id" intent extra and keeps it in the static
 * currentFamily. It fills the profile, insurance and visit-card views from that record. Taps open
 * picker activities or dialogs, and their results reach onActivityResult, which maps each request
 * code to one familyApi call. Response callbacks write the outcome to FamilyDao or MedicalCardDao
 * and post view changes through handler4 rather than touching views directly. onCreate must run
 * first, since it sets familyId, the views and the adapter that later callbacks use; onDestroy
 * cancels stored calls, drops queued handler4 work and unregisters from EventBus.
 */
package com.dalrolor.ui.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.dalrolor.R;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.HospitalDao;
import com.dalrolor.dao.MedicalCardDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.listener.FamilyListener;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.ListUtils;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.net.FamilyApi;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.Hospital;
import com.dalrolor.entities.MedicalCard;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.adapter.MedicalCardAdapter;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.gallery.activity.GalleryActivity;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows and edits one family member's profile, insurance card and medical cards. Each edit is sent
 * through familyApi. On status "0" the local record is updated, the views are refreshed on
 * handler4, and EventBus posts (true, currentFamily). Otherwise the server's msg is toasted when
 * showCrowdedOfflineIfNeeded returns false. Failed requests are only logged.
 */
public class FriendInfoActivity extends BaseActivity implements OnClickListener, DatePickerDialog.OnDateSetListener,
        FamilyListener {

    /**
     * Log tag passed to every Logger call in this class, so request and response bodies from each
     * edit can be found together in the log.
     */
    private static final String TAG = "FriendInfoActivity";
    /**
     * Request codes for startActivityForResult. onActivityResult acts on a code only when the
     * result is RESULT_OK, and each code selects which familyApi call is made with the returned
     * value. MyCardActivity is started with code 0, which no branch matches.
     */
    private static final int REQUEST_UPDATE_REAL_NAME = 1;
    private static final int REQUEST_UPDATE_ID_CARD = 2;
    private static final int REQUEST_UPDATE_MOBILE = 3;
    private static final int REQUEST_ADD_INSURANCE = 4;
    private static final int REQUEST_MODIFY_INSURANCE = 5;
    private static final int REQUEST_ADD_MEDICAL_CARD = 6;
    private static final int REQUEST_MODIFY_MEDICAL_CARD = 7;
    private static final int REQUEST_UPDATE_HEIGHT = 8;
    private static final int REQUEST_UPDATE_WEIGHT = 9;
    private static final int REQUEST_UPDATE_BLOOD_TYPE = 10;
    private static final int REQUEST_UPDATE_RELATION = 11;
    private static final int REQUEST_UNUSED = 12;
    private static final int REQUEST_REAL_NAME_VERIFY = 13;
    /**
     * Key in pendingCalls under which the insurance-delete request is kept, so a second confirm
     * cancels the first request before sending a new one.
     */
    private static final String DELETE_INSURANCE_KEY = "delete_insuranceid";
    private static final String MODIFY_INSURANCE_KEY = "modify_insuranceid";
    private static final String ADD_INSURANCE_KEY = "add_insuranceid";
    /**
     * Used twice: as a boolean extra telling GalleryActivity to pick a head portrait, and as the
     * key under which the chosen image path comes back in the REQUEST_GALLERY result.
     */
    private static final String HEAD_PORTRAIT_KEY = "head_portrait";
    /**
     * Codes for the two-step avatar flow: the gallery result supplies a path, which is handed to
     * the crop screen; the crop result supplies the image data shown in friendIcon.
     */
    private static final int REQUEST_GALLERY = 101;
    private static final int REQUEST_CROP_IMAGE = 102;

    private static final String REAL_NAME_URL = ApiUrls.updateRealName;
    private static final String ID_CARD_URL = ApiUrls.updateIdCard;
    private static final String MEDICAL_CARD_URL = ApiUrls.insertMedicalCard;
    private static final String MOBILE_URL = ApiUrls.updateMobileNumber;
    /**
     * The record every handler reads and writes. Most success callbacks replace it with the parsed
     * server object after copying localId across; onFamilyChanged also replaces it. Being static,
     * its value outlives this activity instance.
     */
    public static Family currentFamily;

    /**
     * 社保卡号
     */
    public static String currentInsuranceNum;
    private String unusedString;
    private int unusedInt;
    private LinearLayout unusedLayout;
    private Button unusedButton;
    private boolean unusedFlag;

    /**
     * Matches a whole non-empty string made only of CJK unified ideographs (U+4E00 to U+9FA5),
     * ASCII letters, digits and the middle dot. For example "张三·Li" matches, while "A B" fails on
     * the space and "" fails because + needs at least one character.
     */
    private Pattern namePattern = Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z0-9\\·]+$");

    /**
     * The list object given to medicalCardAdapter in onCreate. Later refreshes clear and refill
     * this same object, because the adapter keeps the reference it was built with.
     */
    List<MedicalCard> medicalCards;
    /**
     * Hospital name chosen in the last add or modify card result; the modify callback reads it
     * inside its posted runnable to update the stored card.
     */
    String selectedHospital;
    /**
     * Read from currentUser in onCreate; a null currentUser there stops onCreate before these are
     * set.
     */
    String userName;
    String userPhone;
    /**
     * String form of currentFamily.id, set once in onCreate and sent with every profile request.
     * It is not recomputed when currentFamily is later replaced.
     */
    String familyId;

    //---------------控件-----------------------
    TextView pendingText;
    TextView realNameText;
    TextView idCardText;
    TextView genderText;
    TextView birthdayText;
    TextView mobileText;
    TextView heightText;
    TextView weightText;
    TextView bloodTypeText;
    TextView relationText;
    /**
     * Row from UserDao matching "state=0", loaded in onCreate.
     */
    UserInfo currentUser;
    /**
     * Insurance number at load time only; later changes update currentInsuranceNum and the views,
     * not this field.
     */
    String insuranceNum;
    Button addInsuranceButton;
    Button addMedicalCardButton;
    LinearLayout insuranceLayout;
    TextView insuranceNumText;
    ImageView insuranceModifyIcon;
    ImageView insuranceDelIcon;
    LayoutInflater inflater;
    View deleteView;
    /**
     * Items for the gender dialog. The index must agree with genderIndex: position 0 is "男", and
     * onCreate maps any other gender text to 1.
     */
    String[] genders = {"男", "女"};
    /**
     * Hospital name to hospital code, filled from HospitalDao rows with ismedicalcard='1' each
     * time a card result arrives. Entries are added and never removed; if two hospitals share a
     * name, the last one read wins.
     */
    HashMap<Object, Object> hospitalCodes = new HashMap<Object, Object>();
    /**
     * One API client per activity instance, built for the FAMILY API type and shared by all
     * requests here.
     */
    private FamilyApi familyApi = (FamilyApi) new RequestBuilder<>().build(RequestBuilder.ApiType.FAMILY);

    /**
     * Calls that onDestroy cancels. In this class only the insurance-delete request is put here,
     * under DELETE_INSURANCE_KEY, so other requests are not cancelled on destroy.
     */
    private Map<String, Call> pendingCalls = new HashMap<>();
    /**
     * Item pre-selected in the gender dialog: 0 for "男", 1 otherwise. It is set from the displayed
     * text in onCreate and changed as soon as the user picks, before the server answers.
     */
    private int genderIndex = 0;
    private LinearLayout sexLayout;
    private LinearLayout birthdateLayout;
    private TextView realNameStatusText;

    private TextView nameText;

    private LinearLayout realNameLayout;

    private TextView ageText;
    private TextView heightValueText;
    private TextView weightValueText;
    private TextView bloodTypeValueText;

    private ListView medicalCardList;
    private ImageView friendIcon;
    private String name;
    /**
     * Built once in onCreate over medicalCards; refreshes reuse this instance.
     */
    private MedicalCardAdapter medicalCardAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_user_friends_basicinfo);
        StringUtils.setTranslucentStatus(this);
        // Kept for inflating the insurance delete dialog each time its icon is tapped.
        inflater = LayoutInflater.from(this);
        // The avatar opens the gallery on tap; see onClick case riv_friendIcon.
        friendIcon = (ImageView) findViewById(R.id.riv_friendIcon);
        friendIcon.setOnClickListener(this);
        realNameText = (TextView) findViewById(R.id.tv_friendRealName);
        relationText = (TextView) findViewById(R.id.tv_friendRelation);
        idCardText = (TextView) findViewById(R.id.tv_friendSFZNum);
        genderText = (TextView) findViewById(R.id.tv_friendGender);
        birthdayText = (TextView) findViewById(R.id.tv_friendBirthday);
        mobileText = (TextView) findViewById(R.id.tv_friendMobile);
        heightText = (TextView) findViewById(R.id.tv_height);
        weightText = (TextView) findViewById(R.id.tv_weight);
        bloodTypeText = (TextView) findViewById(R.id.tv_bloodType);
        sexLayout = (LinearLayout) findViewById(R.id.modify_sex);
        birthdateLayout = (LinearLayout) findViewById(R.id.modify_birthdate);
        birthdateLayout.setOnClickListener(this);
        ageText = (TextView) findViewById(R.id.age_tv);
        heightValueText = (TextView) findViewById(R.id.height_tv);
        weightValueText = (TextView) findViewById(R.id.width_tv);
        bloodTypeValueText = (TextView) findViewById(R.id.bloodType_tv);
        realNameStatusText = (TextView) findViewById(R.id.txt_realname);
        nameText = (TextView) findViewById(R.id.textView2);

        // height_tv, weight_tv and the ll_ rows for height, weight and blood type get this
        // listener, but onClick has no case for them, so only layout_height, layout_width and
        // layout_bloodtype start the editors.
        heightValueText.setOnClickListener(this);
        weightValueText.setOnClickListener(this);
        findViewById(R.id.ll_realName).setOnClickListener(this);
        findViewById(R.id.ll_SFZNum).setOnClickListener(this);
        findViewById(R.id.ll_mobile).setOnClickListener(this);
        findViewById(R.id.ll_height).setOnClickListener(this);
        findViewById(R.id.ll_weight).setOnClickListener(this);
        findViewById(R.id.ll_bloodType).setOnClickListener(this);
        findViewById(R.id.ll_Relation).setOnClickListener(this);
        findViewById(R.id.layout_height).setOnClickListener(this);
        findViewById(R.id.layout_width).setOnClickListener(this);
        findViewById(R.id.layout_bloodtype).setOnClickListener(this);
        findViewById(R.id.mycard_layout).setOnClickListener(this);
        realNameLayout = (LinearLayout) findViewById(R.id.realname_layout);
        realNameLayout.setOnClickListener(this);
        sexLayout.setOnClickListener(this);
        // Precondition: the intent carries an int "id" and the local store holds a family with
        // that familyid. For id 42 the clause is "familyid='42'". The result is used below with no
        // null check.
        currentFamily = FamilyDao.queryFamily(this,
                "familyid='" + getIntent().getExtras().getInt("id") + "'", null, false);
        name = currentFamily.name;
        nameText.setText(name);
        insuranceNum = currentFamily.insuranceId;
        // Mirrors the insurance number into the static field, which the add branch later
        // overwrites after a successful request.
        currentInsuranceNum = insuranceNum;

        StringUtils.loadImage(currentFamily.headshotUrl, friendIcon);
        realNameText.setText(name);
        relationText.setText(currentFamily.relation);
        idCardText.setText(currentFamily.cid);
        genderText.setText(currentFamily.gender);
        // Birthday goes through setBirthday, which also fills ageText and leaves both views as
        // they are when the date is the 1900-1-1 placeholder.
        setBirthday(currentFamily.birthday);
        mobileText.setText(currentFamily.mobile);

        // isRealName 1 marks the real-name row selected and shows "已实名认证"; any other value clears
        // the selection and shows "未实名认证".
        if (currentFamily.isRealName == 1) {
            realNameLayout.setSelected(true);
            realNameStatusText.setText("已实名认证");
        } else {
            realNameLayout.setSelected(false);
            realNameStatusText.setText("未实名认证");
        }

        // Gender index is taken from the text just displayed, so exactly "男" gives 0 and any other
        // string, including empty, gives 1.
        if (genderText.getText().toString().equals("男")) {
            genderIndex = 0;
        } else {
            genderIndex = 1;
        }

        // "0", "0.0" and "0.00" all count as no height: the label is blanked and the value shows
        // "--". Any other string, such as "170.5", is shown as "170.5cm" and "170.5". A null
        // height would throw here.
        if (currentFamily.height.equals("0") || currentFamily.height.equals("0.0")
                || currentFamily.height.equals("0.00")) {
            heightText.setText("");
            heightValueText.setText("--");
        } else {
            heightText.setText(currentFamily.height + "cm");
            heightValueText.setText(currentFamily.height);

        }

        // Same zero rule as height: the three zero spellings show "" and "--"; a value such as
        // "62" shows "62kg" and "62".
        if (currentFamily.weight.equals("0") || currentFamily.weight.equals("0.0")
                || currentFamily.weight.equals("0.00")) {
            weightText.setText("");
            weightValueText.setText("--");
        } else {
            weightText.setText(currentFamily.weight + "kg");
            weightValueText.setText(currentFamily.weight);
        }

        // An empty blood type shows "" and "--". Otherwise the full text goes to the label, and
        // the value view gets it with each 血 and 型 character removed, because [血型] is a character
        // class; for example "AB型" becomes "AB".
        if (!StringUtils.isEmpty(currentFamily.bloodType)) {
            bloodTypeText.setText(currentFamily.bloodType);
            String result = currentFamily.bloodType.replaceAll("[血型]", "");
            bloodTypeValueText.setText(result);
        } else {
            bloodTypeText.setText("");
            bloodTypeValueText.setText("--");
        }
        // Current user is the row with state=0; its name and phone are read below without a null
        // check.
        currentUser = UserDao.queryUser(FriendInfoActivity.this, "state=0", null, false);
        // -------------------监听-----------------------
        ImageView updateRealNameButton = (ImageView) findViewById(R.id.btn_updateRealName);
        ImageView updateIdCardButton = (ImageView) findViewById(R.id.btn_updateidCID);
        ImageView relationArrow = (ImageView) findViewById(R.id.relation_arrow);
        updateRealNameButton.setOnClickListener(this);

        // Self-registered members get no arrow, matching onClick, which does nothing for
        // ll_Relation when isRegBySelf is 1.
        if (currentFamily.isRegBySelf == 1) {
            relationArrow.setVisibility(View.INVISIBLE);
        } else {
            relationArrow.setVisibility(View.VISIBLE);
        }

        updateIdCardButton.setOnClickListener(this);

        //---------------------上传所需参数----------------------
        userName = currentUser.getUserName();
        userPhone = currentUser.getUserPhone();
        // Captured once here; the request URLs and DAO queries below use this string as the member
        // key.
        familyId = String.valueOf(currentFamily.id);

        //---------------社保卡布局----------------
        insuranceLayout = (LinearLayout) findViewById(R.id.ll_insuranceCard);
        insuranceNumText = (TextView) findViewById(R.id.tv_insuranceCardNum);
        insuranceModifyIcon = (ImageView) findViewById(R.id.iv_insuranceCardModify);
        insuranceDelIcon = (ImageView) findViewById(R.id.iv_insuranceCardDel);
        addInsuranceButton = (Button) findViewById(R.id.btn_insuranceCard);
        addInsuranceButton.setOnClickListener(this);

        // Exactly one of the card row and the add button is visible: an empty number shows the
        // button, otherwise the row with the number.
        if (StringUtils.isEmpty(insuranceNum)) {
            insuranceLayout.setVisibility(View.GONE);
            addInsuranceButton.setVisibility(View.VISIBLE);
        } else {
            insuranceLayout.setVisibility(View.VISIBLE);
            addInsuranceButton.setVisibility(View.GONE);
            insuranceNumText.setText(insuranceNum);
        }
        // Opens the card editor in modify mode with the current number; the new number comes back
        // under "result" to the REQUEST_MODIFY_INSURANCE branch.
        insuranceModifyIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(FriendInfoActivity.this, AddInsurancecardActivity.class).putExtra("extraflag",
                        "修改社保卡").putExtra("cardnum", currentFamily.insuranceId), REQUEST_MODIFY_INSURANCE);
            }
        });
        // Delete flow: a confirm dialog, then an updateInsuranceCard request with an empty number,
        // which is what this class sends to remove the card.
        insuranceDelIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A fresh view is inflated on every tap, so the buttons found below always belong
                // to the dialog just shown.
                deleteView = inflater.inflate(R.layout.activity_user_deleteinsurancecard, null);
                final Dialog dialog = new Dialog(FriendInfoActivity.this, R.style.dialog);
                // Dialog width is 75 percent of the screen width, rounded; on a 1080 px wide
                // screen that is 810 px, with the height wrapping the content.
                int mDensity = Math.round(getScreenWidth(FriendInfoActivity.this) * 0.75f);
                LayoutParams mLayoutParams = new LayoutParams(mDensity, LayoutParams.WRAP_CONTENT);
                dialog.setCancelable(true);
                dialog.show();
                dialog.setCanceledOnTouchOutside(true);
                // The content view is attached to the dialog window after show(), replacing
                // whatever the dialog had, and uses the width computed above.
                dialog.getWindow().setContentView(deleteView, mLayoutParams);
                Button sureButton = (Button) deleteView.findViewById(R.id.userout_btn_sure);
                Button cancelButton = (Button) deleteView.findViewById(R.id.userout_btn_cancel);
                // One listener serves both buttons and dismisses the dialog first, so cancel only
                // closes it and confirm closes it before sending.
                OnClickListener mClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (view.getId() == R.id.userout_btn_sure) {
                            // 取消之前的请求
                            Call oldCall = pendingCalls.remove(DELETE_INSURANCE_KEY);
                            if (oldCall != null && !oldCall.isCanceled()) {
                                oldCall.cancel();
                            }

                            // 发送新请求
                            Call call = familyApi.updateInsuranceCard(FriendInfoActivity.this, familyId, "",
                                    new HttpHelper.HttpCallback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Logger.info(TAG, "请求失败＝ request : " + call.toString());
                                        }

                                        @Override
                                        public void onResponse(Call request, Response response) throws
                                                IOException {
                                            String result = response.body().string();
                                            Logger.info(TAG, "删除社保卡返回实体为＝" + result);
                                            try {
                                                JSONObject object = new JSONObject(result);
                                                // "0" is the success status; any other status, or a
                                                // missing field, takes the error path or throws
                                                // JSONException.
                                                if (object.getString("status").equals("0")) {
                                                    Family familyata = JsonParseUtil.parseFamilyMember(object
                                                            .optJSONObject
                                                                    ("data"));
                                                    // The parsed server object takes over the local row
                                                    // id of the record it replaces before being saved
                                                    // with FamilyDao.updateFamily.
                                                    familyata.localId = currentFamily.localId;
                                                    currentFamily = familyata;
                                                    FamilyDao.updateFamily(FriendInfoActivity.this,
                                                            currentFamily);
                                                    // The view switch back to the add button and the
                                                    // EventBus post run through handler4, not inside the
                                                    // network callback.
                                                    handler4.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            insuranceLayout.setVisibility(View.GONE);
                                                            addInsuranceButton.setVisibility(View.VISIBLE);
                                                            EventBus.getInstance().post(true, currentFamily);
                                                        }
                                                    });
                                                } else if (!showCrowdedOfflineIfNeeded(result))
                                                    showToast(FriendInfoActivity.this, object.getString("msg"),
                                                            true);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            // The call is stored after the request is issued, replacing any entry
                            // under the same key, so onDestroy can cancel it.
                            pendingCalls.put(DELETE_INSURANCE_KEY, call);
                        } else if (view.getId() == R.id.userout_btn_cancel) {
                        }
                    }
                };
                sureButton.setOnClickListener(mClickListener);
                cancelButton.setOnClickListener(mClickListener);
            }
        });

        //---------------就诊卡布局---------------------
        medicalCardList = (ListView) findViewById(R.id.list_medicalCards);
        // Only visit cards (cardtype=1) belonging to this member are listed; for familyId "42" the
        // clause is "subjection='42' AND cardtype=1".
        medicalCards = MedicalCardDao.queryMedicalCards(FriendInfoActivity.this,
                "subjection='" + familyId + "' AND cardtype=1", null, false);
        // The adapter receives handler4 and the record as it is now, so later replacements of
        // currentFamily do not reach it through this argument.
        medicalCardAdapter = new MedicalCardAdapter(FriendInfoActivity.this,
                medicalCards, handler4, currentFamily);
        medicalCardList.setAdapter(medicalCardAdapter);
        medicalCardAdapter.notifyDataSetChanged();
        // Fixes the list height after the first fill; see refreshListHeight.
        refreshListHeight(medicalCardList, medicalCardAdapter, medicalCards.size());

        addMedicalCardButton = (Button) findViewById(R.id.btn_medicalCard);
        addMedicalCardButton.setOnClickListener(this);
        // Registration is matched by the unregister in onDestroy.
        EventBus.getInstance().register(this);
    }

    /**
     * Only the list is forwarded: adapter and count are not read here, and ListUtils.setListHeight
     * gets the list and two zeros.
     */
    private void refreshListHeight(ListView list, MedicalCardAdapter adapter, int count) {
        // 修正 List 高度
        ListUtils.setListHeight(list, 0, 0);

    }

    /**
     * Width of the display in pixels, used to size the insurance delete dialog.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Maps each tapped view to an editor or dialog. Paired ids such as ll_realName and
     * btn_updateRealName do the same thing; the request code chosen here decides which
     * onActivityResult branch handles the answer.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_realName:
            case R.id.btn_updateRealName:
                startActivityWithTitle(UpdateRealNameActivity.class, REQUEST_UPDATE_REAL_NAME, "");
                break;
            case R.id.ll_SFZNum:
            case R.id.btn_updateidCID:
                startActivityWithTitle(UpdateSFZNumActivity.class, REQUEST_UPDATE_ID_CARD, "");
                break;
            case R.id.riv_friendIcon:
                openGallery();
                break;
            case R.id.mycard_layout:
                // The card screen gets familyId as its extra and request code 0, which
                // onActivityResult does not handle, so nothing here reacts to its result.
                startActivityWithTitle(MyCardActivity.class, 0, familyId);
                break;
            case R.id.realname_layout:
                // The extra carries the member id as text, and "name" the member's name. The result
                // comes back to the REQUEST_REAL_NAME_VERIFY branch.
                startActivityForResult(new Intent(this, RealName2Activity.class).putExtra("name", currentFamily.name)
                        .putExtra("extra", "" + currentFamily.id), REQUEST_REAL_NAME_VERIFY);
                break;
            case R.id.ll_mobile:
                startActivityWithTitle(UpdateMobileActivity.class, REQUEST_UPDATE_MOBILE, "");
                break;
            case R.id.layout_height:
                startActivityWithTitle(UpdateHeightActivity.class, REQUEST_UPDATE_HEIGHT, "");
                break;
            case R.id.layout_width:
                startActivityWithTitle(UpdateWeightActivity.class, REQUEST_UPDATE_WEIGHT, "");
                break;
            case R.id.layout_bloodtype:
                startActivityWithTitle(BloodTypeActivity.class, REQUEST_UPDATE_BLOOD_TYPE, "");
                break;
            case R.id.ll_Relation:
                // Self-registered members cannot change their relation from here; the tap is
                // ignored.
                if (currentFamily.isRegBySelf == 1) {

                } else {
                    startActivityWithTitle(ChooseRelationActivity.class, REQUEST_UPDATE_RELATION, "");
                }
                break;
            case R.id.btn_medicalCard:
                // The title extra is the only difference from the other startActivityWithTitle
                // calls; the result returns under "strHospital" and "strMedicalCard".
                startActivityWithTitle(AddMedicalcardActivity.class, REQUEST_ADD_MEDICAL_CARD, "添加就诊卡");
                break;
            case R.id.btn_insuranceCard:
                // Add mode passes "extra2" set to "2" instead of the "extra" title used by
                // startActivityWithTitle; the number comes back under "result".
                startActivityForResult(new Intent(this, AddInsurancecardActivity.class).putExtra("extra2", "2"),
                        REQUEST_ADD_INSURANCE);
                break;
            case R.id.modify_sex:

                showGenderDialog();
                break;
            case R.id.modify_birthdate:

                showBirthdatePicker();
                break;
            // Views with the listener but no case, such as ll_height, height_tv and width_tv, land
            // here and do nothing.
            default:
                break;
        }
    }

    /**
     * Turns a birthday such as "2001年5月3日" into "2001-5-3": each 年, 月 or 日 becomes "-", which
     * keeps the length, and the last character, the trailing "-", is dropped. "1900-1-1" counts as
     * no birthday and leaves both views as they are. Empty or null input throws inside the try and
     * is only printed.
     */
    private void setBirthday(String strBirthday) {
        try {
            String childBirthDate = strBirthday.replaceAll("[年月日]", "-").substring(0, strBirthday.length() - 1);
            if (!childBirthDate.equals("1900-1-1")) {
                birthdayText.setText(childBirthDate);
                // Age "0" is shown as "--"; any other age string is shown as given.
                if (currentFamily.age.equals("0")) {
                    ageText.setText("--");
                } else {
                    ageText.setText(currentFamily.age);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens on today's date with today as the latest date allowed and years limited to 1900
     * through the current year, so future birthdays cannot be picked.
     */
    private void showBirthdatePicker() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog bd = DatePickerDialog.newInstance(this, year, month, day);
        bd.setMaxDate(calendar);
        bd.setYearRange(1900, year);
        bd.show(getFragmentManager(), "datePicker");
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        showLoading(this);
        updateBirthday(format.format(calendar.getTime()));
    }

    /**
     * On success only birthday and age are copied from the parsed data into currentFamily; other
     * fields stay as they were. The view shows the date that was sent, while age comes from the
     * server.
     */
    private void updateBirthday(final String date) {

        familyApi.updateBirthday(this, familyId, date, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.info(TAG, "修改亲友出生日期请求失败＝" + call.toString());
                hideLoading();
            }

            @Override
            public void onResponse(Call request, Response response) throws IOException {
                hideLoading();
                String result = response.body().string();
                Logger.info(TAG, "修改亲友出生日期返回实体为＝" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.getString("status").equals("0")) {
                        Family familyata = JsonParseUtil.parseFamilyMember(object.optJSONObject
                                ("data"));
                        currentFamily.birthday = familyata.birthday;
                        currentFamily.age = familyata.age;
                        FamilyDao.updateFamily(FriendInfoActivity.this, currentFamily);

                        handler4.post(new Runnable() {
                            @Override
                            public void run() {
                                birthdayText.setText(date);
                                ageText.setText(currentFamily.age);
                                EventBus.getInstance().post(true, currentFamily);
                            }
                        });
                    } else if (!showCrowdedOfflineIfNeeded(result))
                        showToast(FriendInfoActivity.this, object.getString("msg"), true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The dialog opens on genderIndex. A pick stores the new index, sends the request and
     * dismisses at once, so the index no longer matches the displayed gender if the request fails.
     */
    private void showGenderDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择性别");
        builder.setSingleChoiceItems(genders, genderIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String gender = genders[which];
                        genderIndex = which;
                        updateGender(gender);
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Calls cancel on each stored call, whatever its state; the map itself is left as it is.
     */
    private void cancelPendingCalls() {
        Collection<Call> httpCalls = pendingCalls.values();
        for (Call c : httpCalls) {
            c.cancel();
        }
    }

    /**
     * Only gender is copied from the parsed response; the view shows the string that was sent.
     */
    private void updateGender(final String gender) {

        familyApi.updateGender(this, familyId, gender, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.info(TAG, "修改亲友性别请求失败＝" + call.toString());
            }

            @Override
            public void onResponse(Call request, Response response) throws IOException {
                String result = response.body().string();
                Logger.info(TAG, "修改亲友性别返回实体为＝" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.getString("status").equals("0")) {
                        Family familyata = JsonParseUtil.parseFamilyMember(object.optJSONObject
                                ("data"));
                        currentFamily.gender = familyata.gender;
                        FamilyDao.updateFamily(FriendInfoActivity.this, currentFamily);
                        handler4.post(new Runnable() {
                            @Override
                            public void run() {
                                genderText.setText(gender);
                                EventBus.getInstance().post(true, currentFamily);
                            }
                        });
                    } else if (!showCrowdedOfflineIfNeeded(result))
                        showToast(FriendInfoActivity.this, object.getString("msg"), true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * SINGLE_TOP keeps a second launch from stacking a new gallery on top of one already in front;
     * the path returns under HEAD_PORTRAIT_KEY.
     */
    private void openGallery() {

        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra(HEAD_PORTRAIT_KEY, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * The crop screen gets the image path as "data" and the whole record as a Serializable under
     * "family"; its result returns image data under "data".
     */
    private void openCropActivity(String path) {

        Intent intent = new Intent(this, CropImageForFriendActivity.class);
        intent.putExtra("data", path);

        Bundle bundle = new Bundle();
        bundle.putSerializable("family", currentFamily);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }

    /**
     * Each branch needs both its request code and RESULT_OK; other results are ignored. The
     * branches that read "result", "strHospital" or "strMedicalCard" use data and the extra with
     * no null check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Real-name result: the whole update runs through handler4, reloads the member from
        // FamilyDao by the returned "fid", and changes the views only; currentFamily is left
        // unchanged here.
        if (requestCode == REQUEST_REAL_NAME_VERIFY && resultCode == Activity.RESULT_OK) {
            handler4.post(new Runnable() {
                @Override
                public void run() {
                    if (data != null) {
                        boolean isrealname = data.getBooleanExtra("isrealname", false);
                        String fid = data.getStringExtra("fid");
                        // Unlike onCreate, the id is not quoted here; for fid "42" the clause is
                        // "familyid=42", and the returned record is used with no null check.
                        Family familyByMainlandCode = FamilyDao.queryFamily(FriendInfoActivity.this, "familyid=" + fid, null, false);
                        if (isrealname) {
                            realNameLayout.setSelected(true);
                            realNameStatusText.setText("已实名认证");
                            ageText.setText(familyByMainlandCode.age);
                            genderText.setText(familyByMainlandCode.gender);
                            String childBirthDate = "";
                            if (!StringUtils.isEmpty(familyByMainlandCode.birthday)) {
                                // Same reshaping as setBirthday, such as "2001年5月3日" becoming
                                // "2001-5-3", but without the 1900-1-1 check; an empty birthday
                                // leaves the view unchanged.
                                childBirthDate = familyByMainlandCode.birthday.replaceAll
                                        ("[年月日]", "-").substring(0, familyByMainlandCode.birthday.length() - 1);
                                birthdayText.setText(childBirthDate);
                            }
                        } else {
                            realNameLayout.setSelected(false);
                            realNameStatusText.setText("未实名认证");
                        }
                    }
                }
            });

        } else if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
            if (data != null) {
                String path = data.getStringExtra(HEAD_PORTRAIT_KEY);
                if (!TextUtils.isEmpty(path)) {
                    Logger.info(TAG, " path : " + path);
                    openCropActivity(path);
                } else {
                    Logger.warn(TAG, " the path is not valid. ");
                }
            }
        } else if (requestCode == REQUEST_CROP_IMAGE && resultCode == RESULT_OK) {
            // The crop result is decoded into a bitmap for the avatar, then passed unchanged as
            // this activity's own RESULT_OK, so the caller also receives the crop data.
            if (data != null) {
                String strbase64img = data.getStringExtra("data");
                if (!TextUtils.isEmpty(strbase64img)) {
                    Bitmap basebitmap = StringUtils.decodeImage(strbase64img, friendIcon);
                    friendIcon.setImageBitmap(basebitmap);
                }
                setResult(RESULT_OK, data);
            }
        } else if (requestCode == REQUEST_UPDATE_REAL_NAME && resultCode == Activity.RESULT_OK) {
            // Name edit: on success only currentFamily.name is changed locally, and realNameText
            // shows the name that was sent.
            CharSequence result = data.getCharSequenceExtra("result");
            final String strRealname = result.toString();
            familyApi.updateRealName(this, familyId, strRealname, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.info(TAG, "请求失败＝ request : " + call.toString());
                }

                @Override
                public void onResponse(Call request, Response response) throws
                        IOException {
                    String result = response.body().string();
                    Logger.info(TAG, "修改亲友姓名返回实体为＝" + result);
                    try {
                        JSONObject object = new JSONObject(result);

                        if (object.getString("status").equals("0")) {
                            currentFamily.name = strRealname;

                            FamilyDao.updateFamily(FriendInfoActivity.this, currentFamily);
                            handler4.post(new Runnable() {
                                @Override
                                public void run() {
                                    realNameText.setText(strRealname);
                                    EventBus.getInstance().post(true, currentFamily);
                                }
                            });

                        } else if (!showCrowdedOfflineIfNeeded(result))
                            showToast(FriendInfoActivity.this, object.getString("msg"), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (requestCode == REQUEST_UPDATE_ID_CARD && resultCode == Activity.RESULT_OK) {
            CharSequence result = data.getCharSequenceExtra("result");
            final String strIdcard = result.toString();
            // ID card edit: on success the whole record is replaced with the parsed server data,
            // so gender, birthday and age shown afterwards come from the server, while the ID view
            // shows the number that was sent.
            familyApi.updateIdCard(this, familyId, strIdcard, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.info(TAG, "请求失败＝ request : " + call.toString());
                }

                @Override
                public void onResponse(Call request, Response response) throws
                        IOException {
                    String result = response.body().string();
                    Logger.info(TAG, "修改身份证返回实体为＝" + result);
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.getString("status").equals("0")) {
                            Family familyata = JsonParseUtil.parseFamilyMember(object.optJSONObject
                                    ("data"));
                            familyata.localId = currentFamily.localId;
                            currentFamily = familyata;
                            FamilyDao.updateFamily(FriendInfoActivity.this, currentFamily);
                            handler4.post(new Runnable() {
                                @Override
                                public void run() {
                                    idCardText.setText(strIdcard);
                                    genderText.setText(currentFamily.gender);
                                    setBirthday(currentFamily.birthday);
                                    ageText.setText(currentFamily.age);
                                    EventBus.getInstance().post(true, currentFamily);
                                }
                            });
                        } else if (!showCrowdedOfflineIfNeeded(result))
                            showToast(FriendInfoActivity.this, object.getString("msg"), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (requestCode == REQUEST_UPDATE_MOBILE && resultCode == Activity.RESULT_OK) {
            CharSequence result = data.getCharSequenceExtra("result");
            final String strMobile = result.toString();
            // Mobile edit: the record is replaced with server data, and the view shows the
            // server's mobile value rather than the string that was sent.
            familyApi.updateMobile(this, familyId, strMobile, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.info(TAG, "请求失败＝ request : " + call.toString());
                }

                @Override
                public void onResponse(Call request, Response response) throws
                        IOException {
                    String result = response.body().string();
                    Logger.info(TAG, "修改手机号码返回实体为＝" + result);
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.getString("status").equals("0")) {
                            Family familyata = JsonParseUtil.parseFamilyMember(object.optJSONObject
                                    ("data"));
                            familyata.localId = currentFamily.localId;
                            currentFamily = familyata;
                            FamilyDao.updateFamily(FriendInfoActivity.this, currentFamily);
                            handler4.post(new Runnable() {
                                @Override
                                public void run() {
                                    mobileText.setText(currentFamily.mobile);
                                    EventBus.getInstance().post(true, currentFamily);
                                }
                            });
                        } else if (!showCrowdedOfflineIfNeeded(result))
                            showToast(FriendInfoActivity.this, object.getString("msg"), true);
                    } catch
                            (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (requestCode == REQUEST_ADD_INSURANCE && resultCode == Activity.RESULT_OK) {
            CharSequence result = data.getCharSequenceExtra("result");
            final String strAddInsurance = result.toString();
            familyApi.updateInsuranceCard(this, familyId, strAddInsurance, new HttpHelper
                    .HttpCallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.info(TAG, "请求失败＝ request : " + call.toString());
                }

                @Override
                public void onResponse(Call request, Response response) throws IOException {
                    String result = response.body().string();
                    Logger.info(TAG, "添加社保卡返回实体为＝" + result);
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.getString("status").equals("0")) {
                            Family familyata = JsonParseUtil.parseFamilyMember(object.optJSONObject
                                    ("data"));
                            familyata.localId = currentFamily.localId;
                            currentFamily = familyata;
                            FamilyDao.updateFamily(FriendInfoActivity.this, currentFamily);
                            handler4.post(new Runnable() {
                                @Override
                                public void run() {
                                    insuranceLayout.setVisibility(View.VISIBLE);
                                    addInsuranceButton.setVisibility(View.GONE);
                                    currentInsuranceNum = currentFamily.insuranceId;
                                    insuranceNumText.setText(currentFamily.insuranceId);
                                    EventBus.getInstance().post(true, currentFamily);
                                }
                            });

                        } else if (!showCrowdedOfflineIfNeeded(result))
                            showToast(FriendInfoActivity.this, object.getString("msg"), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (requestCode == REQUEST_MODIFY_INSURANCE && resultCode == Activity.RESULT_OK) {
            CharSequence result = data.getCharSequenceExtra("result");
            final String strModifyInsurance = result.toString();
            familyApi.updateInsuranceCard(this, familyId, strModifyInsurance, new HttpHelper
                    .HttpCallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.info(TAG, "请求失败＝ request : " + call.toString());
                }

                @Override
                public void onResponse(Call request, Response response) throws IOException {
                    String result = response.body().string();
                    Logger.info(TAG, "修改社保卡返回实体为＝" + result);
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.getString("status").equals("0")) {
                            Family familyata = JsonParseUtil.parseFamilyMember(object.optJSONObject
                                    ("data"));
                            familyata.localId = currentFamily.localId;
                            currentFamily = familyata;
                            FamilyDao.updateFamily(FriendInfoActivity.this, currentFamily);
                            handler4.post(new Runnable() {
                                @Override
                                public void run() {
                                    insuranceNumText.setText(currentFamily.insuranceId);
                                    EventBus.getInstance().post(true, currentFamily);
                                }
                            });

                        } else if (!showCrowdedOfflineIfNeeded(result))
                            showToast(FriendInfoActivity.this, object.getString("msg"), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (requestCode == REQUEST_ADD_MEDICAL_CARD && resultCode == Activity.RESULT_OK) {
            CharSequence hospitalresult = data.getCharSequenceExtra("strHospital");
            String hospitalname = hospitalresult.toString();
            CharSequence result = data.getCharSequenceExtra("strMedicalCard");
            String strMedicalCard = result.toString();
            Logger.info(TAG, "新的添加就诊卡交互UI返回" + "hospitalname" + hospitalname + ";strMedicalCard" + strMedicalCard);
            List<Hospital> hospitalList = HospitalDao.queryHospitals(FriendInfoActivity.this, "ismedicalcard='1'", null, false);
            List<String> lstSpinnerHospitalItem = new ArrayList<String>();
            for (Hospital hospital : hospitalList) {
                lstSpinnerHospitalItem.add(hospital.name);
                hospitalCodes.put(hospital.name, hospital.code);
            }
            final String strSetHospital = hospitalname;
            selectedHospital = strSetHospital;
            Object hospitalcode = hospitalCodes.get(strSetHospital);
            final String hospitalCode = hospitalcode.toString();
            familyApi.addMedicalCard(this, familyId, strMedicalCard, strSetHospital, hospitalCode, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.info(TAG, "请求失败＝ request : " + call.toString());
                }

                @Override
                public void onResponse(Call request, Response response) throws IOException {
                    String result = response.body().string();
                    Logger.info(TAG, "添加就诊卡返回实体为＝" + result);
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.getString("status").equals("0")) {
                            JSONObject dataobj = object.optJSONObject("data");
                            Family familydata = JsonParseUtil.parseFamilyMember(dataobj);
                            familydata.localId = currentFamily.localId;
                            currentFamily = familydata;
                            FamilyDao.updateFamily(FriendInfoActivity.this, currentFamily);
                            // "medicalcardlist" holds every card of the member, tied to
                            // currentFamily.id; getString throws JSONException when it is missing.
                            final List<MedicalCard> cardList = JsonParseUtil.parseMedicalCards(dataobj.getString("medicalcardlist"), currentFamily.id);
                            Logger.info(TAG, "添加就诊卡成功");
                            // All stored cards of this member, of every type, are cleared and
                            // replaced with the parsed list, so the local table mirrors the server
                            // list.
                            List<MedicalCard> queryMedicalCards = MedicalCardDao.queryMedicalCards(FriendInfoActivity.this,
                                    "subjection=" + currentFamily.id, null, false);
                            MedicalCardDao.clearMedicalCards(FriendInfoActivity.this, queryMedicalCards);

                            for (MedicalCard card : cardList) {
                                MedicalCardDao.insertMedicalCard(FriendInfoActivity.this, card);
                            }

                            handler4.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter was built with this same list object in
                                    // onCreate, so the list is cleared and refilled in place
                                    // with the visit cards (type 1) rather than replaced.
                                    medicalCards.clear();
                                    for (MedicalCard card : cardList) {
                                        if (card.cardtype == 1) medicalCards.add(card);
                                    }
                                    medicalCardList.setAdapter(medicalCardAdapter);
                                    medicalCardAdapter.notifyDataSetChanged();
                                    refreshListHeight(medicalCardList, medicalCardAdapter,
                                            medicalCards.size());

                                    EventBus.getInstance().post(true, currentFamily);
                                }
                            });

                        } else if (!showCrowdedOfflineIfNeeded(result))
                            showToast(FriendInfoActivity.this, object.getString("msg"), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (requestCode == REQUEST_MODIFY_MEDICAL_CARD && resultCode == Activity.RESULT_OK) {
            CharSequence hospitalresult = data.getCharSequenceExtra("strHospital");
            String hospitalname = hospitalresult.toString();

            CharSequence result = data.getCharSequenceExtra("strMedicalCard");
            final String strMedicalCard = result.toString();
            Logger.info(TAG, "新的修改就诊卡交互UI返回" + "hospitalname" + hospitalname + ";strMedicalCard" + strMedicalCard);
            List<Hospital> hospitalList = HospitalDao.queryHospitals(FriendInfoActivity.this, "ismedicalcard='1'", null, false);

            for (Hospital hospital : hospitalList) {
                hospitalCodes.put(hospital.name, hospital.code);
            }

            final String strSetHospital = hospitalname;
            selectedHospital = strSetHospital;
            Object hospitalcode = hospitalCodes.get(strSetHospital);
            final String hospitalCode = hospitalcode.toString();
            familyApi.updateMedicalCard(this, String.valueOf(currentFamily.id), MedicalCardAdapter.selectedMid, hospitalCode, strSetHospital, strMedicalCard, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.info(TAG, "请求失败＝ request : " + call.toString());
                }

                @Override
                public void onResponse(Call request, Response response) throws IOException {
                    String result = response.body().string();
                    Logger.info(TAG, "修改就诊卡返回实体为＝" + result);
                    try {
                        JSONObject object = new JSONObject(result);
                        // The response "data" is read as the id of the changed card; optInt gives
                        // 0 when it is missing or not a number.
                        final int data = object.optInt("data");
                        Logger.info(TAG, "就诊卡的mid的data" + "=" + data);
                        if (object.getString("status").equals("0")) {
                            Logger.info(TAG, "修改就诊卡成功");
                            handler4.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The stored card is updated from the values that were sent,
                                    // not from the response, and the visible list is reloaded from
                                    // MedicalCardDao. This branch does not post to EventBus.
                                    MedicalCard selectedMedicalCard = MedicalCardDao.queryMedicalCard(FriendInfoActivity.this, "mid=" + data, null, false);
                                    selectedMedicalCard.hospitalCode = hospitalCode;
                                    selectedMedicalCard.hospitalName = selectedHospital;
                                    selectedMedicalCard.cardNum = strMedicalCard;
                                    MedicalCardDao.updateMedicalCard(FriendInfoActivity.this, selectedMedicalCard);
                                    medicalCards.clear();
                                    List<MedicalCard> lstData = MedicalCardDao.queryMedicalCards(FriendInfoActivity.this, "subjection='" +
                                            familyId + "' AND cardtype=1", null, false);
                                    medicalCards.addAll(lstData);
                                    medicalCardList.setAdapter(medicalCardAdapter);
                                    medicalCardAdapter.notifyDataSetChanged();
                                    refreshListHeight(medicalCardList,
                                            medicalCardAdapter,
                                            medicalCards.size());
                                }
                            });

                        } else if (!showCrowdedOfflineIfNeeded(result))
                            showToast(FriendInfoActivity.this, object.getString("msg"), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } else if (requestCode == REQUEST_UPDATE_HEIGHT && resultCode == Activity.RESULT_OK) {
            CharSequence result = data.getCharSequenceExtra("result");
            final String strHeight = result.toString();
            // Height edit: the record is replaced with server data, then height is set to the
            // string that was sent, so the view and the saved row both keep the user's value.
            familyApi.updateHeight(this, familyId, strHeight, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.info(TAG, "请求失败＝ request : " + call.toString());
                }

                @Override
                public void onResponse(Call request, Response response) throws
                        IOException {
                    String result = response.body().string();
                    Logger.info(TAG, "修改亲友身高返回实体为＝" + result);
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.getString("status").equals("0")) {
                            Family familyata = JsonParseUtil.parseFamilyMember(object.optJSONObject
                                    ("data"));
                            familyata.localId = currentFamily.localId;
                            currentFamily = familyata;
                            currentFamily.height = strHeight;
                            FamilyDao.updateFamily(FriendInfoActivity.this, currentFamily);
                            handler4.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Same zero rule as onCreate: "0", "0.0" or "0.00" shows ""
                                    // and "--", and any other value shows with "cm".
                                    if (currentFamily.height.equals("0") || currentFamily.height.equals("0.0")
                                            || currentFamily.height.equals("0.00")) {
                                        heightText.setText("");
                                        heightValueText.setText("--");
                                    } else {
                                        heightText.setText(currentFamily.height + "cm");
                                        heightValueText.setText(currentFamily.height);
                                    }
                                    EventBus.getInstance().post(true, currentFamily);
                                }
                            });

                        } else if (!showCrowdedOfflineIfNeeded(result))
                            showToast(FriendInfoActivity.this, object.getString("msg"), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (requestCode == REQUEST_UPDATE_WEIGHT && resultCode == Activity.RESULT_OK) {
            CharSequence result = data.getCharSequenceExtra("result");
            final String strWeight = result.toString();
            // Weight edit: as with height, the sent string overrides the parsed weight before
            // saving.
            familyApi.updateWeight(this, familyId, strWeight, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.info(TAG, "请求失败＝ request : " + call.toString());
                }

                @Override
                public void onResponse(Call request, Response response) throws
                        IOException {
                    String result = response.body().string();
                    Logger.info(TAG, "修改亲友体重返回实体为＝" + result);
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.getString("status").equals("0")) {
                            Family familyata = JsonParseUtil.parseFamilyMember(object.optJSONObject
                                    ("data"));
                            familyata.localId = currentFamily.localId;
                            currentFamily = familyata;
                            currentFamily.weight = strWeight;
                            FamilyDao.updateFamily(FriendInfoActivity.this, currentFamily);
                            handler4.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The zero spellings show "未填写" in the label here, whereas
                                    // onCreate shows an empty label for the same values.
                                    if (currentFamily.weight.equals("0") || currentFamily.weight.equals("0.0")
                                            || currentFamily.weight.equals("0.00")) {
                                        weightText.setText("未填写");
                                        weightValueText.setText("--");
                                    } else {
                                        weightText.setText(currentFamily.weight + "kg");
                                        weightValueText.setText(currentFamily.weight);
                                    }
                                    EventBus.getInstance().post(true, currentFamily);
                                }
                            });

                        } else if (!showCrowdedOfflineIfNeeded(result))
                            showToast(FriendInfoActivity.this, object.getString("msg"), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (requestCode == REQUEST_UPDATE_BLOOD_TYPE && resultCode == Activity.RESULT_OK) {
            CharSequence result = data.getCharSequenceExtra("result");
            final String strBloodType = result.toString();
            // Blood type edit: the sent string overrides the parsed value before saving.
            familyApi.updateBloodType(this, familyId, strBloodType, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.info(TAG, "请求失败＝ request : " + call.toString());
                }

                @Override
                public void onResponse(Call request, Response response) throws
                        IOException {
                    String result = response.body().string();
                    Logger.info(TAG, "修改亲友血型返回实体为＝" + result);
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.getString("status").equals("0")) {
                            Family familyata = JsonParseUtil.parseFamilyMember(object.optJSONObject
                                    ("data"));
                            familyata.localId = currentFamily.localId;
                            currentFamily = familyata;
                            currentFamily.bloodType = strBloodType;
                            FamilyDao.updateFamily(FriendInfoActivity.this, currentFamily);
                            handler4.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Display rule as in onCreate, except an empty value shows
                                    // "未填写" in the label instead of "".
                                    if (!StringUtils.isEmpty(strBloodType)) {
                                        bloodTypeText.setText(strBloodType);
                                        String result1 = strBloodType.replaceAll("[血型]", "");
                                        bloodTypeValueText.setText(result1);

                                    } else {
                                        bloodTypeText.setText("未填写");
                                        bloodTypeValueText.setText("--");
                                    }
                                    EventBus.getInstance().post(true, currentFamily);
                                }
                            });

                        } else if (!showCrowdedOfflineIfNeeded(result))
                            showToast(FriendInfoActivity.this, object.getString("msg"), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (requestCode == REQUEST_UPDATE_RELATION && resultCode == Activity.RESULT_OK) {
            CharSequence result = data.getCharSequenceExtra("result");
            final String strRelation = result.toString();
            // Relation edit: the new relation and the isRegBySelf flag are saved, but the arrow
            // visibility set in onCreate is not recomputed here.
            familyApi.updateRelationship(this, familyId, strRelation, new HttpHelper.HttpCallback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.info(TAG, "请求失败＝ request : " + call.toString());
                }

                @Override
                public void onResponse(Call request, Response response) throws IOException {
                    String result = response.body().string();
                    Logger.info(TAG, "修改亲友关系返回实体为＝" + result);
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.getString("status").equals("0")) {
                            currentFamily.relation = strRelation;
                            // isRegBySelf follows the relation text: exactly "本人" sets 1, and anything
                            // else sets 0. The response data is not parsed, so only these two
                            // fields change locally.
                            if ("本人".equals(strRelation)) {
                                currentFamily.isRegBySelf = 1;
                            } else {
                                currentFamily.isRegBySelf = 0;
                            }
                            FamilyDao.updateFamily(FriendInfoActivity.this, currentFamily);
                            handler4.post(new Runnable() {
                                @Override
                                public void run() {
                                    relationText.setText(strRelation);
                                    EventBus.getInstance().post(true, currentFamily);
                                }
                            });

                        } else if (!showCrowdedOfflineIfNeeded(result))
                            showToast(FriendInfoActivity.this, object.getString("msg"), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (requestCode == REQUEST_UNUSED && resultCode == Activity.RESULT_OK) {
            CharSequence result = data.getCharSequenceExtra("result");
            result.toString();
        }
    }

    /**
     * Never returns null: with no current user row it returns a new, empty UserInfo.
     */
    private UserInfo getCurrentUser() {
        UserInfo currentUser = UserDao.queryCurrentUser(this);
        if (currentUser == null) {
            return new UserInfo();
        }
        return currentUser;
    }

    /**
     * A non-null family replaces currentFamily on handler4 and reloads only the avatar; the other
     * views keep their text. Null is ignored.
     */
    @Override
    public void onFamilyChanged(final Family family) {
        if (family != null){
            handler4.post(new Runnable() {
                @Override
                public void run() {
                    currentFamily = family;
                    StringUtils.loadImage(family.headshotUrl, friendIcon);
                }
            });

        }
    }

    /**
     * Removal of a member causes no change on this screen.
     */
    @Override
    public void onFamilyRemoved(Family family) {

    }

    /**
     * Order matters: stored calls are cancelled first, queued handler4 runnables are then dropped
     * so posted view updates and EventBus posts no longer run, the listener is unregistered, and
     * only then is the activity torn down.
     */
    @Override
    protected void onDestroy() {
        cancelPendingCalls();
        handler4.removeCallbacksAndMessages(null);
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Shared launcher: SINGLE_TOP keeps a second tap from stacking the same screen when it is
     * already on top, and the title or id goes in "extra". The request code picks the
     * onActivityResult branch.
     */
    private void startActivityWithTitle(Class clazz, int requestCode, CharSequence extra) {
        final Intent intent = new Intent(this, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("extra", extra);
        startActivityForResult(intent, requestCode);
    }
}
