/*
 * Four-page swipeable welcome guide with a row of dot indicators, one per page, that highlight the
 * current page. The pages are inflated once in onCreate, and the adapter adds and removes those
 * same views as the pager needs them. The "isFirstStart" extra decides the back key: on a first
 * start it opens the home screen, otherwise it closes the guide. Two methods taking a View either
 * open registration or simply close.
 */
package com.dalrolor.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalrolor.R;
import com.dalrolor.common.utils.StringUtils;

import java.util.ArrayList;

/**
 * APP启动欢迎页面
 */
public class WelcomeActivity extends Activity {
    private static final String TAG = "WelcomeActivity";
    private ViewPager guidePager;
    /**
     * One dot per page, at the same index as its page in pageViews.
     */
    private ImageView[] dots;
    private ViewGroup rootView;
    private ViewGroup dotContainer;
    private ImageView dotView;
    private ArrayList<View> pageViews;
    /**
     * Taken from the "isFirstStart" extra, false when absent.
     */
    private boolean isFirstStart = false;

    /*
     * 按返回键时，首次启动则回到桌面，否则关闭页面
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here. On a first start the home screen is launched and
        // this activity is not finished; other keys go to the superclass.
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFirstStart) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addCategory(Intent.CATEGORY_HOME);
                startActivity(i);
            } else {
                finish();
            }
            flag = true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getLayoutInflater();
        pageViews = new ArrayList<View>();

        pageViews.add(inflater.inflate(R.layout.welcome_image01, null));
        pageViews.add(inflater.inflate(R.layout.welcome_image02, null));
        pageViews.add(inflater.inflate(R.layout.welcome_image03, null));
        pageViews.add(inflater.inflate(R.layout.welcome_image04, null));

        Intent intent = getIntent();
        isFirstStart = intent.getBooleanExtra("isFirstStart", false);
        // Sized from pageViews, so adding a page adds a dot without further changes.
        dots = new ImageView[pageViews.size()];

        rootView = (ViewGroup) inflater.inflate(R.layout.welcome_main, null);
        dotContainer = (ViewGroup) rootView.findViewById(R.id.viewGroup);
        guidePager = (ViewPager) rootView.findViewById(R.id.guidePages);

        for (int i = 0, len = pageViews.size(); i < len; i++) {
            dotView = new ImageView(this);
            // Each dot is an 8dp square with a 10dp bottom margin, while the side margins and
            // padding are raw pixels.
            int dimen = StringUtils.dip2px(this, 8);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimen, dimen);
            params.bottomMargin = StringUtils.dip2px(this, 10);
            params.leftMargin = 10;
            params.rightMargin = 10;
            dotView.setPadding(20, 0, 20, 0);
            dotView.setLayoutParams(params);
            dots[i] = dotView;

            // Only the first dot starts selected, matching the pager's initial page 0.
            if (i == 0) {
                dots[i].setBackgroundResource(R.drawable.ic_dot_sel);
            } else {
                dots[i].setBackgroundResource(R.drawable.ic_dot_nor);
            }
            dotContainer.addView(dots[i]);
        }

        setContentView(rootView);
        guidePager.setAdapter(new GuidePagerAdapter());
        guidePager.setOnPageChangeListener(new PageChangeListener());

    }

    /**
     * 指引页面Adapter
     */
    class GuidePagerAdapter extends PagerAdapter {

        public int getCount() {
            return pageViews.size();
        }

        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page view is its own key object, so identity is the match.
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /**
         * Removes the view from the pager but keeps it in pageViews, so instantiateItem can add
         * the same view again.
         */
        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(pageViews.get(arg1));
        }

        @Override
        public void finishUpdate(View arg0) {

        }

        /**
         * Adds the cached view and returns it as the key that isViewFromObject compares against.
         */
        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(pageViews.get(arg1));
            return pageViews.get(arg1);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {
            // Nothing is saved, so restoreState has nothing to apply.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {

        }

    }

    /**
     * 指引页面更改事件监听器
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int arg0) {

        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        /**
         * Ends with only the selected dot highlighted. Example: selecting page 2 of 4 sets dots[2]
         * to selected and dots 0, 1 and 3 to normal.
         */
        public void onPageSelected(int arg0) {
            for (int j = 0, len = dots.length; j < len; j++) {
                dots[arg0].setBackgroundResource(R.drawable.ic_dot_sel);
                if (arg0 != j) {
                    dots[j].setBackgroundResource(R.drawable.ic_dot_nor);
                }
            }

        }

    }

    /**
     * 前往注册
     *
     * @param v
     */
    public void gotoReigster1View(View v) {
        // Finishing here keeps the back key in registration from returning to the guide.
        startActivity(new Intent(this, RegisterActivity.class));
        finish();
    }

    /**
     * 前往主页
     *
     * @param v
     */
    public void gotoMainView(View v) {
        // Closes the guide without starting anything.
        finish();
    }

}
