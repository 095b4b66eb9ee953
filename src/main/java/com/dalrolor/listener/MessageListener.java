package com.dalrolor.listener;

/**
 * Told of a pushed message, one method per message category; jsonStr is the message JSON.
 */
public interface MessageListener {

    void onRemaindMessage(String jsonStr);

    void onActivityMessage(String jsonStr);

    void onNoticeMessage(String jsonStr);

    void onNewsInfoMessage(String jsonStr);
}
