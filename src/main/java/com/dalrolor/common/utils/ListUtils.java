package com.dalrolor.common.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sizing of lists and grids placed inside scrolling layouts, where they must be as tall as all
 * their rows, and resetting a list's scroll position.
 */
public class ListUtils {

    /**
     * Sets the list's height to that of its rows, dividers and padding plus extraHeight. With
     * maxRows above 0 only the first maxRows rows are counted.
     */
    public static void setListViewHeight(ListView listView, int maxRows, int extraHeight) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int rows = adapter.getCount();
        if (maxRows > 0 && maxRows < rows) {
            rows = maxRows;
        }
        int widthSpec = widthSpec(listView);
        int height = 0;
        for (int i = 0; i < rows; i++) {
            height += measuredHeight(adapter.getView(i, null, listView), widthSpec);
        }
        if (rows > 1) {
            height += listView.getDividerHeight() * (rows - 1);
        }
        height += listView.getPaddingTop() + listView.getPaddingBottom() + extraHeight;
        applyHeight(listView, height);
    }

    public static void setListHeight(ListView listView, int maxRows, int extraHeight) {
        setListViewHeight(listView, maxRows, extraHeight);
    }

    /**
     * Sets the grid's height to its rows (each as tall as its tallest cell), the vertical
     * spacing between rows and padding.
     */
    public static void setGridViewHeight(GridView gridView, int numColumns, int verticalSpacing) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null || numColumns <= 0) {
            return;
        }
        int count = adapter.getCount();
        int rows = (count + numColumns - 1) / numColumns;
        int columnWidth = (gridView.getWidth() - gridView.getPaddingLeft() - gridView.getPaddingRight()
                - gridView.getHorizontalSpacing() * (numColumns - 1)) / numColumns;
        int widthSpec = columnWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int row = 0; row < rows; row++) {
            int rowHeight = 0;
            for (int i = row * numColumns; i < Math.min(count, (row + 1) * numColumns); i++) {
                rowHeight = Math.max(rowHeight, measuredHeight(adapter.getView(i, null, gridView), widthSpec));
            }
            height += rowHeight;
        }
        if (rows > 1) {
            height += verticalSpacing * (rows - 1);
        }
        height += gridView.getPaddingTop() + gridView.getPaddingBottom();
        applyHeight(gridView, height);
    }

    /**
     * Scrolls the list so row position sits offset pixels below its top.
     */
    public static void adjustListView(ListView listView, int position, int offset) {
        listView.setSelectionFromTop(position, offset);
    }

    private static int widthSpec(View view) {
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        return width > 0
                ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    private static int measuredHeight(View item, int widthSpec) {
        if (item.getLayoutParams() == null) {
            item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return item.getMeasuredHeight();
    }

    private static void applyHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        params.height = height;
        view.setLayoutParams(params);
    }
}
