package com.dalrolor.common.core;

import com.dalrolor.callback.LocationCallback;
import com.dalrolor.listener.MessageListener;

/**
 * Turns pushed messages into app events: a pass-through push (this account signed in on another
 * device) reaches the main screen, and a new remind message refreshes the message views.
 */
public class MessageCenter {

    private static final String CATEGORY_REMIND = "REMIND";
    private static final int TYPE_MESSAGE = 2;

    private static final MessageCenter INSTANCE = new MessageCenter();

    public static MessageCenter getInstance() {
        return INSTANCE;
    }

    public void handlePassThrough() {
        EventBus.getInstance().dispatch(LocationCallback.class, new EventBus.Delivery<LocationCallback>() {
            @Override
            public void deliver(LocationCallback listener) {
                listener.onCrowdedOffline();
            }
        });
    }

    /**
     * The message tab reloads its categories and shows its unread marker, and an open message
     * screen hears of the new remind message.
     */
    public void refreshMessageList() {
        EventBus.getInstance().post(false, TYPE_MESSAGE, CATEGORY_REMIND);
        EventBus.getInstance().dispatch(MessageListener.class, new EventBus.Delivery<MessageListener>() {
            @Override
            public void deliver(MessageListener listener) {
                listener.onRemaindMessage("{\"msgcode\":\"" + CATEGORY_REMIND + "\"}");
            }
        });
    }
}
