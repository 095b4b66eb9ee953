/*
 * Drives the account screens from end to end under Robolectric, against the backend held by
 * AccountScreenTest. Each test clicks through real activities and follows every started intent
 * with next. Server replies arrive asynchronously, so the tests wait for them with waitUntil.
 * Inherited helpers such as signUp, register and giveRealName prepare accounts on the server, and
 * backend.lastCode supplies the verification codes that the screens ask for. returnResult carries
 * a finished activity's result back to the screen that opened it.
 */
package com.dalrolor.ui.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.MainActivity;
import com.dalrolor.R;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.InfoMessage;
import com.dalrolor.ui.activity.records.AutoPrintActivity;
import com.dalrolor.ui.view.CustomDialog;

import com.dalrolor.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The account jobs, each run through the screens from the person tab as a new user runs them. */
public class AccountJobsTest extends AccountScreenTest {

    @Test
    public void registerFromPersonTabShowsTheNewUser() throws Exception {
        // With nobody signed in, the user row on the person tab opens LoginActivity.
        MainActivity main = personTab();
        main.findViewById(R.id.layout_user_login).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        login.findViewById(R.id.tv_notRegister).performClick();
        final RegisterActivity register = next(login, RegisterActivity.class);
        type(register, R.id.txt_phonenum, "13800138007");
        register.findViewById(R.id.btn_getPhoneCode).performClick();
        // The code is requested asynchronously, so the test waits until Backend has issued one for
        // this number before typing it.
        waitUntil(() -> backend.lastCode("13800138007") != null);
        type(register, R.id.txt_verificationCode, backend.lastCode("13800138007"));
        type(register, R.id.txt_setPassword, "abc123");
        register.findViewById(R.id.btn_confirmRegister).performClick();
        // The register screen finishes once the server accepts, and it starts MainActivity, which
        // next picks up.
        waitUntil(register::isFinishing);

        main = next(register, MainActivity.class);
        main.findViewById(R.id.tab_person).performClick();
        // With no nickname set, both the name line and the mobile line show the number.
        assertEquals("13800138007", text(main, R.id.txt_usercenter_username));
        assertEquals("13800138007", text(main, R.id.txt_mobile));
    }

    @Test
    public void logOutFromSettingsThenLogInAgain() throws Exception {
        // signUp leaves this account signed in, so the settings screen can sign it out.
        signUp("13800138017", "abc123");
        MainActivity main = personTab();
        main.findViewById(R.id.btn_setting).performClick();
        final UserSettingsActivity settings = next(main, UserSettingsActivity.class);
        settings.findViewById(R.id.btn_user_out).performClick();
        // Signing out asks for confirmation in a dialog, and its sure button does the sign-out.
        ShadowDialog.getLatestDialog().findViewById(R.id.userout_btn_sure).performClick();
        waitUntil(settings::isFinishing);

        main = next(settings, MainActivity.class);
        main.findViewById(R.id.tab_person).performClick();
        assertEquals("未登录", text(main, R.id.txt_usercenter_username));
        main.findViewById(R.id.layout_user_login).performClick();
        final LoginActivity login = next(main, LoginActivity.class);
        // After sign-out the login screen still fills in the last mobile, so only the password is
        // typed.
        assertEquals("13800138017", text(login, R.id.txt_phone_num));
        type(login, R.id.txt_password, "abc123");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing);

