package com.dalrolor.common.utils;

import android.widget.ListView;

/**
 * Scroll position of a list.
 */
public class ListViewUtil {

    /**
     * Scrolls the list so row position sits offset pixels below its top.
     */
    public static void scrollTo(ListView listView, int position, int offset) {
        listView.setSelectionFromTop(position, offset);
    }
}
