package com.dalrolor.listener;

/**
 * Told when the title bar's more button asks the family page to switch the shown member.
 */
public interface DetailItemListener {

    void onSwitchRequested();
}
