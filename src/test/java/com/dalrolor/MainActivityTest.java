package com.dalrolor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.crypto.PasswordEncoder;
import com.dalrolor.common.utils.Encryptor;
import com.dalrolor.common.utils.LoginStore;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.activity.user.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import okhttp3.Call;
import okhttp3.Response;

/** The app's start through MainActivity, with the backend replacement answering. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
        ApiUrls.setBaseUrl(backend.start());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void firstStartShowsGuideOverHomeTabAndBottomButtonsOpenTabs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(true, guide.getBooleanExtra("isFirstStart", false));

        TextView title = (TextView) main.findViewById(R.id.title);
        assertEquals(main.getString(R.string.title_main), title.getText().toString());
        int[] buttons = {R.id.tab_message, R.id.tab_family, R.id.tab_discover, R.id.tab_person, R.id.tab_obtain};
        int[] titles = {R.string.title_message, R.string.title_family_record, R.string.title_discover_record,
                R.string.title_person_center2, R.string.title_main};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(main.getString(titles[i]), title.getText().toString());
        }

        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void personTabShowsSignedInUsersName() throws Exception {
        ApiService api = new RequestBuilder<ApiService>().create(RequestBuilder.ApiType.USER);
        String mobile = "13800138000", password = PasswordEncoder.encode("secret1");
        Reply reply = new Reply();
        api.getRegisterCode(URLEncoder.encode(Encryptor.encrypt(mobile), "utf-8"), reply);
        reply.await();
        reply = new Reply();
        api.register(mobile, backend.lastCode(mobile), password, "", reply);
        reply.await();
        reply = new Reply();
        api.login(mobile, password, reply);
        LoginStore.saveLoginInfo(RuntimeEnvironment.getApplication(), reply.await(), password);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_person).performClick();
        assertEquals(mobile, ((TextView) main.findViewById(R.id.txt_usercenter_username)).getText().toString());
    }

    /** Hands a reply of the replacement to the test thread. */
    private static class Reply implements HttpHelper.HttpCallback {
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

        String await() throws InterruptedException {
            done.await(10, TimeUnit.SECONDS);
            return body;
        }
    }
}
