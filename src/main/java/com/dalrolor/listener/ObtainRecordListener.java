package com.dalrolor.listener;

/**
 * Told the outcome of a record query: 0 none, 1 found (ticket holds the body), 3 server error,
 * 4 network failure, 5 a scanned ticket to submit.
 */
public interface ObtainRecordListener {

    void onObtainRecordResult(int status, String ticket);
}
