/*
 * One eagerly created shared instance relays record-change flags to the EventBus singleton and
 * holds no state itself.
 */
package com.dalrolor.common.tools;

import com.dalrolor.common.core.EventBus;

/**
 * Posts a medical record change through the EventBus.
 */
public class DataChangeNotifier {

    private static final DataChangeNotifier INSTANCE = new DataChangeNotifier();

    public static DataChangeNotifier getInstance() {
        return INSTANCE;
    }

    /**
     * Both flags reach notifyRecordsChanged unchanged and in the same order.
     */
    public void notifyChange(boolean added, boolean updated) {
        EventBus.getInstance().notifyRecordsChanged(added, updated);
    }
}
