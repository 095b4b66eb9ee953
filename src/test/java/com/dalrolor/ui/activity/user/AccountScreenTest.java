package com.dalrolor.ui.activity.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.MainActivity;
import com.dalrolor.R;
import com.dalrolor.ScreenTest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Helpers of the account job tests: the screens are reached from the person tab as a user reaches them. */
abstract class AccountScreenTest extends ScreenTest {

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
}
