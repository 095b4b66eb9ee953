package com.dalrolor.callback;

/**
 * Told the current area id as text when the location or the chosen city changes; "" when it is
 * unknown.
 */
public interface KeywordListener {

    void onKeywordChanged(String text);
}
