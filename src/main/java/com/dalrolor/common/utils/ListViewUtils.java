package com.dalrolor.common.utils;

import android.widget.ListView;

/**
 * Scroll position of a list.
 */
public class ListViewUtils {

    /**
     * Scrolls the list so row position sits offset pixels below its top.
     */
    public static void adjust(ListView listView, int position, int offset) {
        ListViewUtil.scrollTo(listView, position, offset);
    }
}
