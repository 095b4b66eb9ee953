/*
 * Reads the image arrays and ids from the intent and fills a ViewPager whose adapter builds one
 * ImageDetailFragment per URL. A page listener keeps the title in step with the current page.
 * Storage-permission answers that reach the activity are passed on to the page on screen.
 */
package com.dalrolor.ui.activity.records;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.ui.base.BaseActivity;

/**
 * Pages through report images, one ImageDetailFragment each. Extras: "image_urls",
 * "iamge_thumbnail" and "image_uploadtype" (same length and order), "image_index" (the first page),
 * "image_id" (handed to the pages as the family id), "report_id" and "from_type" (1 keeps the
 * bottom bar hidden). The title shows "page/count".
 */
public class ImagePagerActivity extends BaseActivity implements View.OnClickListener {

    private String[] imageUrls;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_image_pager);
        imageUrls = getIntent().getStringArrayExtra("image_urls");
        // A missing extra becomes an empty array, so getCount returns 0 and the title reads "0/0".
        if (imageUrls == null) {
            imageUrls = new String[0];
        }
        final String[] thumbnails = getIntent().getStringArrayExtra("iamge_thumbnail");
        final String[] uploadTypes = getIntent().getStringArrayExtra("image_uploadtype");
        final String familyId = getIntent().getStringExtra("image_id");
        final String reportId = getIntent().getStringExtra("report_id");
        final int fromType = getIntent().getIntExtra("from_type", 0);
        int index = getIntent().getIntExtra("image_index", 0);

        findViewById(R.id.btn_back).setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.tv_title);
        findViewById(R.id.bottom_family_layout).setVisibility(fromType == 1 ? View.GONE : View.VISIBLE);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                String url = imageUrls[position];
                // A missing or shorter thumbnail array falls back to the full url; for example,
                // with 3 urls and 2 thumbnails, page 2 uses its url as its thumbnail.
                String thumbnail = thumbnails != null && position < thumbnails.length ? thumbnails[position] : url;
                String uploadType = uploadTypes != null && position < uploadTypes.length
                        ? uploadTypes[position] : "";
                // Null entries inside the arrays are replaced as well: a thumbnail by the url, an
                // upload type by "".
                return ImageDetailFragment.newInstance(thumbnail == null ? url : thumbnail, url,
                        uploadType == null ? "" : uploadType, reportId, familyId, fromType);
            }

            @Override
            public int getCount() {
                return imageUrls.length;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPageNumber(position);
            }
        });
        // An index outside the range is ignored; for example, index 5 with 3 images stays on page
        // 0. Index 0 is already where the pager starts.
        if (index > 0 && index < imageUrls.length) {
            pager.setCurrentItem(index);
        }
        // Page 0 raises no selection event, so the title for the first page is set here directly.
        showPageNumber(pager.getCurrentItem());
    }

    private void showPageNumber(int position) {
        // The position counts from 0, so page 0 of 5 shows "1/5".
        titleText.setText((imageUrls.length == 0 ? 0 : position + 1) + "/" + imageUrls.length);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    /**
     * The pages ask for the storage permission through this activity; the answer goes to the
     * page on screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FragmentManager manager = getSupportFragmentManager();
        // Null entries, which getFragments may hold, fail the instanceof test and are skipped.
        for (Fragment fragment : manager.getFragments()) {
            // FragmentStatePagerAdapter sets the user-visible hint only on its current page, so
            // neighbouring pages the pager keeps alive do not get the result.
            if (fragment instanceof ImageDetailFragment && fragment.getUserVisibleHint()) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
