package com.dalrolor.listener;

/**
 * Told when a family member's medical records change: an attachment was uploaded, removed or
 * edited, or the records were obtained anew.
 */
public interface FamilyChangeListener {

    void onDetailItemAdd();

    void onDetailItemRemove();

    void onDetailItemUpdate();

    void onUpdateInfo();
}
