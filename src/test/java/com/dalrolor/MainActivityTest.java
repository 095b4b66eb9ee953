/*
 * Tests MainActivity's start against the backend replacement. The first test checks that a first
 * start launches WelcomeActivity with isFirstStart set, and that each bottom button sets the
 * matching title. The second test checks that the person tab shows a signed-up user's mobile
 * number as the name. The third test checks that a denied camera permission after pressing scan
 * starts no activity.
 */
package com.dalrolor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.dalrolor.ui.activity.user.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's start through MainActivity, with the backend replacement answering. */
public class MainActivityTest extends ScreenTest {

    @Test
    public void firstStartShowsGuideOverHomeTabAndBottomButtonsOpenTabs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the posted work that starts the guide.
        shadowOf(Looper.getMainLooper()).idle();
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals(true, guide.getBooleanExtra("isFirstStart", false));

        TextView title = (TextView) main.findViewById(R.id.title);
        assertEquals(main.getString(R.string.title_main), title.getText().toString());
        // The button and title arrays are paired by index; tab_obtain comes last and brings back
        // the main title.
        int[] buttons = {R.id.tab_message, R.id.tab_family, R.id.tab_discover, R.id.tab_person, R.id.tab_obtain};
        int[] titles = {R.string.title_message, R.string.title_family_record, R.string.title_discover_record,
                R.string.title_person_center2, R.string.title_main};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(main.getString(titles[i]), title.getText().toString());
        }

        // A second MainActivity is built; the first one must have started nothing more after its
        // guide was taken.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void personTabShowsSignedInUsersName() throws Exception {
        signUp("13800138000", "secret1");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_person).performClick();
        assertEquals("13800138000", ((TextView) main.findViewById(R.id.txt_usercenter_username)).getText().toString());
    }

    @Test
    public void deniedCameraPermissionOpensNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Draining the queue removes the guide first, so only activities started by the scan
        // button are checked afterwards.
        while (shadowOf(main).getNextStartedActivity() != null) {
            continue; // the first-start guide
        }
        main.findViewById(R.id.btn_scan).performClick();
        shadowOf(main).getNextStartedActivity(); // the system's permission request
        // The activity's result handler is called with request code 110 and the camera denied;
        // after that, no activity may be queued.
        main.onRequestPermissionsResult(110, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
