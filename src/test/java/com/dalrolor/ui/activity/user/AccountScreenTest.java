package com.dalrolor.ui.activity.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.MainActivity;
import com.dalrolor.R;
import com.dalrolor.ScreenTest;

import com.dalrolor.common.crypto.PasswordEncoder;
import com.dalrolor.common.utils.Encryptor;
import com.dalrolor.db.DbUtil;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.common.constants.ApiUrls;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import backend.Backend;

/** Helpers of the account job tests: the screens are reached from the person tab as a user reaches them. */
abstract class AccountScreenTest extends ScreenTest {

    /**
     * The database helper is static and outlives a test (a late reply of the test before may open
     * it again): each test opens its own database.
     */
    @Before
    @After
    public void closeDatabase() {
        DbUtil.close();
    }

    /** The main screen of a returning user (no first-start guide), on the person tab. */
    protected static MainActivity personTab() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isFirstStart", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_person).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the latest toast, whether made by ToastHelper (a view) or Toast.makeText. */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast.getView() instanceof ViewGroup) {
            return ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks the view, then waits until a toast with text shows. */
    protected static void clickForToast(Activity screen, int id, String text) throws Exception {
        clickForToast(screen.findViewById(id), text);
    }

    /** Clicks the view, then waits until a toast with text shows. */
    protected static void clickForToast(View view, final String text) throws Exception {
        ShadowToast.reset();
        view.performClick();
        waitUntil(() -> text.equals(toast()));
        assertEquals(text, toast());
    }

    /** Registers mobile on the replacement through the app's API, without signing it in on the device (the
     * replacement has it signed in elsewhere). */
    protected void register(String mobile, String password) throws Exception {
        ApiService api = new RequestBuilder<ApiService>().create(RequestBuilder.ApiType.USER);
        Reply reply = new Reply() { };
        api.getRegisterCode(URLEncoder.encode(Encryptor.encrypt(mobile), "utf-8"), reply);
        reply.await();
        reply = new Reply() { };
        api.register(mobile, backend.lastCode(mobile), PasswordEncoder.encode(password), "", reply);
        reply.await();
    }

    /**
     * Gives the account's own member a real name straight in the replacement's store, as the
     * family-member screens would; the account may not be signed in on the device here.
     */
    @SuppressWarnings("unchecked")
    protected void giveRealName(String mobile, String name) throws Exception {
        Field storeField = Backend.class.getDeclaredField("store");
        storeField.setAccessible(true);
        Object store = storeField.get(backend);
        Field relatives = store.getClass().getDeclaredField("relatives");
        relatives.setAccessible(true);
        synchronized (store) {
            for (JsonObject member : ((Map<Integer, JsonObject>) relatives.get(store)).values()) {
                if (member.get("mobile").getAsString().equals(mobile) && member.get("isregself").getAsInt() == 1) {
                    member.addProperty("realname", name);
                }
            }
        }
    }

    /** Draws a pattern over the dots numbered 0-8 row by row, as a finger does. */
    protected static void draw(Activity screen, int id, int... dots) {
        shadowOf(Looper.getMainLooper()).idle();
        View view = screen.findViewById(id);
        float width = view.getWidth() / 3f;
        float height = view.getHeight() / 3f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i <= dots.length; i++) {
            int dot = dots[Math.min(i, dots.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time, action,
                    dot % 3 * width + width / 2, dot / 3 * height + height / 2, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Restarts the replacement over a copy of its data whose current release is version 1.1. */
    protected void offerVersion11() throws Exception {
        File data = File.createTempFile("data", ".json");
        data.deleteOnExit();
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject release = json.getAsJsonObject("version");
        release.addProperty("releaseversion", "1.1");
        release.addProperty("updateexplain", "1.1: 修复问题");
        release.addProperty("download", "/download/app-1.1.apk");
        Files.write(data.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        backend.stop();
        backend = new Backend(data);
        ApiUrls.setBaseUrl(backend.start());
    }
}
