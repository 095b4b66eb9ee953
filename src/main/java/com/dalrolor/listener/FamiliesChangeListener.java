package com.dalrolor.listener;

/**
 * Told when the family member list was reloaded.
 */
public interface FamiliesChangeListener {

    void onFamilyListChanged();
}
