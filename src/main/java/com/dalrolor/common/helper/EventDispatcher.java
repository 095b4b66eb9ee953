/*
 * All three register and unregister pairs end in the same EventBus register and unregister calls,
 * and the notify methods forward to sendMessage, refreshFamilies and postFamilyAdded. No list is
 * kept here, so unregistering stays each screen's job.
 */
package com.dalrolor.common.helper;

import com.dalrolor.common.core.EventBus;
import com.dalrolor.entities.Family;
import com.dalrolor.listener.FamilyListener;
import com.dalrolor.listener.FamilyMemberListener;
import com.dalrolor.listener.OnFamilyChangeListener;

/**
 * The record page's side of the EventBus: its listeners go into the EventBus registry and its
 * events are the EventBus family and record-query events.
 */
public class EventDispatcher {

    private static final EventDispatcher INSTANCE = new EventDispatcher();

    public static EventDispatcher getInstance() {
        return INSTANCE;
    }

    public void registerFamilyListener(FamilyListener listener) {
        EventBus.getInstance().register(listener);
    }

    public void unregisterFamilyListener(FamilyListener listener) {
        EventBus.getInstance().unregister(listener);
    }

    public void registerFamilyChangeListener(OnFamilyChangeListener listener) {
        EventBus.getInstance().register(listener);
    }

    public void unregisterFamilyChangeListener(OnFamilyChangeListener listener) {
        EventBus.getInstance().unregister(listener);
    }

    public void registerFamilyMemberListener(FamilyMemberListener listener) {
        EventBus.getInstance().register(listener);
    }

    public void unregisterFamilyMemberListener(FamilyMemberListener listener) {
        EventBus.getInstance().unregister(listener);
    }

    /**
     * Uses the same sendMessage call as EventNotifier.notifyResult, so both pages' query results
     * take one path.
     */
    public void notifyRecordResult(int status, String data) {
        EventBus.getInstance().sendMessage(status, data);
    }

    /** The configuration, with its members, was saved. */
    public void notifyConfigLoaded() {
        // No configuration data is passed; only the refreshFamilies call signals the save.
        EventBus.getInstance().refreshFamilies();
    }

    /**
     * Goes to postFamilyAdded, not to the post call that ChangeNotifier and FamilyChangeNotifier
     * use.
     */
    public void notifyFamilyAdded(boolean exists, Family family) {
        EventBus.getInstance().postFamilyAdded(exists, family);
    }
}
