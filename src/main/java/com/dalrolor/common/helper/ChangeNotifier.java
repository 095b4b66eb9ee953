/*
 * Passes the exists flag and the Family unchanged to EventBus.post, keeping no state of its own.
 */
package com.dalrolor.common.helper;

import com.dalrolor.common.core.EventBus;
import com.dalrolor.entities.Family;

/**
 * Posts a family member change through the EventBus.
 */
public class ChangeNotifier {

    private static final ChangeNotifier INSTANCE = new ChangeNotifier();

    public static ChangeNotifier getInstance() {
        return INSTANCE;
    }

    public void post(boolean exists, Family family) {
        EventBus.getInstance().post(exists, family);
    }
}
