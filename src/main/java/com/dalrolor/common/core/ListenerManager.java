/*
 * Gives the person centre a singleton entry point for three listener types. Each add or remove
 * only forwards to the shared EventBus registry, so adding the same object twice keeps one entry.
 */
package com.dalrolor.common.core;

import com.dalrolor.listener.FamiliesChangeListener;
import com.dalrolor.listener.FamilyUpdateListener;
import com.dalrolor.listener.WarnStateListener;

/**
 * Registration point of the person centre; the listeners go into the EventBus registry, so the
 * EventBus warn and family events reach them.
 */
public class ListenerManager {

    private static final ListenerManager INSTANCE = new ListenerManager();

    public static ListenerManager getInstance() {
        return INSTANCE;
    }

    /**
     * An object implementing several of these types is still a single registry entry, so one
     * removeListener call stops all its events.
     */
    public void addListener(WarnStateListener listener) {
        EventBus.getInstance().register(listener);
    }

    public void addListener(FamiliesChangeListener listener) {
        EventBus.getInstance().register(listener);
    }

    public void addListener(FamilyUpdateListener listener) {
        EventBus.getInstance().register(listener);
    }

    public void removeListener(WarnStateListener listener) {
        EventBus.getInstance().unregister(listener);
    }

    public void removeListener(FamiliesChangeListener listener) {
        EventBus.getInstance().unregister(listener);
    }

    public void removeListener(FamilyUpdateListener listener) {
        EventBus.getInstance().unregister(listener);
    }
}
