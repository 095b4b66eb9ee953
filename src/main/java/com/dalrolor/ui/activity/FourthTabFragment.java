package com.dalrolor.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.dalrolor.R;
import com.dalrolor.callback.HotInfoRefreshListener;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.dao.ZiXunTypeDao;
import com.dalrolor.entities.ZiXunType;
import com.dalrolor.listener.PageChangeListener;
import com.dalrolor.ui.activity.user.DiscoverHealthItemFragment;
import com.dalrolor.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The discover tab: health articles, one page per stored article category with the category
 * names as tabs. A page loads its list when it is first shown. The pages are rebuilt when the
 * categories are reloaded, and a page change request selects the category of that article type.
 */
public class FourthTabFragment extends BaseFragment implements HotInfoRefreshListener, PageChangeListener {

    private PagerSlidingTabStrip tabStrip;
    private ViewPager pager;
    private CategoryPagerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ui_fragment_fourth_tab, container, false);
        tabStrip = (PagerSlidingTabStrip) root.findViewById(R.id.tabs_fourth);
        pager = (ViewPager) root.findViewById(R.id.pager_fourth);
        adapter = new CategoryPagerAdapter(getChildFragmentManager());
        adapter.setTypes(ZiXunTypeDao.queryAll(getActivity()));
        pager.setAdapter(adapter);
        tabStrip.setViewPager(pager);
        tabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                loadPage(position);
            }
        });
        EventBus.getInstance().register(this);
        return root;
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(this);
        super.onDestroyView();
    }

    /**
     * Page 0 loads by itself; other pages load here once their view exists.
     */
    private void loadPage(int position) {
        DiscoverHealthItemFragment page = adapter.getPage(position);
        if (page != null && page.getView() != null) {
            page.loadData();
        }
    }

    /**
     * Health information or its categories were reloaded. The pages are rebuilt only when the
     * stored categories differ from the shown ones, so an article refresh leaves them alone.
     */
    @Override
    public void onHotInfoRefresh() {
        if (adapter == null) {
            return;
        }
        List<ZiXunType> stored = ZiXunTypeDao.queryAll(getActivity());
        if (!adapter.isShowing(stored)) {
            // The strip's tabs are rebuilt before the pager scrolls to its page, which reads them.
            int current = pager.getCurrentItem();
            adapter.setTypes(stored);
            tabStrip.notifyDataSetChanged();
            adapter.notifyDataSetChanged();
            if (current != 0 && pager.getCurrentItem() == current) {
                loadPage(current);
            }
        }
    }

    /**
     * Shows the category whose article type (bsNumber) is page, e.g. 1 for the headlines that the
     * home tab's "more" opens.
     */
    @Override
    public void onPageChange(int page) {
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.types.get(i).bsNumber == page) {
                pager.setCurrentItem(i, false);
                loadPage(i);
                return;
            }
        }
    }

    private static class CategoryPagerAdapter extends FragmentStatePagerAdapter {

        private List<ZiXunType> types = new ArrayList<ZiXunType>();
        private final SparseArray<DiscoverHealthItemFragment> pages = new SparseArray<DiscoverHealthItemFragment>();

        CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        void setTypes(List<ZiXunType> newTypes) {
            types = newTypes == null ? new ArrayList<ZiXunType>() : new ArrayList<ZiXunType>(newTypes);
        }

        /** Whether these categories, by id and name in this order, are the ones shown. */
        boolean isShowing(List<ZiXunType> other) {
            int size = other == null ? 0 : other.size();
            if (size != types.size()) {
                return false;
            }
            for (int i = 0; i < size; i++) {
                ZiXunType a = types.get(i);
                ZiXunType b = other.get(i);
                if (!String.valueOf(a.tid).equals(String.valueOf(b.tid))
                        || !String.valueOf(a.bsName).equals(String.valueOf(b.bsName))) {
                    return false;
                }
            }
            return true;
        }

        DiscoverHealthItemFragment getPage(int position) {
            return pages.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // The page reads its category from "zxt" and its place from "position".
            Bundle args = new Bundle();
            args.putSerializable("zxt", types.get(position));
            args.putInt("position", position);
            DiscoverHealthItemFragment fragment = new DiscoverHealthItemFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            DiscoverHealthItemFragment fragment = (DiscoverHealthItemFragment) super.instantiateItem(container, position);
            pages.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            pages.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return types.get(position).bsName;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is rebuilt when the categories change.
            return POSITION_NONE;
        }
    }
}
