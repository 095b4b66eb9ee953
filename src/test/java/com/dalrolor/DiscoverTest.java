/*
 * Tests the discover tab end to end against the backend replacement. The single test opens the
 * tab, waits for the strip's four type tabs, and reads each page's titles through the adapter of
 * its pull-to-refresh list. It then simulates a pull from the end to load the second page, and
 * follows an article click into the detail screen, whose loaded URL is fetched over HTTP. The
 * helpers find the live page fragment by its position argument inside the tab fragment's child
 * manager.
 */
package com.dalrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.astuetz.PagerSlidingTabStrip;
import com.dalrolor.entities.InfoMessage;
import com.dalrolor.ui.activity.FourthTabFragment;
import com.dalrolor.ui.activity.user.DiscoverHealthItemFragment;
import com.dalrolor.ui.activity.user.InfoMessageDetailActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The discover tab: health articles by type, paged on pull, and an article's page. */
public class DiscoverTest extends ScreenTest {

    @Test
    public void discoverTabShowsArticlesByTypePagedOnPullAndOpensOne() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_discover).performClick();
        final ViewGroup tabs = (ViewGroup) ((PagerSlidingTabStrip) main.findViewById(R.id.tabs_fourth)).getChildAt(0);
        // The strip's first child holds one view per type tab, so four children means the type
        // list has loaded.
        waitUntil(() -> tabs.getChildCount() == 4);
        // 头条: the hot articles of every type; 本地: the local ones (by type)
        assertEquals(Arrays.asList("宝宝发烧怎么办", "春季饮食的五个要点"), shownTitles(main, 0));
        tabs.getChildAt(1).performClick();
        assertEquals(Arrays.asList("杭州市开展免费体检活动"), shownTitles(main, 1));

        // 饮食: the first 8 of its 9 articles, the 9th after a pull from the end
        tabs.getChildAt(2).performClick();
        // The first load of this type brings 8 of its 9 articles.
        assertEquals(8, shownTitles(main, 2).size());
        // as the list's own touch handling does when the user pulls up from its end
        PullToRefreshListView pull = page(main, 2);
        // The mode is set first because the fragment's onRefresh is called directly here, without
        // a real drag on the list.
        pull.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pageFragment(main, 2).onRefresh(pull);
        waitUntil(() -> shownTitles(main, 2).size() == 9);
        assertEquals("春季饮食的五个要点", shownTitles(main, 2).get(8));

        ListView list = pull.getRefreshableView();
        // The item click at list position 1 opens the detail screen for that row's article.
        list.performItemClick(null, 1, 1);
        InfoMessageDetailActivity detail = next(main, InfoMessageDetailActivity.class);
        String url = shadowOf((WebView) detail.findViewById(R.id.wv_info)).getLastLoadedUrl();
        assertEquals(backend.baseUrl() + "/static/info/9011.html", url);
        assertTrue(fetch(url).contains("<h1>老人饮食需注意什么</h1>"));
    }

    /** The discover tab's page at position. */
    private static DiscoverHealthItemFragment pageFragment(MainActivity main, int position) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FourthTabFragment) {
                for (Fragment page : fragment.getChildFragmentManager().getFragments()) {
                    // Only pages whose view exists are taken, so pages the pager has created but
                    // whose view is gone do not match. The first match wins.
                    if (page.getArguments().getInt("position") == position && page.getView() != null) {
                        return (DiscoverHealthItemFragment) page;
                    }
                }
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static PullToRefreshListView page(MainActivity main, int position) {
        return (PullToRefreshListView) pageFragment(main, position).getView().findViewById(R.id.registerhospital_listview);
    }

    /** The titles the page at position shows, once it shows any. */
    private static List<String> shownTitles(MainActivity main, int position) throws Exception {
        final ListView list = page(main, position).getRefreshableView();
        // The wait lasts until the adapter holds more than two entries. Entries that are not
        // InfoMessage, such as non-article rows, are then skipped when titles are collected.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof InfoMessage) {
                titles.add(((InfoMessage) item).bsTitle);
            }
        }
        return titles;
    }

    static String fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop reads 4 KB at a time until read returns -1 at end of stream; the bytes are
        // decoded as UTF-8 only after all have arrived.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
