/*
 * Register and unregister pass the listener straight to EventBus and keep no list here, so each
 * register needs a matching unregister from the caller.
 */
package com.dalrolor.common.helper;

import com.dalrolor.common.core.EventBus;
import com.dalrolor.listener.MessageListener;

/**
 * Registers message screens in the EventBus registry, where MessageCenter reaches them.
 */
public class MessageDispatcher {

    private static final MessageDispatcher INSTANCE = new MessageDispatcher();

    public static MessageDispatcher getInstance() {
        return INSTANCE;
    }

    public void register(MessageListener listener) {
        EventBus.getInstance().register(listener);
    }

    public void unregister(MessageListener listener) {
        EventBus.getInstance().unregister(listener);
    }
}
