package com.dalrolor.family;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.MainActivity;
import com.dalrolor.R;
import com.dalrolor.ScreenTest;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.net.FamilyApi;
import com.dalrolor.net.RegistrationApi;
import com.dalrolor.net.RequestBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import java.util.ArrayList;
import java.util.List;

/** Helpers of the family-member screen tests: the person tab of a new user, toasts, the replacement's members. */
abstract class FamilyScreenTest extends ScreenTest {
    static final String MOBILE = "13800138008";

    /** Starts the app as it starts for the signed-up user and opens the person tab once the members have arrived. */
    static MainActivity personTab() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> !FamilyDao.queryAll(main).isEmpty());
        waitForReplies();
        main.findViewById(R.id.tab_person).performClick();
        return main;
    }

    /** Like next, but keeps the screen's controller, to show the screen again. */
    static <T extends Activity> ActivityController<T> nextShown(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** The texts of the toasts shown so far (the app's toasts carry their text in a view of their own). */
    static List<String> toasts() throws InterruptedException {
        settle(100);
        List<String> texts = new ArrayList<String>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            View view = toast.getView();
            texts.add(String.valueOf(((TextView) ((ViewGroup) view).getChildAt(0)).getText()));
        }
        return texts;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Presses row on parent, types value into the one-field editor it opens and completes it. */
    static <T extends Activity> T edit(Activity parent, int row, Class<T> editor, String value) {
        parent.findViewById(row).performClick();
        T screen = next(parent, editor);
        ((EditText) screen.findViewById(R.id.edt_value)).setText(value);
        screen.findViewById(R.id.tv_complete).performClick();
        return screen;
    }

    /** The signed-in user's members as the replacement has them. */
    static JSONArray serverMembers() throws Exception {
        RegistrationApi api = new RequestBuilder<RegistrationApi>().create(RequestBuilder.ApiType.MEDICAL);
        Reply reply = new Reply() { };
        api.requestMraidDetail(RuntimeEnvironment.getApplication(), ApiUrls.getAllRelativeInfo, reply);
        return new JSONObject(reply.await()).getJSONArray("data");
    }

    /** Names the signed-in user's own member on the replacement, as the member's details screen would. */
    static void nameSelf(String name) throws Exception {
        FamilyApi api = new RequestBuilder<FamilyApi>().create(RequestBuilder.ApiType.FAMILY);
        Reply reply = new Reply() { };
        api.updateRealName(RuntimeEnvironment.getApplication(), serverMembers().getJSONObject(0).getString("riid"),
                name, reply);
        reply.await();
    }
}
