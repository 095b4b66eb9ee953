/*
 * Shows ad pictures in a ViewPager with a row of dot indicators overlaid at the bottom centre.
 * setImageResources copies the ads into infos, which the pager adapter reads, builds one dot per
 * ad and restarts at page 0. Auto advance is a Runnable posted on the view's Handler: scheduleNext
 * posts it only while cycling is on, a drag removes it, and the pager returning to idle posts it
 * again, so the delay restarts after each settle. The page listener keeps the highlighted dot in
 * step with the current page.
 */
package com.dalrolor.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalrolor.R;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.entities.ADInfo2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Ad carousel: one page per ad picture, a row of dots marking the current page, and automatic
 * advance every few seconds while cycling is on. Dragging pauses the advance until the pager
 * settles.
 */
public class ImageCycleView extends FrameLayout {

    /**
     * Delay between automatic advances, in milliseconds as postDelayed takes it.
     */
    private static final long CYCLE_DELAY = 3000;

    public interface ImageCycleViewListener {
        void onImageClick(ADInfo2 info, int position, View imageView);
    }

    private final ViewPager pager;
    private final LinearLayout indicatorGroup;
    private final List<ADInfo2> infos = new ArrayList<ADInfo2>();
    private final CyclePagerAdapter adapter = new CyclePagerAdapter();
    private final DisplayImageOptions imageOptions;
    private final Handler handler = new Handler();
    private ImageCycleViewListener listener;
    private boolean cycling = false;

    /**
     * Advances with wrap-around: with 3 ads, page 2 goes to (2 + 1) % 3 = 0. It reposts itself
     * even when there is nothing to move, until it is removed.
     */
    private final Runnable cycleTask = new Runnable() {
        @Override
        public void run() {
            if (infos.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % infos.size(), true);
            }
            handler.postDelayed(this, CYCLE_DELAY);
        }
    };

    public ImageCycleView(Context context) {
        this(context, null);
    }

    public ImageCycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setAdapter(adapter);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicatorGroup = new LinearLayout(context);
        indicatorGroup.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // With dp, the dots sit 8 dp above the bottom edge whatever the screen density.
        indicatorParams.bottomMargin = dp(8);
        addView(indicatorGroup, indicatorParams);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // A drag cancels the pending advance; idle, reached after a drag or after a smooth
                // advance, starts a fresh full delay.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    handler.removeCallbacks(cycleTask);
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scheduleNext();
                }
            }
        });

        // Missing or failed pictures show the small_banner drawable, and RGB_565 stores 2 bytes
        // per pixel instead of 4, with no alpha.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.small_banner)
                .showImageOnFail(R.drawable.small_banner)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Rounds to whole pixels; for example, 8 at density 2.0 gives 16.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Shows these ads from the first page on. The listener, which may be null, is told of taps on
     * a picture.
     */
    public void setImageResources(List<ADInfo2> infoList, ImageCycleViewListener listener) {
        this.listener = listener;
        // The ads are copied into infos, so later changes to the caller's list do not reach the
        // pages; a null list shows none.
        infos.clear();
        if (infoList != null) {
            infos.addAll(infoList);
        }
        indicatorGroup.removeAllViews();
        for (int i = 0; i < infos.size(); i++) {
            ImageView dot = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = dp(3);
            params.rightMargin = dp(3);
            indicatorGroup.addView(dot, params);
        }
        // A single picture needs no dots.
        indicatorGroup.setVisibility(infos.size() > 1 ? VISIBLE : GONE);
        // Because getItemPosition returns POSITION_NONE, this rebuilds every page from the new
        // list.
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(0, false);
        selectDot(0);
        // Posts an advance only if startImageCycle has turned cycling on.
        scheduleNext();
    }

    public void clearImages() {
        infos.clear();
        indicatorGroup.removeAllViews();
        adapter.notifyDataSetChanged();
    }

    public void startImageCycle() {
        cycling = true;
        scheduleNext();
    }

    public void stopImageCycle() {
        cycling = false;
        handler.removeCallbacks(cycleTask);
    }

    /**
     * Stops cycling and drops the ads and the listener; the view shows nothing afterwards.
     */
    public void releaseImageCycle() {
        stopImageCycle();
        // Also drops anything else still posted on this handler.
        handler.removeCallbacksAndMessages(null);
        listener = null;
        clearImages();
    }

    private void scheduleNext() {
        // Removing first means repeated calls leave a single pending advance instead of several.
        handler.removeCallbacks(cycleTask);
        if (cycling) {
            handler.postDelayed(cycleTask, CYCLE_DELAY);
        }
    }

    private void selectDot(int position) {
        // Each child is cast to ImageView, which holds because setImageResources adds only
        // ImageView dots; a position past the dots highlights none.
        for (int i = 0; i < indicatorGroup.getChildCount(); i++) {
            ((ImageView) indicatorGroup.getChildAt(i))
                    .setImageResource(i == position ? R.drawable.ic_dot_sel : R.drawable.ic_dot_nor);
        }
    }

    private class CyclePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return infos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own ImageView, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt whenever the ad list changes.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Pages are created fresh for each position, and the click handler captures this
            // page's ad and position.
            final ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            final ADInfo2 info = infos.get(position);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onImageClick(info, position, imageView);
                    }
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            ImageLoaderHelper.displayImage(info.bsPicUrl, imageView, imageOptions);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
