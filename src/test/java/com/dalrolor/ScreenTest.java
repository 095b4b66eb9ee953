package com.dalrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.dialog.UploadManager;
import com.dalrolor.common.helper.ActivityManager2;
import com.dalrolor.common.crypto.PasswordEncoder;
import com.dalrolor.common.utils.Encryptor;
import com.dalrolor.common.utils.LoginStore;
import com.dalrolor.db.DbUtil;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.FamilyApi;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Base of the tests that run a job through the app's screens, with the backend replacement
 * answering on 127.0.0.1: screens are started as the app starts them, from the intent that the
 * screen before asked for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        clearAppState();
        backend = new Backend();
        ApiUrls.setBaseUrl(backend.start());
    }

    @After
    public void stopBackend() throws Exception {
        backend.stop();
        clearAppState();
    }

    /**
     * The app keeps state in static fields that outlive a test in this JVM: its open database, the
     * event bus's registered screens (the test host never destroys them), the upload queue and the
     * screen list. Each test starts and ends with them cleared, after the replies still on their
     * way are cancelled and have returned, so that none writes into the next test's database.
     */
    private static void clearAppState() throws Exception {
        OkHttpClient client = client();
        for (int i = 0; i < 400 && client.dispatcher().runningCallsCount() > 0; i++) {
            client.dispatcher().cancelAll();
            Thread.sleep(25);
        }
        client.connectionPool().evictAll();
        DbUtil.close();
        Field subscribers = EventBus.class.getDeclaredField("subscribers");
        subscribers.setAccessible(true);
        synchronized (EventBus.getInstance()) {
            ((List<?>) subscribers.get(EventBus.getInstance())).clear();
        }
        UploadManager.getInstance().release();
        ActivityManager2.finishAll(RuntimeEnvironment.getApplication());
    }

    /** The app's one HTTP client, in HttpHelper. */
    private static OkHttpClient client() throws Exception {
        Field field = HttpHelper.class.getDeclaredField("client");
        field.setAccessible(true);
        return (OkHttpClient) field.get(null);
    }

    /**
     * Runs the main looper until no request of the app is on its way, so that a screen's start-up
     * replies have been stored before the test acts faster than a user would.
     */
    protected static void waitForReplies() throws Exception {
        OkHttpClient client = client();
        waitUntil(() -> client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() == 0);
    }

    /**
     * Registers mobile on the replacement through the app's API, logs in and stores the session as
     * the login screen does; password is the plain one the user types.
     */
    protected void signUp(String mobile, String password) throws Exception {
        ApiService api = new RequestBuilder<ApiService>().create(RequestBuilder.ApiType.USER);
        String encoded = PasswordEncoder.encode(password);
        Reply reply = new Reply();
        api.getRegisterCode(URLEncoder.encode(Encryptor.encrypt(mobile), "utf-8"), reply);
        reply.await();
        reply = new Reply();
        api.register(mobile, backend.lastCode(mobile), encoded, "", reply);
        reply.await();
        reply = new Reply();
        api.login(mobile, encoded, reply);
        LoginStore.saveLoginInfo(RuntimeEnvironment.getApplication(), reply.await(), encoded);
    }

    /** Runs the main looper's due work, then lets replies arrive, for about millis. */
    protected static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper while replies arrive until done holds; fails after 10 s. */
    protected static void waitUntil(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            settle(50);
        }
        assertTrue("timed out", done.call());
    }

    /** The screen that from started last (asserting its class), created and resumed as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Hands the result that child finished with to parent's onActivityResult, as the system does
     * for a screen started for a result.
     */
    protected static void returnResult(Activity parent, Activity child) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        ShadowActivity shadowChild = shadowOf(child);
        shadowOf(parent).receiveResult(started == null ? new Intent() : started.intent,
                shadowChild.getResultCode(), shadowChild.getResultIntent());
    }

    /** Adds a member on the replacement, as another device of the user would. */
    protected static void addMember(String name, String relation, String cid) throws Exception {
        FamilyApi api = new RequestBuilder<FamilyApi>().create(RequestBuilder.ApiType.FAMILY);
        Reply reply = new Reply() { };
        api.addFamily(RuntimeEnvironment.getApplication(), name, relation, cid, reply);
        reply.await();
    }

    /** Hands one reply of the replacement to the test thread. */
    public static class Reply implements HttpHelper.HttpCallback {
        private final CountDownLatch done = new CountDownLatch(1);
        private String body;

        @Override
        public void onFailure(Call call, IOException e) {
            done.countDown();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            body = response.body().string();
            done.countDown();
        }

        public String await() throws InterruptedException {
            done.await(10, TimeUnit.SECONDS);
            return body;
        }
    }
}
