package com.dalrolor.listener;

/**
 * Told which family member label to highlight.
 */
public interface OnFamilyChangeListener {

    void filter(String keyword);
}
