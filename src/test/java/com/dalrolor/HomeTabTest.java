/*
 * Tests the home tab against the backend replacement after a sign-up. It waits for the
 * hot-information list and the ad pager to load two entries each, and for the bottom ad's bitmap
 * to arrive. It then opens a hot item and the bottom ad, checking that each screen's WebView
 * loaded a page whose HTML the replacement serves. Last, the more link must switch to the discover
 * tab on its first page.
 */
package com.dalrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.ui.activity.user.BottomAdInfoActivity;
import com.dalrolor.ui.activity.user.InfoMessageDetailActivity;
import com.dalrolor.ui.view.ImageCycleView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The home tab's hot information, its ad strip and the bottom ad's page. */
public class HomeTabTest extends ScreenTest {

    @Test
    public void homeTabShowsHotInformationAndAdsAndOpensThem() throws Exception {
        signUp("13800138013", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView hot = (ListView) main.findViewById(R.id.list_hotInfos);
        // The ad pager is read as the first child of the image cycle view.
        final ViewPager ads = (ViewPager) ((ImageCycleView) main.findViewById(R.id.ad_view)).getChildAt(0);
        // All three conditions are polled together because the list and the ad strip load
        // independently.
        waitUntil(() -> hot.getAdapter() != null && hot.getAdapter().getCount() == 2
                && ads.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_hotTitle).getVisibility());
        assertEquals("宝宝发烧怎么办", ((TextView) hot.getChildAt(0).findViewById(R.id.tv_hot_title)).getText().toString());

        // the bottom ad's picture, as the replacement serves it
        final ImageView bottom = (ImageView) main.findViewById(R.id.iv_bottomAd);
        // The bottom image is set asynchronously, so the wait lasts until a bitmap drawable
        // replaces any placeholder.
        waitUntil(() -> bottom.getDrawable() instanceof BitmapDrawable);
        // A width of 160 px confirms the image is the picture the replacement serves.
        assertEquals(160, ((BitmapDrawable) bottom.getDrawable()).getBitmap().getWidth());

        hot.getChildAt(0).performClick();
        InfoMessageDetailActivity detail = next(main, InfoMessageDetailActivity.class);
        String url = shadowOf((WebView) detail.findViewById(R.id.wv_info)).getLastLoadedUrl();
        // The page is fetched over HTTP to check its HTML heading, not just the URL string.
        assertTrue(DiscoverTest.fetch(url).contains("<h1>宝宝发烧怎么办</h1>"));

        main.findViewById(R.id.iv_bottomAd).performClick();
        BottomAdInfoActivity bottomAd = next(main, BottomAdInfoActivity.class);
        url = shadowOf((WebView) bottomAd.findViewById(R.id.wv_agreement)).getLastLoadedUrl();
        assertEquals(backend.baseUrl() + "/static/info/803.html", url);
        assertTrue(DiscoverTest.fetch(url).contains("<h1>家庭健康档案</h1>"));

        // 更多: the discover tab, on the headlines
        main.findViewById(R.id.more_hotinfo).performClick();
        assertEquals(main.getString(R.string.title_discover_record),
                ((TextView) main.findViewById(R.id.title)).getText().toString());
        // The discover pager must be on position 0, the headlines page.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager_fourth)).getCurrentItem());
    }
}
