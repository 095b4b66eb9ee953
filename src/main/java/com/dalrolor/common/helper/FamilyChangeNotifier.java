package com.dalrolor.common.helper;

import com.dalrolor.common.core.EventBus;
import com.dalrolor.entities.Family;

/**
 * Posts a family member change (its cards changed) through the EventBus.
 */
public class FamilyChangeNotifier {

    private static final FamilyChangeNotifier INSTANCE = new FamilyChangeNotifier();

    public static FamilyChangeNotifier getInstance() {
        return INSTANCE;
    }

    public void notifyChanged(boolean exists, Family family) {
        EventBus.getInstance().post(exists, family);
    }
}
