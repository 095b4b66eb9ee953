package com.dalrolor.listener;

/**
 * Told when a member's medical records were reloaded from the server.
 */
public interface RecordUpdateListener {

    void onRecordUpdated();
}
