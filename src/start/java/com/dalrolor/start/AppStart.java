/*
 * Runs the app under Robolectric against a local backend replacement and reports what its front
 * screen shows. The test points ApiUrls at the replacement's URL. If system properties ask for it,
 * it first marks the user as returning or signs in through LoginActivity. It then builds the
 * package's launcher activity and optionally clicks a bottom tab. If that activity started another
 * one, the other activity becomes the front screen. The visible texts of the front screen are
 * printed depth first, and its decor view is rendered to a PNG. The replacement is stopped
 * whatever happens.
 */
package com.dalrolor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.crypto.PasswordEncoder;
import com.dalrolor.common.utils.Encryptor;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.activity.user.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import okhttp3.Call;
import okhttp3.Response;

/**
 * The app's start under Robolectric, its host here: starts the backend replacement on 127.0.0.1,
 * launches the launcher activity, then prints the texts the front screen shows and writes a PNG of
 * it. Settings (system properties): start.user and start.password sign in that account of the
 * replacement first (registered there if new) through the login screen; start.first=false starts
 * as a returning user (no first-start guide); start.tab=obtain|message|family|discover|person
 * presses that bottom button; start.png names the picture (default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Backend backend = new Backend();
        backend.printCodesTo(System.out);
        ApiUrls.setBaseUrl(backend.start());
        System.out.println("backend replacement at " + ApiUrls.baseUrl);
        try {
            // Any value other than "true" writes isFirstStart = false into the default preferences
            // before launch, so the app starts as it would for a returning user.
            if (!"true".equals(System.getProperty("start.first", "true"))) {
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                        .putBoolean("isFirstStart", false).commit();
            }
            String user = System.getProperty("start.user");
            if (user != null && !user.isEmpty()) {
                signIn(backend, user, System.getProperty("start.password", "123456"));
            }
            // The activity class comes from the manifest's launcher intent, so this follows
            // whichever activity the package declares as its entry point.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity main = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            settle(3000);
            String tab = System.getProperty("start.tab");
            if (tab != null && !tab.isEmpty()) {
                // The button id is looked up by reflection as the R.id field named tab_<tab>; an
                // unknown name fails with NoSuchFieldException.
                main.findViewById(R.id.class.getField("tab_" + tab).getInt(null)).performClick();
                settle(3000);
            }
            Activity front = main;
            // Only the first activity started by the main screen is taken, for example the
            // first-start guide, and it is built and treated as the front screen.
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) {
                front = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                settle(1000);
            }
            System.out.println("screen: " + front.getClass().getSimpleName());
            printTexts(front.getWindow().getDecorView());
            File png = new File(System.getProperty("start.png", "target/start.png"));
            writePng(front.getWindow().getDecorView(), png);
            System.out.println("picture: " + png.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }

    /** Registers the account on the replacement if it is new, then signs in on the login screen. */
    private void signIn(Backend backend, String mobile, String password) throws Exception {
        ApiService api = new RequestBuilder<ApiService>().create(RequestBuilder.ApiType.USER);
        Reply code = new Reply();
        // The mobile number is encrypted and then URL-encoded before the code request is sent.
        api.getRegisterCode(URLEncoder.encode(Encryptor.encrypt(mobile), "utf-8"), code);
        code.await();
        // The account is registered only when the replacement reports a code for this number;
        // otherwise it goes straight to signing in.
        if (backend.lastCode(mobile) != null) {
            Reply registered = new Reply();
            api.register(mobile, backend.lastCode(mobile), PasswordEncoder.encode(password), "", registered);
            registered.await();
        }
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_phone_num)).setText(mobile);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // The loop polls up to 100 times at 100 ms of looper time each and stops as soon as the
        // login screen finishes.
        for (int i = 0; i < 100 && !login.isFinishing(); i++) {
            settle(100);
            // The account is signed in elsewhere (registering signs it in): confirm signing in here.
            Dialog online = ShadowDialog.getLatestDialog();
            if (online != null && online.isShowing() && online.findViewById(R.id.userout_btn_sure) != null) {
                online.findViewById(R.id.userout_btn_sure).performClick();
            }
        }
        System.out.println(login.isFinishing() ? "signed in as " + mobile : "sign-in did not finish");
        // The login screen asked for the main screen, which the start launches itself.
        while (shadowOf(login).getNextStartedActivity() != null) {
            continue;
        }
    }

    /** Lets the main looper run its queued and delayed work while network replies arrive. */
    private static void settle(long millis) throws InterruptedException {
        // Each round advances the main looper 50 ms of simulated time and sleeps 20 ms of real
        // time for network threads to deliver their replies. For 3000 ms this is 60 rounds, about
        // 1.2 s of real time.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static void printTexts(View view) {
        // Views that are not VISIBLE or have no on-screen area are skipped together with their
        // whole subtree.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty text falls back to the hint, so empty input fields still report their prompt.
            if (text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void writePng(View view, File file) throws IOException {
        // Both sides are at least 1 px, because Bitmap.createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The parent directory is created first, so the default target/start.png works in a fresh
        // checkout.
        file.getAbsoluteFile().getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /** Waits for one reply of the replacement. */
    private static class Reply implements HttpHelper.HttpCallback {
        /**
         * The latch counts once, on either a failure or a response, so await returns after
         * whichever comes first.
         */
        private final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void onFailure(Call call, IOException e) {
            done.countDown();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The response body is closed unread; only the arrival of the reply matters.
            response.close();
            done.countDown();
        }

        void await() throws InterruptedException {
            // The wait ends after at most 10 seconds; the result of await is not checked, so a
            // timeout passes silently.
            done.await(10, TimeUnit.SECONDS);
        }
    }
}
