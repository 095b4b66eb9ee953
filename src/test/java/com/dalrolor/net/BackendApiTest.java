/*
 * Runs RequestBuilder's user ApiService against a Backend started before each test and stopped
 * after it, so no account carries from one test to the next. Each call gets a Result callback, and
 * the test waits on it before reading the body, the URL or the failure. One test registers and
 * signs in, one checks a refused password, and one checks that a stopped server reaches onFailure.
 */
package com.dalrolor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.crypto.PasswordEncoder;
import com.dalrolor.common.utils.Encryptor;
import com.dalrolor.common.utils.JsonParseUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import okhttp3.Call;
import okhttp3.Response;

/** The account calls of RequestBuilder's ApiService, answered by the replacement server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackendApiTest {

    private Backend backend;
    private final ApiService api = new RequestBuilder<ApiService>().create(RequestBuilder.ApiType.USER);

    @Before
    public void startBackend() throws IOException {
        backend = new Backend();
        // start returns the server's base address, which ApiUrls then uses for the calls the test
        // makes.
        ApiUrls.setBaseUrl(backend.start());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Records what reached a callback: the body of a response, or the failure. */
    static class Result implements HttpHelper.HttpCallback {
        /**
         * Counted down by whichever callback runs, so await returns after the first of onResponse
         * or onFailure.
         */
        final CountDownLatch done = new CountDownLatch(1);
        String body;
        String url;
        IOException failure;

        @Override
        public void onFailure(Call call, IOException e) {
            failure = e;
            done.countDown();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            url = response.request().url().toString();
            // Read into a String here, because an OkHttp response body can be read only once.
            body = response.body().string();
            done.countDown();
        }

        Result await() throws InterruptedException {
            // Fails the test if no callback arrives within ten seconds, instead of hanging.
            assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Test
    public void registerWithIssuedCodeThenLogin() throws Exception {
        String mobile = "13800138000";
        Result code = new Result();
        // The mobile is encrypted with Encryptor and then URL-encoded before the code is
        // requested.
        api.getRegisterCode(URLEncoder.encode(Encryptor.encrypt(mobile), "utf-8"), code);
        assertTrue(JsonParseUtil.isStatusOk(code.await().body));

        String password = PasswordEncoder.encode("secret1");
        Result registered = new Result();
        // lastCode reads back the code Backend issued for this mobile, so registering uses the
        // real issued code.
        api.register(mobile, backend.lastCode(mobile), password, "", registered);
        JSONObject user = new JSONObject(registered.await().body).getJSONObject("data");
        assertEquals(mobile, user.getString("mobile"));

        final Result login = new Result();
        api.login(mobile, password, login);
        login.await();
        // Checks that the reply came from the request sent to ApiUrls.login.
        assertEquals(ApiUrls.login, login.url);
        // Screens hand the parsed reply to the main thread through a Handler.
        final String[] shown = new String[1];
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                shown[0] = JsonParseUtil.parseObject(login.body).optJSONObject("data").optString("uid");
            }
        });
        // Runs the queued Runnable now, so shown[0] is set before the assert reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(user.getString("uid"), shown[0]);
    }

    @Test
    public void wrongPasswordReachesErrorStatus() throws Exception {
        Result login = new Result();
        // This test's fresh Backend has no accounts, so the reply is a refusal with a non-empty
        // msg, not a network failure.
        api.login("13800138001", PasswordEncoder.encode("nobody"), login);
        login.await();
        assertFalse(JsonParseUtil.isStatusOk(login.body));
        assertFalse(JsonParseUtil.parseObject(login.body).optString("msg").isEmpty());
    }

    @Test
    public void stoppedServerReachesOnFailure() throws Exception {
        // With the server stopped the connection fails, so onFailure runs and body stays null.
        backend.stop();
        Result login = new Result();
        api.login("13800138000", PasswordEncoder.encode("secret1"), login);
        assertNotNull(login.await().failure);
    }
}