        main = next(login, MainActivity.class);
        main.findViewById(R.id.tab_person).performClick();
        assertEquals("13800138017", text(main, R.id.txt_usercenter_username));
    }

    @Test
    public void weChatSignInBindsTheIdentityToANewMobileOnceThenSignsInDirectly() throws Exception {
        MainActivity main = personTab();
        main.findViewById(R.id.layout_user_login).performClick();
        final LoginActivity login = next(main, LoginActivity.class);
        login.findViewById(R.id.WeiXinLogin_ll).performClick();
        // WXEntryActivity answers the WeChat sign-in; the login screen starts its next screen only
        // after the server replies, hence the wait.
        next(login, WXEntryActivity.class);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // This identity has no mobile yet, so it is asked to bind one first.
        BindingAccountActivity binding = next(login, BindingAccountActivity.class);
        type(binding, R.id.txt_phonenum, "13800138057");
        binding.findViewById(R.id.btn_verification).performClick();
        waitUntil(() -> backend.lastCode("13800138057") != null);
        type(binding, R.id.txt_verificationCode, backend.lastCode("13800138057"));
        binding.findViewById(R.id.btn_confirmRegister).performClick();
        waitUntil(() -> shadowOf(binding).peekNextStartedActivity() != null);
        final BindingAccountRegisteredActivity password = next(binding, BindingAccountRegisteredActivity.class);
        // A mobile with no account gets a password field to create one, unlike the registered case
        // in bindingToARegisteredMobileNeedsItsPassword.
        assertEquals("手机号未注册,请设置登录密码绑定", text(password, R.id.tv_registeredOrUnregistered));
        type(password, R.id.txt_setPassword, "abc123");
        password.findViewById(R.id.btn_confirm).performClick();
        waitUntil(password::isFinishing);
        main = next(password, MainActivity.class);
        main.findViewById(R.id.tab_person).performClick();
        assertEquals("13800138057", text(main, R.id.txt_usercenter_username));

        // A fresh login screen: the same WeChat identity is now bound, so the entry screen leads
        // straight to MainActivity with no binding step.
        final LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        again.findViewById(R.id.WeiXinLogin_ll).performClick();
        next(again, WXEntryActivity.class);
        waitUntil(again::isFinishing);
        next(again, MainActivity.class);
    }

    @Test
    public void forgottenPasswordIsResetInThreeStepsAndTheNewOneSignsIn() throws Exception {
        // register creates the account and giveRealName stores its real name; without a real name,
        // step two would be skipped.
        register("13800138077", "abc123");
        giveRealName("13800138077", "张三");
        MainActivity main = personTab();
        main.findViewById(R.id.layout_user_login).performClick();
        final LoginActivity login = next(main, LoginActivity.class);
        login.findViewById(R.id.tv_forgetPass).performClick();
        final BackPassStep1Activity step1 = next(login, BackPassStep1Activity.class);
        type(step1, R.id.txt_phonenum, "13800138077");
        step1.findViewById(R.id.btn_verification).performClick();
        // The code button is disabled while it counts down, which marks the code as sent.
        waitUntil(() -> !step1.findViewById(R.id.btn_verification).isEnabled());
        type(step1, R.id.txt_verificationCode, backend.lastCode("13800138077"));
        step1.findViewById(R.id.btn_confirmRegister).performClick();
        waitUntil(() -> shadowOf(step1).peekNextStartedActivity() != null);
        final BackPassStep2Activity step2 = next(step1, BackPassStep2Activity.class);
        type(step2, R.id.et_realName, "李四");
        // A name other than the stored real name is refused with a toast, and step two stays open.
        clickForToast(step2, R.id.btn_confirm, "姓名与该账号不符");
        type(step2, R.id.et_realName, "张三");
        step2.findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> shadowOf(step2).peekNextStartedActivity() != null);
        final BackPassStep3Activity step3 = next(step2, BackPassStep3Activity.class);
        type(step3, R.id.txt_setPassword, "new456");
        step3.findViewById(R.id.btn_confirm).performClick();
        waitUntil(step3::isFinishing);
        // Step three finishes and sends the user back to LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(step3).getNextStartedActivity().getComponent().getClassName());

        // Back on the first login screen, the old password is now refused and only the new one
        // signs in.
        type(login, R.id.txt_phone_num, "13800138077");
        type(login, R.id.txt_password, "abc123");
        clickForToast(login, R.id.btn_login, "手机号或密码错误");
        type(login, R.id.txt_password, "new456");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing);
    }

    @Test
    public void nicknameFromThePencilAndSexFromTheUserInfoScreen() throws Exception {
        signUp("13800138007", "abc123");
        MainActivity main = personTab();
        // The pencil next to the name opens the nickname editor, whose input field has the id
        // txt_phone_num.
        main.findViewById(R.id.ic_edit_nickname).performClick();
        final AlterNickNameActivity nickname = next(main, AlterNickNameActivity.class);
        type(nickname, R.id.txt_phone_num, "小明");
        nickname.findViewById(R.id.tv_complete).performClick();
        waitUntil(nickname::isFinishing);
        // returnResult hands the editor's result to main, which then shows the nickname in place
        // of the mobile.
        returnResult(main, nickname);
        assertEquals("小明", text(main, R.id.txt_usercenter_username));

        main.findViewById(R.id.layout_user_login).performClick();
        // Once the user is signed in, the same user row opens the user info screen instead of
        // login.
        final UserInfoManagerActivity info = next(main, UserInfoManagerActivity.class);
        assertEquals("小明", text(info, R.id.tv_nickname));
        // The sex row opens once getuserinfo has brought the user's own member.
        waitUntil(() -> {
            info.findViewById(R.id.layout_sex).performClick();
            return shadowOf(info).peekNextStartedActivity() != null;
        });
        ModifySex sex = next(info, ModifySex.class);
        type(sex, R.id.edt_modifysex, "女");
        sex.findViewById(R.id.tv_complete).performClick();
        // The new sex is saved after the result returns, so the test waits for the label to
        // change.
        returnResult(info, sex);
        waitUntil(() -> text(info, R.id.tv_sex).equals("女"));
        // A newly built info screen loads 女 again, so the change was kept and not only drawn.
        final UserInfoManagerActivity again = Robolectric.buildActivity(UserInfoManagerActivity.class).setup().get();
        waitUntil(() -> text(again, R.id.tv_sex).equals("女"));
    }

    @Test
    public void changePasswordFromTheUserInfoScreenThenSignInWithIt() throws Exception {
        signUp("13800138007", "abc123");
        MainActivity main = personTab();
        main.findViewById(R.id.layout_user_login).performClick();
        UserInfoManagerActivity info = next(main, UserInfoManagerActivity.class);
        info.findViewById(R.id.layout_password).performClick();
        final ModifyPasswordActivity modify = next(info, ModifyPasswordActivity.class);
        type(modify, R.id.et_oldpass, "abc123");
        type(modify, R.id.et_newpass, "new456");
        modify.findViewById(R.id.btn_login).performClick();
        // A successful change starts LoginActivity with the mobile filled in.
        waitUntil(() -> shadowOf(modify).peekNextStartedActivity() != null);

        LoginActivity login = next(modify, LoginActivity.class);
        assertEquals("13800138007", text(login, R.id.txt_phone_num));
        type(login, R.id.txt_password, "new456");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing);
    }

    @Test
    public void changeTheRegisteredPhoneWithACodeForTheNewNumberThenSignInWithIt() throws Exception {
        signUp("13800138017", "abc123");
        // 13800138017 exists so that it can be refused as the new number; 13800138007, signed up
        // last, is the account that gets changed.
        signUp("13800138007", "abc123");
        MainActivity main = personTab();
        main.findViewById(R.id.layout_user_login).performClick();
        UserInfoManagerActivity info = next(main, UserInfoManagerActivity.class);
        info.findViewById(R.id.layout_mobile).performClick();
        final ModifyRegisterPhoneActivity phone = next(info, ModifyRegisterPhoneActivity.class);
        type(phone, R.id.txt_phone_num, "13800138017");
        // A number that already has an account is refused before any code is sent.
        clickForToast(phone, R.id.btn_verification, "该手机号已注册");
        type(phone, R.id.txt_phone_num, "13800138027");
        phone.findViewById(R.id.btn_verification).performClick();
        waitUntil(() -> !phone.findViewById(R.id.btn_verification).isEnabled());
        type(phone, R.id.txt_verificationCode, backend.lastCode("13800138027"));
        type(phone, R.id.txt_password, "abc123");
        phone.findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> shadowOf(phone).peekNextStartedActivity() != null);
        // After the change the stored current user is cleared, so the user must sign in again with
        // the new number.
        assertEquals(null, UserDao.getCurrentUser(phone));

        LoginActivity login = next(phone, LoginActivity.class);
        type(login, R.id.txt_phone_num, "13800138027");
        type(login, R.id.txt_password, "abc123");
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing);
        main = next(login, MainActivity.class);
        main.findViewById(R.id.tab_person).performClick();
        assertEquals("13800138027", text(main, R.id.txt_mobile));
    }

    @Test
    public void gestureLockSetInSettingsThenChangedUnlocksTheAppWhenItStartsAgain() throws Exception {
        signUp("13800138007", "abc123");
        MainActivity main = personTab();
        main.findViewById(R.id.btn_setting).performClick();
        UserSettingsActivity settings = next(main, UserSettingsActivity.class);
        settings.findViewById(R.id.modify_btn_user_gesture).performClick();
        ModifyUserGestureActivity modify = next(settings, ModifyUserGestureActivity.class);
        // Nothing to verify yet: the setup screen takes over.
        GestureSetUpActivity setUp = next(modify, GestureSetUpActivity.class);
        // Drawn twice: the first drawing sets the pattern and the second confirms it, and the
        // matching pair finishes the setup screen.
        draw(setUp, R.id.lock_pattern, 0, 1, 2, 5);
        draw(setUp, R.id.lock_pattern, 0, 1, 2, 5);
        assertTrue(setUp.isFinishing());

        settings.findViewById(R.id.modify_btn_user_gesture).performClick();
        modify = next(settings, ModifyUserGestureActivity.class);
        // A wrong original pattern keeps the screen asking for the original; the right one is then
        // followed by the new pattern, drawn twice.
        draw(modify, R.id.lock_pattern1, 6, 7, 8, 5);
        assertEquals("请绘制原手势", text(modify, R.id.tv_gesture1));
        draw(modify, R.id.lock_pattern1, 0, 1, 2, 5);
        draw(modify, R.id.lock_pattern1, 0, 3, 6, 7);
        draw(modify, R.id.lock_pattern1, 0, 3, 6, 7);
        assertTrue(modify.isFinishing());

        // Starting MainActivity again with a gesture set brings up GestureLockActivity.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GestureLockActivity lock = next(main, GestureLockActivity.class);
        // The replaced pattern is refused with a tip and the lock stays open; the new one finishes
        // it with RESULT_OK.
        draw(lock, R.id.lock_pattern, 0, 1, 2, 5);
        assertEquals("手势密码错误，请重新绘制", text(lock, R.id.tv_gesture_tip));
        assertFalse(lock.isFinishing());
        draw(lock, R.id.lock_pattern, 0, 3, 6, 7);
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    @Test
    public void settingsOpenMyMessagesAndKeepTheWifiOnlyChoice() throws Exception {
        signUp("13800138007", "abc123");
        // Gives this account one message in the JSON form the message list reads.
        backend.sendMessage("13800138007", "{\"category\":\"ACTIVITY\",\"bsTitle\":\"义诊活动\"}");
        MainActivity main = personTab();
        main.findViewById(R.id.btn_setting).performClick();
        UserSettingsActivity settings = next(main, UserSettingsActivity.class);
        settings.findViewById(R.id.btn_user_news).performClick();
        MyInfoMessageActivity messages = next(settings, MyInfoMessageActivity.class);
        ListView list = (ListView) messages.findViewById(R.id.list_items);
        // The list fills after the server replies. Two items means the message sent here plus the
        // account's welcome message, in that order.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("义诊活动", ((InfoMessage) list.getAdapter().getItem(0)).bsTitle);
        assertEquals("欢迎使用", ((InfoMessage) list.getAdapter().getItem(1)).bsTitle);

        settings.findViewById(R.id.btn_user_wifi).performClick();
        // Wi-Fi-only download starts checked. The click unchecks it, and a newly opened Wi-Fi
        // screen must still show it unchecked, so the choice is kept.
        CheckBox wifiOnly = (CheckBox) next(settings, UserSetDownlodeWifi.class).findViewById(R.id.cb_wifi_only);
        assertTrue(wifiOnly.isChecked());
        wifiOnly.performClick();
        settings.findViewById(R.id.btn_user_wifi).performClick();
        wifiOnly = (CheckBox) next(settings, UserSetDownlodeWifi.class).findViewById(R.id.cb_wifi_only);
        assertFalse(wifiOnly.isChecked());
    }

    @Test
    public void aboutAgreementInstructionsAndFeedbackPages() throws Exception {
        signUp("13800138007", "abc123");
        MainActivity main = personTab();
        main.findViewById(R.id.btn_aboutUs).performClick();
        // The about text begins with the app's name followed by " 1.0".
        assertTrue(text(next(main, AboutUsActivity.class), R.id.tv_content).startsWith(main.getString(R.string.app_name) + " 1.0"));
        // The agreement opens from the register screen and the instructions from
        // AutoPrintActivity, and each shows its string resource in tv_content.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.tv_agreementLabel).performClick();
        assertEquals(main.getString(R.string.ui_act_user_agreement_text),
                text(next(register, UserAgreementActivity.class), R.id.tv_content));
        AutoPrintActivity print = Robolectric.buildActivity(AutoPrintActivity.class).setup().get();
        print.findViewById(R.id.tv_usedescripter).performClick();
        assertEquals(main.getString(R.string.ui_act_instructions_text),
                text(next(print, InstructionsActivity.class), R.id.tv_content));

        main.findViewById(R.id.btn_feedback).performClick();
        final UserCommitActivity feedback = next(main, UserCommitActivity.class);
        // Empty feedback is refused with a toast; typed feedback is accepted with a thank-you
        // toast and the screen closes.
        clickForToast(feedback, R.id.tv_complete, "请输入反馈内容");
        type(feedback, R.id.edt_feedback, "挂号很方便");
        clickForToast(feedback, R.id.tv_complete, "提交成功，感谢您的反馈");
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void versionCheckInSettingsDownloadsANewerReleaseForTheInstaller() throws Exception {
        signUp("13800138007", "abc123");
        MainActivity main = personTab();
        main.findViewById(R.id.btn_setting).performClick();
        UserSettingsActivity settings = next(main, UserSettingsActivity.class);
        // With no newer release offered, the check reports the app as current.
        clickForToast(settings, R.id.btn_checkUpdate, "已经是最新版本");

        // offerVersion11 makes Backend offer version 1.1, so the same check now shows the update
        // dialog with its notes.
        offerVersion11();
        settings.findViewById(R.id.btn_checkUpdate).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("1.1: 修复问题", ((TextView) update.findViewById(R.id.tv_content)).getText().toString());
        // Confirming downloads the release, and the application then starts an ACTION_VIEW intent
        // whose data is the downloaded file.
        update.findViewById(R.id.okBtn).performClick();
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitUntil(() -> app.peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(app.peekNextStartedActivity().getAction()));
        Intent installer = app.getNextStartedActivity();
        // The file at the intent's path must hold exactly the bytes that Backend serves for 1.1,
        // read back as UTF-8.
        assertEquals("placeholder of version 1.1", new String(
                Files.readAllBytes(new File(installer.getData().getPath()).toPath()), StandardCharsets.UTF_8));
    }
}
