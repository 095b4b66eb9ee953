// Stand-in for the android-viewbadger library's BadgeView (com.readystatesoftware.viewbadger).
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small rounded text badge on the top right corner of a target view. The target is wrapped in
 * a FrameLayout in its parent so the badge can sit over it; the badge starts hidden.
 */
public class BadgeView extends TextView {

    private final GradientDrawable background = new GradientDrawable();

    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        background.setCornerRadius(8 * density);
        background.setColor(Color.RED);
        setBackgroundDrawable(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        int padH = (int) (5 * density);
        int padV = (int) (1 * density);
        setPadding(padH, padV, padH, padV);
        setGravity(Gravity.CENTER);
        setVisibility(View.GONE);
        attachTo(target);
    }

    private void attachTo(View target) {
        ViewParent parent = target.getParent();
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) parent;
        int index = group.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        group.removeView(target);
        FrameLayout container = new FrameLayout(getContext());
        group.addView(container, index, params);
        container.addView(target);
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
