package com.dalrolor.callback;

/**
 * A query screen that can repeat its confirm tap when a result screen asks to retry.
 */
public interface ConfirmTrigger {

    void performConfirm();
}
