/*
 * Shows five pages in a ViewPager under a horizontal strip of five tab labels, each a quarter of
 * the screen wide, with an indicator image slid beneath the selected tab. Clicking a tab switches
 * the pager to the index stored in that tab's tag. PageChangeListener keeps indicatorX,
 * lastIndicatorX and currentPage in step while the user drags, the pager settles or a page is
 * selected. On selection it recolors the labels and calls loadData on that page's fragment.
 * onCreate must measure the screen and set tabWidth before addTabs and setupViewPager, because
 * both rely on those widths.
 */
package com.dalrolor.ui.activity.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DiscoverHeathActivity extends FragmentActivity implements View.OnClickListener {

	private HorizontalScrollView scrollView;

	private LinearLayout tabContainer;

	private ViewPager viewPager;

	private int currentPage;

	private int screenWidth;
	
	/**
	 * A quarter of the screen width, rounded; 1080 px gives 270. Tab left edges and indicator
	 * positions are multiples of it.
	 */
	private int tabWidth;

	private ImageView indicator;

	/**
	 * Where the last indicator animation ended, in pixels; each new animation starts from it.
	 */
	private int lastIndicatorX;

	/**
	 * The indicator position being tracked, in pixels, during a drag or snap.
	 */
	private int indicatorX;

	/**
	 * True while the pager settles after a release or a tab click, so onPageScrolled leaves the
	 * indicator alone and onPageSelected places it.
	 */
	private boolean isSettling;

	private final static String TAG = "DiscoverHeathActivity";

	TextView[] tabArray = new TextView[0];
	
	/**
	 * Labels in tab order, so a list index equals a page position in highlightTab.
	 */
	List<TextView> tabList = new ArrayList<TextView>();
	
	
	private ArrayList<Fragment> fragments;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_discover_heath);
        StringUtils.setup(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;

		scrollView = (HorizontalScrollView) findViewById(R.id.hsv_view);
		tabContainer = (LinearLayout) findViewById(R.id.hsv_content);
		indicator = (ImageView) findViewById(R.id.img1);
		tabWidth = (int)(screenWidth / 4.0 + 0.5);
	    indicator.getLayoutParams().width = tabWidth;
	    viewPager = (ViewPager) findViewById(R.id.pager);
		
		addTabs();

		setupViewPager();

	}

	private void setupViewPager() {
		fragments = new ArrayList<Fragment>();
		// Five pages to match the five tabs built in addTabs; each gets "text" set to "1" through
		// "5".
		for (int i = 0; i < 5; i++) {
			Bundle args = new Bundle();
			args.putString("text", "" + (i + 1));
			DiscoverHealthItemFragment frag = new DiscoverHealthItemFragment();
			frag.setArguments(args);
			fragments.add(frag);
		}
		HeathPagerAdapter adapter = new HeathPagerAdapter(getSupportFragmentManager(),fragments);
		viewPager.setAdapter(adapter);
		// setFragments calls notifyDataSetChanged, and because getItemPosition returns
		// POSITION_NONE every page is treated as changed.
		adapter.setFragments(fragments);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		viewPager.setCurrentItem(0);
		// The pager starts at page 0, so onPageSelected is not called for it; its page loads itself.
		highlightTab(0);
	}

	private void addTabs() {
		for (int i = 0; i < 5; i++) {
			RelativeLayout rlayout = new RelativeLayout(this);
			TextView tv = new TextView(this);
			tv.setText("第" + (i + 1) + "个");
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			rlayout.addView(tv, params);
			// Each tab cell is a quarter of the screen wide and 50 pixels high; its tag i is the
			// page index read in onClick.
			tabContainer.addView(rlayout, (int) (screenWidth / 4 + 0.5), 50);
			rlayout.setOnClickListener(this);
			rlayout.setTag(i);
			tabList.add(tv);
			tabArray = new TextView[] { tv };
		}
	}

	@Override
	public void onClick(View v) {
		// Only tab cells use this listener, and each has an Integer tag.
		int index = (Integer) v.getTag();
		viewPager.setCurrentItem(index);
	}
	
	void highlightTab(int selectedPosition) {
		// A position outside 0..4 leaves every label in the default color.
		for (int i = 0; i < tabList.size(); i++) {
			if (i == selectedPosition) {
				tabList.get(i).setTextColor(getResources().getColor(R.color.main_theme_color));
			} else {
				tabList.get(i).setTextColor(getResources().getColor(R.color.main_text_color_def));
			}
		}
	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener {


		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				isSettling = false;
			} else if (state == ViewPager.SCROLL_STATE_SETTLING) {
				isSettling = true;
				lastIndicatorX = currentPage * tabWidth;
				if (viewPager.getCurrentItem() == currentPage) {
					indicator.clearAnimation();
					Animation animation = new TranslateAnimation(indicatorX, currentPage * tabWidth,
							0, 0);
					animation.setFillAfter(true);
					animation.setDuration(1);
					indicator.startAnimation(animation);
					scrollView.invalidate();
					indicatorX = currentPage * tabWidth;
				}
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			if (!isSettling) {
				if (currentPage == position) {
					indicatorX =  currentPage * tabWidth + (int)(positionOffset * tabWidth);
				}
				if (currentPage == position + 1) {
					indicatorX =  currentPage * tabWidth - (int)((1 - positionOffset) * tabWidth);
				}
				Animation animation = new TranslateAnimation(lastIndicatorX,
						indicatorX, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(0);
				indicator.startAnimation(animation);
				scrollView.invalidate();
				lastIndicatorX = indicatorX;
			}
		}

		@Override
		public void onPageSelected(int position) {
			Animation animation = new TranslateAnimation(indicatorX, position
					* tabWidth, 0, 0);
			lastIndicatorX = position * tabWidth;
			currentPage = position;
			animation.setFillAfter(true); // True:图片停在动画结束位置
			animation.setDuration(0);
			indicator.startAnimation(animation);
			scrollView.smoothScrollTo((currentPage - 1) * tabWidth, 0);
			highlightTab(position);
			((DiscoverHealthItemFragment)fragments.get(position)).loadData();
		}
	}
	
	/**
	 * Serves the prebuilt fragments by index; getCount follows the list, so the list must be set
	 * before the pager asks for pages.
	 */
	private class HeathPagerAdapter extends FragmentPagerAdapter {
		private FragmentManager fragmentManager;
		private ArrayList<Fragment> fragmentList ;

		public HeathPagerAdapter(FragmentManager fm) {
			super(fm);
			fragmentManager = fm;
		}

		public HeathPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
			super(fm);
			fragmentManager = fm;
			this.fragmentList = fragments;
		}

		@Override
		public int getCount() {
			return fragmentList.size();
		}

		@Override
		public Fragment getItem(int position) {

			return fragmentList.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		public void setFragments(ArrayList<Fragment> fragments) {
			this.fragmentList = fragments;
			notifyDataSetChanged();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}
	}
}
