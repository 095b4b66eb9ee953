package com.dalrolor;

import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.dialog.UploadManager;
import com.dalrolor.common.helper.ActivityManager2;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Screen tests of the report and record jobs. The app keeps state in static fields that outlive a
 * test in this JVM: the event bus's registered screens (the test host never destroys them), the
 * upload queue and the screen list. Each test starts and ends with them cleared, so no test gets
 * another's events or screens.
 */
public abstract class RecordsScreenTest extends ScreenTest {

    @Before
    @After
    public void clearAppState() throws Exception {
        Field subscribers = EventBus.class.getDeclaredField("subscribers");
        subscribers.setAccessible(true);
        synchronized (EventBus.getInstance()) {
            ((List<?>) subscribers.get(EventBus.getInstance())).clear();
        }
        UploadManager.getInstance().release();
        ActivityManager2.finishAll(RuntimeEnvironment.getApplication());
    }
}
