package com.dalrolor.listener;

/**
 * Told which article type (page) the discover tab should show.
 */
public interface PageChangeListener {

    void onPageChange(int page);
}
