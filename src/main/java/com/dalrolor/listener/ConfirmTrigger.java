package com.dalrolor.listener;

/**
 * A screen that can repeat its last confirm when a result screen asks to retry.
 */
public interface ConfirmTrigger {

    void onConfirm();
}
