package com.dalrolor.listener;

import com.dalrolor.entities.Family;

/**
 * Told when the family members were refreshed, or one member was added or changed (onFamilyAdded)
 * or removed.
 */
public interface FamilyUpdateListener extends FamilyMemberListener {

    void onFamilyAdded(Family member);

    void onFamilyRemoved(Family member);
}
