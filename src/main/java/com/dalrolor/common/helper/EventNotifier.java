package com.dalrolor.common.helper;

import com.dalrolor.common.core.EventBus;
import com.dalrolor.listener.ConfirmTrigger;
import com.dalrolor.listener.FamilyListener;

/**
 * The patient picker's side of the EventBus: its listeners go into the EventBus registry and its
 * query results go out as EventBus record-query results.
 */
public class EventNotifier {

    private static final EventNotifier INSTANCE = new EventNotifier();

    public static EventNotifier getInstance() {
        return INSTANCE;
    }

    public void addFamilyListener(FamilyListener listener) {
        EventBus.getInstance().register(listener);
    }

    public void removeFamilyListener(FamilyListener listener) {
        EventBus.getInstance().unregister(listener);
    }

    public void addConfirmTrigger(ConfirmTrigger trigger) {
        EventBus.getInstance().register(trigger);
    }

    public void removeConfirmTrigger(ConfirmTrigger trigger) {
        EventBus.getInstance().unregister(trigger);
    }

    public void notifyResult(int code, String result) {
        EventBus.getInstance().sendMessage(code, result);
    }
}
