package com.dalrolor.callback;

/**
 * Told when a warn marker changes (type 2 is the message tab); isRead true hides the marker.
 */
public interface FamilyListener2 {

    void setWarnIconVisible(boolean isRead, int type, String info);
}
