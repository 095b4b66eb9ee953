package com.dalrolor.common.core;

import android.content.Context;

/**
 * Starts the app's in-process services once, in order: the event bus first, then the message
 * center that posts through it.
 */
public class ServiceManager {

    private static final ServiceManager INSTANCE = new ServiceManager();

    private Context appContext;

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (appContext != null) {
            return;
        }
        appContext = context.getApplicationContext();
        EventBus.getInstance();
        MessageCenter.getInstance();
    }
}
