package com.dalrolor.listener;

/**
 * Told when the family members were reloaded from the server or their data was refreshed.
 */
public interface FamilyMemberListener {

    void onFamilyUpdated();
}
