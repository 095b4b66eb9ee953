package com.dalrolor.common.tools;

import com.dalrolor.common.core.EventBus;
import com.dalrolor.entities.Family;

/**
 * The query and doctor screens' side of the EventBus: registrations go into the EventBus registry
 * and the events are the EventBus record-query and family events.
 */
public class EventCenter {

    private static final EventCenter INSTANCE = new EventCenter();

    public static EventCenter getInstance() {
        return INSTANCE;
    }

    public static EventCenter getDefault() {
        return INSTANCE;
    }

    public void register(Object subscriber) {
        EventBus.getInstance().register(subscriber);
    }

    public void unregister(Object subscriber) {
        EventBus.getInstance().unregister(subscriber);
    }

    public void post(int status, String data) {
        EventBus.getInstance().post(status, data);
    }

    /** The configuration or the member list was saved. */
    public void postRefresh() {
        EventBus.getInstance().refreshFamilies();
    }

    public void postFamily(boolean exists, Family family) {
        EventBus.getInstance().post(exists, family);
    }
}
