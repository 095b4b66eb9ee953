package com.dalrolor.listener;

import com.dalrolor.entities.Family;

/**
 * Told when one family member was added or changed, or removed.
 */
public interface FamilyListener {

    void onFamilyChanged(Family family);

    void onFamilyRemoved(Family family);
}
