/*
 * Shows the personal centre: a header with avatar, nickname, mobile number and a real-name
 * verification banner, plus buttons that open the user's sub-screens. onCreateView fills the
 * header from the stored current user, or with logged-out placeholders, and checkRealName sets the
 * banner from the user's self-registered family member. A click opens its screen when a user is
 * logged in and the login screen otherwise. Nickname and settings results come back through
 * onActivityResult. ListenerManager family and warn-state events refresh the banner and the
 * warning icon; the warn state is kept in authState and passed to the settings screen.
 */
package com.dalrolor.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.listener.FamiliesChangeListener;
import com.dalrolor.listener.FamilyUpdateListener;
import com.dalrolor.listener.WarnStateListener;
import com.dalrolor.common.log.LogUtil;
import com.dalrolor.common.core.ListenerManager;
import com.dalrolor.common.utils.AppUtils;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.activity.user.AboutUsActivity;
import com.dalrolor.ui.activity.user.AlterNickNameActivity;
import com.dalrolor.ui.activity.user.FamilyMemberActivity;
import com.dalrolor.ui.activity.user.MyAttentionActivity;
import com.dalrolor.ui.activity.user.MyCollectActivity;
import com.dalrolor.ui.activity.user.MyRegisterHospitalActivity;
import com.dalrolor.ui.activity.user.RealNameActivity;
import com.dalrolor.ui.activity.user.RecommendActivity;
import com.dalrolor.ui.activity.user.UserCommitActivity;
import com.dalrolor.ui.activity.user.UserInfoManagerActivity;
import com.dalrolor.ui.activity.user.UserSettingsActivity;
import com.dalrolor.ui.activity.user.ZxingCardActivity;
import com.dalrolor.ui.base.BaseFragment;
import com.dalrolor.listener.FamilyMemberListener;
import com.dalrolor.entities.Family;

/**
 * 个人中心主界面
 */
