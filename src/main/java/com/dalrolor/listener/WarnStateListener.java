package com.dalrolor.listener;

/**
 * Told when a warn marker changes: state 1 is the new-version marker, 2 the message marker;
 * newState true means nothing is left to warn about.
 */
public interface WarnStateListener {

    void onWarnStateChanged(boolean newState, int state, String msg);
}
