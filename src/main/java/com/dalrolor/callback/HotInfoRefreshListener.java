package com.dalrolor.callback;

/**
 * Told when the health information (its list or its categories) was refreshed.
 */
public interface HotInfoRefreshListener {

    void onHotInfoRefresh();
}