public class PersonCentreFragment extends BaseFragment implements View.OnClickListener, FamilyMemberListener, FamilyUpdateListener,FamiliesChangeListener,WarnStateListener {
    private static final String TAG = "PersonCentreFragment";
    /**
     * Request codes told apart in onActivityResult; REQUEST_NICKNAME is shared by the user info
     * screen and the nickname screen, since both can change the nickname.
     */
    private static final int REQUEST_NICKNAME = 103, REQUEST_SETTINGS = 105;
    private static final int REQUEST_CROP = 102, REQUEST_EXIT = 104;
    private ImageView userIcon;
    private ImageView authLogo;
    private Button realNameButton, registerHospitalButton,
            attentionButton, collectButton, familyMemberButton,recommendButton;
    private LinearLayout loginLayout;
    private ImageView editNicknameIcon;
    private TextView nicknameText, authText, noLoginText;
    private ImageView warnIcon,twoDimensionImage;
    private UserInfo currentUser;
    /**
     * Warn state sent to settings as the "flag" extra. It starts at 0, becomes 1 or 2 from
     * onWarnStateChanged (newState true or false), and is replaced by the settings screen's
     * "flag2" result.
     */
    private int authState=0;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate");
        // The fragment implements several listener interfaces, so each cast picks which listener
        // type the call registers it as. The same three casts are removed in onDestroy.
        ListenerManager.getInstance().addListener((WarnStateListener) this);
        ListenerManager.getInstance().addListener((FamiliesChangeListener) this);
        ListenerManager.getInstance().addListener((FamilyUpdateListener) this);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG, "on create view");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_user_personcentre, container, false);
        userIcon = (ImageView) view.findViewById(R.id.btn_usercenter_usericon);
        RelativeLayout settingButton = (RelativeLayout) view.findViewById(R.id.btn_setting);
        Button feedbackButton = (Button) view.findViewById(R.id.btn_feedback),
                aboutButton = (Button) view.findViewById(R.id.btn_aboutUs);
        editNicknameIcon = (ImageView) view.findViewById(R.id.ic_edit_nickname);
        loginLayout = (LinearLayout) view.findViewById(R.id.layout_user_login);
        registerHospitalButton = (Button) view.findViewById(R.id.my_registerhospital);
        attentionButton = (Button) view.findViewById(R.id.my_attention);
        collectButton = (Button) view.findViewById(R.id.my_collect);
        familyMemberButton = (Button) view.findViewById(R.id.my_familymember);
        authLogo=(ImageView)view.findViewById(R.id.id_authentication_logo);
        authText=(TextView)view.findViewById(R.id.id_authentication);
        noLoginText=(TextView)view.findViewById(R.id.id_nologindesc);

        realNameButton=(Button)view.findViewById(R.id.btn_realname);

        warnIcon=(ImageView)view.findViewById(R.id.my_ic_warn_bottom);
        warnIcon.setOnClickListener(this);

        realNameButton.setOnClickListener(this);
        registerHospitalButton.setOnClickListener(this);
        attentionButton.setOnClickListener(this);
        collectButton.setOnClickListener(this);
        familyMemberButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        editNicknameIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);

        recommendButton=(Button)view.findViewById(R.id.btn_recommend);
        twoDimensionImage=(ImageView)view.findViewById(R.id.twoimage);

        recommendButton.setOnClickListener(this);
        twoDimensionImage.setOnClickListener(this);
        // Must run after recommendButton and twoDimensionImage are found, since it sets their
        // visibility.
        updateRecommendVisibility();
        nicknameText = (TextView) view.findViewById(R.id.txt_usercenter_username);
        TextView mobileTxt = (TextView) view.findViewById(R.id.txt_mobile);
        // Logged in: show the banner and fill the header from the stored user. Otherwise hide the
        // banner and show the default icon with 未登录 (not logged in).
        if (hasUser()) {
            authLogo.setVisibility(View.VISIBLE);
            authText.setVisibility(View.VISIBLE);
            noLoginText.setVisibility(View.GONE);

            currentUser = UserDao.getCurrentUser(getActivity());
            /* 初始化 当前登录用户 */
            String userName = currentUser.getNickName();
            // An empty nickname shows 未设置 (not set) instead of a blank label.
            if (!AppUtils.isEmpty(userName)) {
                nicknameText.setText(userName);
            } else {
                nicknameText.setText("未设置");
            }
            mobileTxt.setText(currentUser.getMobile());
            AppUtils.loadImage(currentUser.headshotUrl, userIcon);
            // The banner is filled later, in a posted task, so at this point it still shows the
            // layout's defaults.
            checkRealName();
        } else {
            authLogo.setVisibility(View.GONE);
            authText.setVisibility(View.GONE);
            noLoginText.setVisibility(View.VISIBLE);

            userIcon.setImageResource(R.drawable.ic_personage);
            nicknameText.setText("未登录");
        }
        return view;
    }

    /**
     * Shows or hides the recommend button and QR card image together, based on the user row with
     * state=0.
     */
    private void updateRecommendVisibility() {
        UserInfo localUser = UserDao.queryUser(getActivity(), "state=0", null, false);
        if (localUser!=null) {
            // Only the flag "1" shows both views; any other value hides them. If there is no such
            // user, both keep their layout visibility.
            if(localUser.getRecommendFlag().equals("1")){
                recommendButton.setVisibility(View.VISIBLE);
                twoDimensionImage.setVisibility(View.VISIBLE);
            }else{
                recommendButton.setVisibility(View.GONE);
                twoDimensionImage.setVisibility(View.GONE);
            }
        }
    }

    private void checkRealName(){
        LogUtil.d(TAG,"-------isrealname()：--1---");
        // The lookup runs in a posted task. The banner changes only when a logged-in user with
        // state=0 has a self-registered family member. isRealName 1 shows verified and 0 shows
        // unverified. Any other value, or no user or member, leaves the logo and text as they
        // were.
        handler.post(new Runnable() {
            @Override
            public void run() {
                UserInfo localUser = UserDao.queryUser(
                        getActivity(), "state=0", null, false);
                if (localUser!=null) {
                    // The query joins the user id into a SQL-style selection and asks for the
                    // member that the user registered as themselves.
                    Family d = FamilyDao.queryMember(getActivity(),"userID='" +localUser.getUserId()+"' AND isregbyself='1'", null, false);
                    LogUtil.d(TAG,"-------isrealname()：--2---"+d);
                    if(d!=null){
                        LogUtil.d(TAG,"-------isrealname()：--3---");
                        if(d.isRealName ==1) {
                            authLogo.setImageResource(R.drawable.ic_prove_sel);
                            authText.setText("已实名认证");
                        }else if(d.isRealName==0) {
                            authLogo.setImageResource(R.drawable.ic_prove_nor);
                            authText.setText("未实名认证");
                        }
                    }
                }
            }
        });

    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // No break: a tap on the avatar falls through and acts exactly like a tap on the login
            // area.
            case R.id.btn_usercenter_usericon:
                /* 进入用户中心 */
            case R.id.layout_user_login:
                if (hasUser()) {
                    Intent intent = new Intent(getActivity(), UserInfoManagerActivity.class);
                    // SINGLE_TOP reuses the user info screen if it is already on top instead of
                    // stacking a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, REQUEST_NICKNAME);
                } else {
                    startLoginActivity();
                }
                break;
            case R.id.ic_edit_nickname:
                if (hasUser()) {
                    // The new nickname comes back as the result, as from the user info screen.
                    startActivityForResult(new Intent(getActivity(), AlterNickNameActivity.class), REQUEST_NICKNAME);
                } else {
                    startLoginActivity();
                }
                break;
            case R.id.my_registerhospital:
                if (hasUser()) {
                    startActivityClearTop(MyRegisterHospitalActivity.class);
                } else {
                    startLoginActivity();
                }
                break;
            case R.id.my_attention:
                if (hasUser()) {
                    startActivityClearTop(MyAttentionActivity.class);
                } else {
                    startLoginActivity();
                }
                break;
            case R.id.my_collect:
                if (hasUser()) {
                    startActivityClearTop(MyCollectActivity.class);
                } else {
                    startLoginActivity();
                }
                break;
            case R.id.my_familymember:
                if (hasUser()) {
                    startActivityClearTop(FamilyMemberActivity.class);
                } else {
                    startLoginActivity();
                }
                break;
            case R.id.btn_realname:
                if (hasUser()) {
                    startActivityClearTop(RealNameActivity.class);
                } else {
                    startLoginActivity();
                }
                break;
            case R.id.btn_feedback:
                if (hasUser()) {
                    startActivityClearTop(UserCommitActivity.class);
                } else {
                    startLoginActivity();
                }
                break;
            // About us is the only entry that opens without a logged-in user.
            case R.id.btn_aboutUs:
                startActivityClearTop(AboutUsActivity.class);
                break;
            case R.id.btn_setting:
                if (hasUser()) {
                    // Opening settings hides the warning icon. The current authState goes out as
                    // "flag", and onActivityResult reads the updated value back from "flag2".
                    warnIcon.setVisibility(View.GONE);

                    Intent intent2 = new Intent(getActivity(), UserSettingsActivity.class);
                      intent2.putExtra("flag", authState);
                      intent2.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP);
                      startActivityForResult(intent2, REQUEST_SETTINGS);
                } else {
                    startLoginActivity();
                }
                break;
            case R.id.btn_recommend:
                if (hasUser()) {
                    /* 进入好友推荐页面 */
                    startActivityClearTop(RecommendActivity.class);
                } else {
                    startLoginActivity();
                }
                break;
            case R.id.twoimage:
                if (hasUser()) {
                    /* 我的二维码名片 */
                    startActivityClearTop(ZxingCardActivity.class);
                } else {
                    startLoginActivity();
                }
                break;
        }
    }
    /* 从数据库获取 */
    private UserInfo getCurrentUser() {
        UserInfo u = UserDao.getCurrentUser(getActivity());
        if (u == null) {
            u = new UserInfo();
        }
        return u;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

          // Only RESULT_OK results change anything. Cancelled or failed results for any request
          // code are ignored.
          if (requestCode == REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            LogUtil.d(TAG, " cropper");
            if (data != null) {
                AppUtils.loadImage(data.getStringExtra("data"), userIcon);
            }
        } else if (requestCode == REQUEST_NICKNAME && resultCode == Activity.RESULT_OK) {
            LogUtil.d(TAG, " nickname");
            // If the result has no data, the nickname label is left as it was, but the avatar
            // below is still reloaded.
            if (data != null) {
                String nickname = data.getStringExtra("nickname");
                LogUtil.d(TAG, " nickname " + nickname);
                if (!AppUtils.isEmpty(nickname)) {
                    nicknameText.setText(nickname);
                } else {
                    nicknameText.setText("未设置");
                }
            }
            // The user is read from storage again because the user info screen may have changed
            // the headshot as well as the nickname.
            currentUser = getCurrentUser();
            /* 更新头像 */
            AppUtils.loadImage(currentUser.headshotUrl, userIcon);
        } else if (requestCode == REQUEST_EXIT && resultCode == Activity.RESULT_OK) {
            LogUtil.d(TAG, " 退出App");
        }  else if (requestCode == REQUEST_SETTINGS && resultCode == Activity.RESULT_OK) {
            // A result without "flag2" resets authState to 0.
            authState=data.getIntExtra("flag2",0);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the call in onPause, using the same label, across each resume and pause of
        // the fragment.
        com.umeng.a.c_2.a("个人中心");
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.a.c_2.b("个人中心");
    }

    /**
     * This posts checkRealName, which posts its own lookup task, so the lookup runs two handler
     * turns after the event.
     */
    @Override
    public void onFamilyUpdated() {
        LogUtil.d(TAG, "onUpdateFamilies");
        handler.post(new Runnable() {
            @Override
            public void run() {
                checkRealName();

            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregisters the same three listener types that onCreate registered, so no family or warn
        // events reach the fragment after it is destroyed.
        ListenerManager.getInstance().removeListener((WarnStateListener) this);
        ListenerManager.getInstance().removeListener((FamiliesChangeListener) this);
        ListenerManager.getInstance().removeListener((FamilyUpdateListener) this);
        super.onDestroy();

    }
    @Override
    public void onFamilyAdded(Family member) {
       // Adding a member refreshes the banner the same way as an update, because the added member
       // may be the self-registered one.
       onFamilyUpdated();
    }

    /**
     * Removing a member leaves the banner and the icon unchanged.
     */
    @Override
    public void onFamilyRemoved(Family member) {

    }

    @Override
    public void onFamilyListChanged() {
        LogUtil.d(TAG, "onUpdateFamilies");
        // Same refresh path as onFamilyUpdated: the banner is re-read after the handler runs the
        // posted task.
        handler.post(new Runnable() {
            @Override
            public void run() {
                checkRealName();
            }
        });
    }
    @Override
    public void onWarnStateChanged(final boolean newState, int state, String msg) {

        // Only state 1 is handled. For any other state the icon and authState stay as they are,
        // whatever newState is. For example, newState false with state 1 shows the warning icon
        // and sets authState to 2. The next settings launch then sends flag 2.
        if(state==1){
            LogUtil.d(TAG,"******persioncenter****");
            if (newState)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d(TAG,"***2222***persioncenter****");
                        warnIcon.setVisibility(View.GONE);
                   authState=1;
                    }
                });
            else
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.d(TAG,"***333***persioncenter****");

                        warnIcon.setVisibility(View.VISIBLE);
                        authState=2;

                    }
                });
        }
    }
}
