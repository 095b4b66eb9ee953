package com.dalrolor.listener;

import android.support.v4.app.Fragment;

import com.dalrolor.ui.view.IncreaseFragment;

/**
 * Told when an IncreaseFragment page shows (add) or drops (remove) its view, with its type and
 * source position.
 */
public interface FragmentEventListener {

    void removeFragment(Fragment fragment, IncreaseFragment.IncreaseType increaseType, int position);

    void addFragment(Fragment fragment, IncreaseFragment.IncreaseType increaseType, int position);
}
