/*
 * Scrolls adapter rows sideways by keeping as children only the rows that cover the view. Gestures
 * and flings only move the target offset nextX. Each layout pass then moves from currentX to
 * nextX: it recycles children that have left the screen, asks the adapter for rows entering on
 * either side, and places every child starting at displayOffset. leftViewIndex and rightViewIndex
 * bracket the shown rows as the adapter positions just before the first child and just after the
 * last. Layout and the drag and fling handlers share this state under the view's lock, and a
 * running fling keeps asking for layout until it ends.
 */
package com.dalrolor.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * List that lays its adapter's rows out left to right and scrolls sideways, with flinging, view
 * recycling and item clicks reported through the usual AdapterView listeners.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Adapter position of the row just left of the first child, and so the next row to add on the
     * left; it is -1 when row 0 is shown or nothing is.
     */
    private int leftViewIndex = -1;
    /**
     * Adapter position of the row just right of the last child, and so the next row to add on the
     * right.
     */
    private int rightViewIndex = 0;
    private int currentX;
    private int nextX;
    /**
     * Largest allowed scroll offset, unbounded until the last row has been added and its right
     * edge is known.
     */
    private int maxX = Integer.MAX_VALUE;
    /**
     * Left edge of the first child relative to this view; it is negative while that child is
     * partly scrolled off.
     */
    private int displayOffset = 0;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    /**
     * Views taken off screen, handed back to the adapter as convertView for the next row added on
     * either side.
     */
    private final Queue<View> recycled = new LinkedList<View>();
    private boolean dataChanged = false;
    private final Rect hitRect = new Rect();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Rows are rebuilt on the next layout, keeping the current scroll offset.
            dataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Invalidated data drops all children and scrolls back to the start.
            reset();
            invalidate();
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering stops the old adapter's changes from reaching this view after the switch.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // The reset also clears the recycle queue, so views made by the old adapter are not passed
        // to the new one as convertView.
        reset();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private synchronized void reset() {
        leftViewIndex = -1;
        rightViewIndex = 0;
        displayOffset = 0;
        currentX = 0;
        nextX = 0;
        maxX = Integer.MAX_VALUE;
        // Stopping the fling keeps the next layout from moving on toward the old scroll target.
        scroller.forceFinished(true);
        recycled.clear();
        removeAllViewsInLayout();
        requestLayout();
    }

    private void addAndMeasureChild(View child, int viewPos) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // Rows without params get their own width and the list's full height.
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        // viewPos -1 appends after the last child and 0 inserts before the first; passing true
        // avoids starting a new layout pass from inside this one.
        addViewInLayout(child, viewPos, params, true);
        // Children may take at most the list's width and height; they are measured here because
        // onLayout places them by measured size.
        int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
        child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), heightSpec);
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        if (dataChanged) {
            // Rebuild from scratch but keep the scroll position.
            int oldX = currentX;
            reset();
            removeAllViewsInLayout();
            // With currentX reset to 0, dx becomes -oldX: rows are filled from 0 until they cover
            // oldX plus the width, then shifted left by oldX.
            nextX = oldX;
            dataChanged = false;
        }
        // While a fling runs, each layout pass takes its next position from the Scroller.
        if (scroller.computeScrollOffset()) {
            nextX = scroller.getCurrX();
        }
        // Clamps to 0..maxX; reaching either end also stops the fling there.
        if (nextX <= 0) {
            nextX = 0;
            scroller.forceFinished(true);
        }
        if (nextX >= maxX) {
            nextX = maxX;
            scroller.forceFinished(true);
        }
        // A negative dx moves children left, for example currentX 0 and nextX 150 give -150; a
        // positive dx moves them right.
        int dx = currentX - nextX;

        // Off-screen rows are removed before filling, so their views can be reused for the new
        // ones.
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);

        currentX = nextX;
        // Each pass schedules the next one until the Scroller finishes, which is what animates a
        // fling.
        if (!scroller.isFinished()) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    /**
     * Edges come from the previous layout, before dx is applied; with no children, both start at
     * 0.
     */
    private void fillList(int dx) {
        int edge = 0;
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            edge = child.getRight();
        }
        fillListRight(edge, dx);
        edge = 0;
        child = getChildAt(0);
        if (child != null) {
            edge = child.getLeft();
        }
        fillListLeft(edge, dx);
    }

    private void fillListRight(int rightEdge, int dx) {
        // Edges are in currentX coordinates, so dx is added before testing against the width. Take
        // a 300 px view with five 100 px rows, currentX 0 and nextX 150, so dx is -150. After row
        // 0 is removed, the last edge 300 gives 150 < 300, so row 3 is added, and then row 4.
        while (rightEdge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
            View child = adapter.getView(rightViewIndex, recycled.poll(), this);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();
            // Continuing the trace, row 4 is last and leaves rightEdge at 500, so maxX = 0 + 500 -
            // 300 = 200, the total width minus the view's. When the rows fit inside the view, maxX
            // is 0.
            if (rightViewIndex == adapter.getCount() - 1) {
                // The last item is in: the scroll range ends where it ends.
                maxX = Math.max(0, currentX + rightEdge - getWidth());
            }
            rightViewIndex++;
        }
    }

    private void fillListLeft(int leftEdge, int dx) {
        // Mirrors fillListRight and stops after row 0. Each added row moves displayOffset left by
        // its width, so the former first child keeps its place.
        while (leftEdge + dx > 0 && leftViewIndex >= 0) {
            View child = adapter.getView(leftViewIndex, recycled.poll(), this);
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            leftViewIndex--;
            displayOffset -= child.getMeasuredWidth();
        }
    }

    private void removeNonVisibleItems(int dx) {
        View child = getChildAt(0);
        // A child whose right edge would be at or left of 0 after the shift is gone. displayOffset
        // moves past it so the next child keeps its position, and leftViewIndex now names the
        // removed row.
        while (child != null && child.getRight() + dx <= 0) {
            displayOffset += child.getMeasuredWidth();
            recycled.offer(child);
            removeViewInLayout(child);
            leftViewIndex++;
            child = getChildAt(0);
        }
        child = getChildAt(getChildCount() - 1);
        // Children whose left edge would be at or beyond the width return to the queue and become
        // the next row to add on the right.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            recycled.offer(child);
            removeViewInLayout(child);
            rightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void positionItems(int dx) {
        if (getChildCount() > 0) {
            // displayOffset still holds the pre-shift edge here; adding dx gives the new left of
            // the first child (100 - 150 = -50 in the trace above), and each following child
            // starts where the previous one ends.
            displayOffset += dx;
            int left = displayOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int width = child.getMeasuredWidth();
                child.layout(left, 0, left + width, child.getMeasuredHeight());
                left += width;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first and the gesture detector always sees it as well, so drags
        // scroll the list even over children that handle touches.
        boolean handled = super.dispatchTouchEvent(ev);
        handled |= gestureDetector.onTouchEvent(ev);
        return handled;
    }

    /**
     * Hit rects are in this view's coordinates; the first child that contains the point wins, and
     * a miss gives -1.
     */
    private int childIndexAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).getHitRect(hitRect);
            if (hitRect.contains((int) x, (int) y)) {
                return i;
            }
        }
        return -1;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling; returning true keeps the detector receiving the rest
            // of the gesture.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A sideways drag belongs to this list, not to a vertically scrolling parent.
            getParent().requestDisallowInterceptTouchEvent(true);
            synchronized (HorizontalListView.this) {
                // distanceX is positive when the finger moves left, which raises nextX and moves
                // the content left; the lock matches the synchronized onLayout.
                nextX += (int) distanceX;
            }
            requestLayout();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            synchronized (HorizontalListView.this) {
                // The velocity is negated because a leftward fling (negative velocity) must raise
                // the offset; the fling is bounded to 0..maxX and fixed vertically.
                scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
            }
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int i = childIndexAt(e.getX(), e.getY());
            if (i >= 0 && getOnItemClickListener() != null) {
                // Child i shows adapter row leftViewIndex + 1 + i; for example, leftViewIndex 0
                // and the second child give row 2.
                int position = leftViewIndex + 1 + i;
                getOnItemClickListener().onItemClick(HorizontalListView.this, getChildAt(i), position,
                        adapter.getItemId(position));
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            int i = childIndexAt(e.getX(), e.getY());
            if (i >= 0 && getOnItemLongClickListener() != null) {
                int position = leftViewIndex + 1 + i;
                getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, getChildAt(i), position,
                        adapter.getItemId(position));
            }
        }
    }
}
