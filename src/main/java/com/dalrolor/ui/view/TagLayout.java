/*
 * Lays out children in wrapping rows with a fixed 8 dp gap both between tags and between rows.
 * setAdapter rebuilds the children once from an adapter. onMeasure simulates the row breaking to
 * find the needed size, and onLayout repeats the same breaking rule to place each child. The two
 * passes must keep identical wrap conditions, or children will be placed outside the measured
 * area. GONE children are skipped in both passes and take no space.
 */
package com.dalrolor.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Flow layout for tags: children are placed left to right and wrap to a new row when the width
 * runs out. Children come from an adapter, one per item.
 */
public class TagLayout extends ViewGroup {

    private final int spacing;

    public TagLayout(Context context) {
        this(context, null);
    }

    public TagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The gap is rounded to whole pixels once; it serves as both horizontal and vertical
        // spacing.
        spacing = Math.round(8 * getResources().getDisplayMetrics().density);
    }

    /**
     * Replaces all children with one view per adapter item. Later adapter changes are not
     * followed; call again to rebuild.
     */
    public void setAdapter(ListAdapter adapter) {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh view for each item, because
            // nothing is recycled here.
            addView(adapter.getView(i, null, this));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an UNSPECIFIED width there is no limit, so every tag stays on one row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int rowWidth = 0;
        int rowHeight = 0;
        int usedWidth = 0;
        int totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // The rowWidth > 0 test keeps a tag wider than the limit on a row of its own instead
            // of leaving an empty row. With limit 100 and tags 40, 40 and 30, the rows hold 40 + 8
            // + 40 = 88, then 30, since 88 + 8 + 30 = 126 > 100.
            if (rowWidth > 0 && rowWidth + spacing + w > maxWidth) {
                // Closing a row records its width and adds its height plus one gap to the total.
                usedWidth = Math.max(usedWidth, rowWidth);
                totalHeight += rowHeight + spacing;
                rowWidth = w;
                rowHeight = h;
            } else {
                rowWidth += (rowWidth > 0 ? spacing : 0) + w;
                rowHeight = Math.max(rowHeight, h);
            }
        }
        // The last row is never closed inside the loop, so its width and height are added here.
        usedWidth = Math.max(usedWidth, rowWidth);
        totalHeight += rowHeight;
        // resolveSize lets an EXACTLY spec override the computed size and caps it under AT_MOST.
        int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // x already includes the gap after the previous tag, so x + w > maxRight matches the
            // measure pass's rowWidth + spacing + w > maxWidth. The x > getPaddingLeft() test
            // keeps an oversized tag on an empty row, as in measuring.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            // The gap is added after every tag, including the last on a row; it is dropped when
            // the next row starts at the left padding.
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
