package com.dalrolor.listener;

/**
 * Told when a report was read (analysed), so exception reports and indexes are refreshed.
 */
public interface ExceptionListener {

    void onReadSuccess();
}
