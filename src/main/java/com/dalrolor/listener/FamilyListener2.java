package com.dalrolor.listener;

/**
 * Told when the read state of a message category changes (type 2 is the message tab).
 */
public interface FamilyListener2 {

    void onMessageUpdate(boolean isRead, int type, String category);
}
