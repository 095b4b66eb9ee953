/*
 * Splits a flat list of string items into pages of itemsPerPage entries and serves each page to a
 * ViewPager as a new IncreaseFragment. setDatas copies the items and calls setCount, which
 * recomputes the page total and notifies the pager. getItem then slices out its page through
 * getPageDatas. Page fragments report themselves through addFragment and removeFragment, and only
 * those matching this adapter's type and targetPosition are kept in fragments. That list is what
 * filter, clearFilter and onPageSelected highlight.
 */
package com.dalrolor.ui.adapter;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.dalrolor.R;
import com.dalrolor.listener.FragmentEventListener;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.entities.Family;
import com.dalrolor.ui.MyApplication;
import com.dalrolor.ui.view.IncreaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 滑动适配器
 */
public class IncreaseFragmentAdapter extends FragmentStatePagerAdapter
        implements ViewPager.OnPageChangeListener,  FragmentEventListener {


    private static final String TAG = "IncreaseFragmentAdapter";
    //每一页顶多显示的item个数，由size / itemsPerPage计算出需要显示的页数
    private int itemsPerPage;

    /**
     * Page fragments registered through addFragment; getItem never adds to it, so it can hold
     * fewer entries than there are pages.
     */
    private List<IncreaseFragment> fragments = new ArrayList<IncreaseFragment>();
    //显示的item列表
    private List<String> datas = new ArrayList<String>();

    //总共需要显示的页数
    private int count = 1;
    private boolean firstLoad = false;
    private boolean editable = false;
    /**
     * addFragment and removeFragment accept only events whose position equals this value, and
     * every new page is also given it.
     */
    private int targetPosition ;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    private String keyword;


    //根据需要传递的参数来判断显示的类型
    private IncreaseFragment.IncreaseType type;
    private IncreaseFragment.ItemClickListener listener;
    /**
     * Created on the thread that builds the adapter; filter and removeFragment drop pending work
     * from it.
     */
    private Handler handler = new Handler();

    /**
     * itemChidCount becomes itemsPerPage and must be above zero, because setCount divides by it
     * and getPageDatas slices with it.
     */
    public IncreaseFragmentAdapter(FragmentManager fm, int itemChidCount, IncreaseFragment.IncreaseType type,
                                   boolean editable,
                                   boolean firstLoad, IncreaseFragment.ItemClickListener listener, int targetPosition) {
        super(fm);
        this.listener = listener;
        this.itemsPerPage = itemChidCount;
        this.firstLoad = firstLoad;
        this.editable = editable;
        this.type = type;
        this.targetPosition = targetPosition;

    }

    @Override
    public Fragment getItem(int position) {
        Logger.debug(TAG, " position : " + position);
        List<String> data = getPageDatas(position);
        //由于是按照页数来的,新建的时候要知道多少页
        IncreaseFragment fragment = IncreaseFragment.newInstance(data.toArray(new String[]{}),itemsPerPage, type, editable, listener, targetPosition);
        // firstLoad is only cleared here; the fragment is built the same way whether it was set or
        // not.
        if (firstLoad)  {
            firstLoad = false;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return count;
    }

    public void setCount(int itemcount) {
        // Ceiling division: 10 items at 4 per page give 10 % 4 = 2, so modulus 1, plus 10 / 4 = 2,
        // for a count of 3. 8 items give 0 + 2 = 2.
        int modulus = itemcount % itemsPerPage > 0 ? 1 :0;
        Logger.info(TAG,"modulus " + modulus + " itemchidcount : " + itemsPerPage);
        count = modulus + itemcount / itemsPerPage;
        Logger.info(TAG," count : " + count);
        // Without this the pager keeps its old page total.
        notifyDataSetChanged();
    }

    public void setDatas(List<String> members) {
        datas.clear();
        datas.addAll(members);
        Logger.info(TAG, "setDatas" + datas.size());
        // For these two types one extra entry goes at the end, built from a null family and the
        // localized add label, so the last page shows an add item. That entry counts toward the
        // pages.
        if (type == IncreaseFragment.IncreaseType.INCREASE_OBTAIN || type == IncreaseFragment.IncreaseType.INCREASE_UPLOAD) {
            String labelAdd = JsonParseUtil.toFamilyString((Family) null,MyApplication.getAppContext().getString(R.string.add));
            datas.add(labelAdd);
        }
        setCount(datas.size());
    }

    private List<String> getPageDatas(int position) {
        int size = itemsPerPage;
        List<String> members = new ArrayList<String>();
        int pageSize = datas.size();
        // The last page takes only the remainder. With 10 items, 4 per page and position 2, 10 % 4
        // = 2 gives subList(8, 10). With 8 items the remainder is 0, so the page takes the full 4
        // as subList(4, 8).
        if (position == count - 1) {
            int modulus = pageSize % size > 0 ? pageSize % size : size;
            Logger.warn(TAG, " modulus " + modulus);
            modulus = modulus % size > 0 ? modulus % size : size;
            // subList returns a view backed by datas, not a copy.
            members = datas.subList(size * position, size * position + modulus);
        } else {
            members = datas.subList(size * position, size * (position + 1));
        }
        return members;
    }

    /**
     * Returns the most recently registered page fragment; with none registered, get(-1) throws.
     */
    public Fragment getLastFragment() {
        Logger.info(TAG, "getLastFragment" + fragments.size());
        return fragments.get(fragments.size() - 1);
    }

    /**
     * Cancels pending what-0 messages on handler and stores the keyword for later page changes. It
     * highlights only when the keyword equals a whole entry of datas.
     */
    public void filter(String s) {
        handler.removeMessages(0,null);
        keyword = s;
        int pos = datas.indexOf(keyword);
        if (pos != -1) {
            filterFragments(keyword);
        }
    }

    /**
     * Passes null to every registered page to drop highlighting. keyword itself is kept, so the
     * next onPageSelected applies it again.
     */
    public void clearFilter() {
        for (IncreaseFragment f: fragments) {
            f.markSelected(null);
        }
    }

    private void filterFragments(String s) {
        for (IncreaseFragment f: fragments) {
            f.markSelected(s);
        }
    }

    public void clearFragments() {
        fragments.clear();
    }

    /**
     * register and unregister subscribe and unsubscribe this adapter on the shared EventBus, and
     * should be called in pairs.
     */
    public void register() {
        EventBus.getInstance().register(this);
    }
    public void unregister() {
        EventBus.getInstance().unregister(this);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Re-applies the stored keyword to all registered pages on each page change; before any
     * keyword is set this passes null, as clearFilter does.
     */
    @Override
    public void onPageSelected(int position) {
        //通知设置高亮
        filterFragments(keyword);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Same effect as clearFragments: empties the registered list but leaves datas and count alone.
     */
    public void reset() {
        fragments.clear();
    }

    /**
     * Unregisters the fragment only when both its type and position match this adapter's. In every
     * case it clears all pending handler callbacks and messages.
     */
    @Override
    public void removeFragment(Fragment fragment, IncreaseFragment.IncreaseType increaseType, int position) {
        Logger.info(TAG, " size : " + fragments.size() + " pos : " + position);
        if (type == increaseType && targetPosition == position) {
            fragments.remove(fragment);
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Ignores duplicates and fragments of another type or position; the cast assumes a matching
     * fragment is an IncreaseFragment.
     */
    @Override
    public void addFragment(Fragment fragment, IncreaseFragment.IncreaseType increaseType, int position) {
        if (type == increaseType && !fragments.contains(fragment) && targetPosition == position) {
            fragments.add((IncreaseFragment)fragment);
        }
    }
}
