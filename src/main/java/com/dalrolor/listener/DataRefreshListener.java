package com.dalrolor.listener;

/**
 * Told that the stored registration data changed, so the list is reread from the database.
 */
public interface DataRefreshListener {

    void onDataRefresh();
}
