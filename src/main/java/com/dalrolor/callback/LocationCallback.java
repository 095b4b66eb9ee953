package com.dalrolor.callback;

/**
 * The main screen, told when a pushed notice says this account was signed in on another device.
 */
public interface LocationCallback {

    void onCrowdedOffline();
}
