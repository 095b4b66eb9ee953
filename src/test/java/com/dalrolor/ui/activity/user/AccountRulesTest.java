/*
 * Checks that the account screens turn the replacement backend's refusals into what the user sees:
 * a toast with the server's reason, a screen that stays open, or a changed next step. Tests build
 * single activities directly with Robolectric instead of walking from the person tab, and they
 * prepare accounts with the inherited signUp and register helpers. Local rules are covered too: a
 * refused camera permission, the gesture drawing rules, and when the update dialog appears at
 * start.
 */
package com.dalrolor.ui.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dalrolor.R;
import com.dalrolor.dao.UserDao;
import com.dalrolor.ui.view.CustomDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The rules the account jobs rest on: the replacement's refusals, shown to the user. */
public class AccountRulesTest extends AccountScreenTest {

    @Test
    public void registerRefusesAWrongCodeAndLoginAWrongPasswordOrUnknownMobile() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.txt_phonenum, "13800138027");
        register.findViewById(R.id.btn_getPhoneCode).performClick();
        waitUntil(() -> backend.lastCode("13800138027") != null);
        // Picks a code sure to differ from the issued one: an issued 123456 gives 654321, and any
        // other code gives 123456.
        String wrong = backend.lastCode("13800138027").equals("123456") ? "654321" : "123456";
        type(register, R.id.txt_verificationCode, wrong);
        type(register, R.id.txt_setPassword, "abc123");
        clickForToast(register, R.id.btn_confirmRegister, "验证码错误或已过期");
        // The refusal leaves the register screen open for another try.
        assertFalse(register.isFinishing());

        signUp("13800138037", "abc123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // 13800138047 has no account, so it gets the same message as a wrong password.
        type(login, R.id.txt_phone_num, "13800138047");
        type(login, R.id.txt_password, "abc123");
        clickForToast(login, R.id.btn_login, "手机号或密码错误");
        type(login, R.id.txt_phone_num, "13800138037");
        type(login, R.id.txt_password, "abc1234");
        // Signed in elsewhere (signUp): confirm signing in here, then the password is refused.
        login.findViewById(R.id.btn_login).performClick();
        // The confirmation dialog appears only after the server replies, so the test waits until
        // it is showing and holds the sure button.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.userout_btn_sure) != null);
        clickForToast(ShadowDialog.getLatestDialog().findViewById(R.id.userout_btn_sure), "手机号或密码错误");
        // The refusal after confirming keeps the login screen open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void theRecommendCodeScannerStaysClosedWhenTheCameraIsRefused() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.iv_twocode).performClick();
        // The system's permission request; the user refuses it.
        shadowOf(register).getNextStartedActivity();
        // The denial is delivered straight to the screen with request code 110 for CAMERA; after
        // it, no scanner screen may have been started.
        register.onRequestPermissionsResult(110, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(null, shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void bindingToARegisteredMobileNeedsItsPassword() throws Exception {
        signUp("13800138067", "abc123");
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // QQ sign-in leads to binding the same way WeChat does, but here the mobile already has an
        // account.
        login.findViewById(R.id.QQLogin_ll).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        final BindingAccountActivity binding = next(login, BindingAccountActivity.class);
        type(binding, R.id.txt_phonenum, "13800138067");
        binding.findViewById(R.id.btn_verification).performClick();
        // The button counts down once the code is sent.
        waitUntil(() -> !binding.findViewById(R.id.btn_verification).isEnabled());
        type(binding, R.id.txt_verificationCode, backend.lastCode("13800138067"));
        binding.findViewById(R.id.btn_confirmRegister).performClick();
        waitUntil(() -> shadowOf(binding).peekNextStartedActivity() != null);
        final BindingAccountRegisteredActivity password = next(binding, BindingAccountRegisteredActivity.class);
        // A registered mobile asks for that account's password instead of a new one, and a wrong
        // one is refused with a toast.
        assertEquals("手机号已注册,请直接登录", text(password, R.id.tv_registeredOrUnregistered));
        type(password, R.id.txt_setPassword, "abc1234");
        clickForToast(password, R.id.btn_confirm, "密码错误");
        type(password, R.id.txt_setPassword, "abc123");
        password.findViewById(R.id.btn_confirm).performClick();
        waitUntil(password::isFinishing);
        // The right password finishes the screen and signs in as the mobile's account.
        assertEquals("13800138067", UserDao.getCurrentUser(password).getMobile());
    }

    @Test
    public void forgottenPasswordSendsAnUnknownMobileToRegisterAndSkipsTheNameCheckWithoutARealName() throws Exception {
        final BackPassStep1Activity step1 = Robolectric.buildActivity(BackPassStep1Activity.class).setup().get();
        type(step1, R.id.txt_phonenum, "13800138087");
        // A mobile without an account is refused, and the screen starts RegisterActivity.
        clickForToast(step1, R.id.btn_verification, "该手机号未注册");
        next(step1, RegisterActivity.class);

        // Once the number is registered, the same step-one screen sends a code. This account has
        // no real name, so the flow goes straight to step three.
        register("13800138087", "abc123");
        step1.findViewById(R.id.btn_verification).performClick();
        waitUntil(() -> !step1.findViewById(R.id.btn_verification).isEnabled());
        type(step1, R.id.txt_verificationCode, backend.lastCode("13800138087"));
        step1.findViewById(R.id.btn_confirmRegister).performClick();
        waitUntil(() -> shadowOf(step1).peekNextStartedActivity() != null);
        next(step1, BackPassStep3Activity.class);
    }

    @Test
    public void profileChangesThatTheReplacementRefusesShowItsReason() throws Exception {
        signUp("13800138007", "abc123");
        ModifyPasswordActivity password = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        type(password, R.id.et_oldpass, "abc1234");
        type(password, R.id.et_newpass, "new456");
        // The server checks the old password and refuses a wrong one with its reason.
        clickForToast(password, R.id.btn_login, "原密码错误");

        final UserInfoManagerActivity info = Robolectric.buildActivity(UserInfoManagerActivity.class).setup().get();
        waitUntil(() -> {
            info.findViewById(R.id.layout_sex).performClick();
            return shadowOf(info).peekNextStartedActivity() != null;
        });
        ModifySex sex = next(info, ModifySex.class);
        // 未知 is sent as the new sex and refused.
        type(sex, R.id.edt_modifysex, "未知");
        sex.findViewById(R.id.tv_complete).performClick();
        // Cleared so that only a toast raised after the result returns can satisfy the wait below.
        ShadowToast.reset();
        returnResult(info, sex);
        waitUntil(() -> "性别请填写男或女".equals(toast()));
        // The refused value is not shown, and the label keeps the not-set text.
        assertEquals(info.getString(R.string.ui_act_not_set), text(info, R.id.tv_sex));
    }

    @Test
    public void aNewGestureNeedsTwoMatchingDrawingsOfFourDotsAndForgettingItNeedsThePassword() throws Exception {
        signUp("13800138007", "abc123");
        GestureSetUpActivity setUp = Robolectric.buildActivity(GestureSetUpActivity.class).setup().get();
        // Three dots are too few. Two different four-dot drawings are refused as a mismatch, and
        // only a matching pair finishes setup.
        draw(setUp, R.id.lock_pattern, 0, 1, 2);
        assertEquals("至少连接4个点", ShadowToast.getTextOfLatestToast());
        draw(setUp, R.id.lock_pattern, 0, 1, 2, 5);
        draw(setUp, R.id.lock_pattern, 0, 1, 2, 4);
        assertEquals("两次手势不一致", ShadowToast.getTextOfLatestToast());
        draw(setUp, R.id.lock_pattern, 0, 1, 2, 5);
        draw(setUp, R.id.lock_pattern, 0, 1, 2, 5);
        assertTrue(setUp.isFinishing());

        ModifyUserGestureActivity modify = Robolectric.buildActivity(ModifyUserGestureActivity.class).setup().get();
        // Forgetting the gesture asks for the sign-in password: a wrong one is refused with a
        // toast, and the right one opens a new setup.
        modify.findViewById(R.id.btn_go_on1).performClick();
        VerdityPassword verify = next(modify, VerdityPassword.class);
        type(verify, R.id.verify_password, "abc1234");
        verify.findViewById(R.id.common_next).performClick();
        assertEquals("登录密码错误,请重新输入。", ShadowToast.getTextOfLatestToast());
        type(verify, R.id.verify_password, "abc123");
        verify.findViewById(R.id.common_next).performClick();
        setUp = next(verify, GestureSetUpActivity.class);
        draw(setUp, R.id.lock_pattern, 2, 4, 6, 7);
        draw(setUp, R.id.lock_pattern, 2, 4, 6, 7);
        // The setup result goes back to the password screen, which then finishes as well.
        returnResult(verify, setUp);
        assertTrue(verify.isFinishing());

        // The lock accepts the pattern set through the forgotten-gesture path.
        GestureLockActivity lock = Robolectric.buildActivity(GestureLockActivity.class).setup().get();
        draw(lock, R.id.lock_pattern, 2, 4, 6, 7);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void theAppOffersAnUpdateAtStartOnlyWhenTheReplacementsVersionIsNewer() throws Exception {
        personTab();
        // Gives the start-up version check time to run; with no newer release, no update dialog
        // may appear.
        settle(1500);
        assertFalse(ShadowDialog.getLatestDialog() instanceof CustomDialog);

        offerVersion11();
        personTab();
        // After offerVersion11, the start-up check shows the update dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        waitUntil(() -> app.peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(app.peekNextStartedActivity().getAction()));
        // Confirming downloads the release to a file, and the installer intent points at that
        // file.
        assertTrue(new File(app.getNextStartedActivity().getData().getPath()).isFile());
    }
}
