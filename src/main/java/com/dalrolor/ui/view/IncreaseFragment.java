/*
 * Shows a row of item slots, filling each child of the inflated root layout from one
 * comma-separated string in contents, and switching to a larger layout for the family type.
 * newInstance sets the fields. onCreate can restore the string array from saved state.
 * onCreateView inflates the layout, builds image options, binds the items and registers with
 * EventBus under type and sourceId; onDestroyView unregisters with the same pair. Clicks on
 * thumbnails and action text views go to ItemClickListener with the item id stored as the view
 * tag. markSelected re-clicks a matching thumbnail after a short delay.
 */
package com.dalrolor.ui.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.log.Logger;

public final class IncreaseFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "IncreaseFragment";

    /**
     * Bundle key for the contents array, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String CONTENT_KEY = "content";

    /**
     * When itemCount equals this value, bindItems takes one of the two text-detail branches; any
     * other count takes the third branch.
     */
    private static final int SMALL_COUNT = 3;

    /**
     * INCREASE_FAMILY selects the large layout; every value also serves, with sourceId, as the
     * EventBus registration key.
     */
    public static enum IncreaseType {
        INCREASE_OBTAIN,
        INCREASE_FAMILY,
        INCREASE_UPLOAD,
        NOT_INCREASE
    }

    /**
     * onThumbnailClick receives the thumbnail, its sibling img_choose view and the id tag;
     * onActionClick serves the percent and perfect_info views.
     */
    public static interface ItemClickListener {
        void onActionClick(View action, String tag);

        void onThumbnailClick(View vc, View vp, String tag);
    }

    /**
     * One entry per slot; bindItems and markSelected read its length, so it must be set before
     * onCreateView.
     */
    private String[] contents = null;
    /**
     * Children at index itemCount or above are collapsed with GONE in bindItems; also the loop
     * bound in markSelected.
     */
    private int itemCount;
    private ItemClickListener listener;

    /**
     * Only consulted when itemCount equals SMALL_COUNT.
     */
    private boolean showDetails;

    private IncreaseType type;
    private int sourceId;
    private Handler handler = new Handler();
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

    /**
     * Fields are assigned directly rather than through an arguments Bundle; of them, only contents
     * is written to saved state.
     */
    public static IncreaseFragment newInstance(String[] contents, int count, IncreaseType type, boolean showDetails, ItemClickListener listener, int sourceId) {
        IncreaseFragment f = new IncreaseFragment();
        f.contents = contents;
        f.listener = listener;
        f.itemCount = count;
        f.showDetails = showDetails;
        f.type = type;
        f.sourceId = sourceId;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the key, contents keeps the value given by newInstance.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CONTENT_KEY)) {
                contents = savedInstanceState.getStringArray(CONTENT_KEY);
            }
        }
    }

    /**
     * Kept so markSelected can reach the slots after onCreateView has run.
     */
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (type == IncreaseType.INCREASE_FAMILY) {
            rootView = View.inflate(getActivity(), R.layout.fragment_display_items_large, null);
        } else {
            rootView = View.inflate(getActivity(), R.layout.fragment_display_items, null);
        }
        // Built before bindItems because displayImage in it uses these options.
        imageOptions = buildImageOptions();
        bindItems(rootView);
        // The same type and sourceId must be passed to unregister in onDestroyView.
        EventBus.getInstance().register(this, type, sourceId);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(CONTENT_KEY, contents);
    }

    @Override
    public void onDestroyView() {
        Logger.log(TAG, "onDestroyView");
        EventBus.getInstance().unregister(this, type, sourceId);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Matches child i of the container with contents[i]. Example: five children, two entries,
     * itemCount 3: children 0 and 1 are filled; child 2 becomes INVISIBLE and keeps its space;
     * children 3 and 4 end GONE, because the else branch reruns its loop from itemCount on every
     * later index.
     */
    public void bindItems(View container) {
        final View contianer1 = container;
        ViewGroup vg = (ViewGroup) contianer1;
        if (vg != null) {
            int count = vg.getChildCount();
            Logger.log(TAG, "count : " + count);
            for (int i = 0; i < count; i++) {
                if (i < contents.length) {
                    final View c = vg.getChildAt(i);
                    if (c != null) {
                        c.setVisibility(View.VISIBLE);
                        // 逗号分隔：首项为图片地址，末三项依次为 id、百分比、年龄
                        String[] s = contents[i].split(",");
                        Logger.log(TAG, " split length : " + s.length);

                        // With a single field, the whole entry is the id. Example "u,n,7,80,30":
                        // image "u", name "n", id "7", percent "80", age "30".
                        String id = getItemId(s);
                        Logger.log(TAG, " visible  i " + i + " length : " + contents.length + " content s : " + contents[i] + " id " + id);
                        ImageView img = (ImageView) c.findViewById(R.id.img_thumbnail);
                        // The id tag is what onClick hands to the listener.
                        img.setOnClickListener(this);
                        img.setTag(id);


                        // An id of "-1" marks an add slot, which shows the add drawable instead of
                        // loading s[0].
                        if (!id.equals("-1")) {
                            ImageLoaderHelper.displayImage(s[0], img, imageOptions);
                        } else {
                            img.setImageResource(R.drawable.ic_add_selctor);
                        }

                        // Three cases. With the small count and details on, name, percent, age and
                        // perfect_info are shown, and percent and perfect_info become clickable
                        // with the id tag. With the small count and details off, name and percent
                        // are hidden but keep their space. With any other count, percent is
                        // removed and only the name is shown.
                        if (itemCount == SMALL_COUNT && showDetails) {
                            Logger.log(TAG, " mcount == 3  show text");
                            String percent = getPercent(s);
                            String name = getName(s);
                            String nameAgeText = getAge(s);
                            TextView nameTv = (TextView) c.findViewById(R.id.tv_name);
                            TextView tvPercent = (TextView) c.findViewById(R.id.tv_percent);
                            TextView tvNameAge = (TextView) c.findViewById(R.id.tv_name_age);
                            TextView perfectInfoTv = (TextView) c.findViewById(R.id.perfect_info);
                            tvPercent.setTag(id);
                            perfectInfoTv.setTag(id);
                            tvPercent.setOnClickListener(this);
                            perfectInfoTv.setOnClickListener(this);
                            nameTv.setText(name);
                            tvPercent.setText(percent);
                            // The age text is substituted into the R.string.age format string.
                            tvNameAge.setText(String.format(getString(R.string.age),nameAgeText));
                            nameTv.setVisibility(View.VISIBLE);
                            tvPercent.setVisibility(View.VISIBLE);
                            perfectInfoTv.setVisibility(View.VISIBLE);
                        } else if (itemCount == SMALL_COUNT && !showDetails) {
                            Logger.log(TAG, " mcount == 3 ");
                            c.findViewById(R.id.tv_percent).setVisibility(View.INVISIBLE);
                            c.findViewById(R.id.tv_name).setVisibility(View.INVISIBLE);
                        } else {
                            Logger.log(TAG, " mcount == 5 ");
                            c.findViewById(R.id.tv_percent).setVisibility(View.GONE);
                            String name = getName(s);
                            TextView nameTv = (TextView) c.findViewById(R.id.tv_name);
                            nameTv.setText(name);
                            nameTv.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    View view = vg.getChildAt(i);
                    view.setVisibility(View.INVISIBLE);
                    view.setVisibility(View.INVISIBLE);
                    for (int y = itemCount; y < count; y++) {
                        Logger.log(TAG, " gone ------  y " + y + " length : " + itemCount);
                        vg.getChildAt(y).setVisibility(View.GONE);
                    }
                }
            }
        }
    }
    
    /**
     * For each of the first itemCount slots whose string equals content, a thumbnail click is
     * scheduled, which reaches listener.onThumbnailClick through onClick. Every other slot has its
     * img_choose hidden. A null content hides all of them. rootView must already exist.
     */
    public void markSelected(String content) {
        Logger.log(TAG, " setSelectAllHead : " + content);
        ViewGroup vg = (ViewGroup) rootView;
        for (int i = 0; i < itemCount; i++) {

            final View child = vg.getChildAt(i);
            if (content != null && i<contents.length && content.equals(contents[i])) {
                // Posted after 300 ms on the handler created with the fragment.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the runnable runs, so a single-entry contents produces no
                        // click.
                        if (contents.length > 1 && child != null) {
                            child.findViewById(R.id.img_thumbnail).performClick();
                        }
                    }
                }, 300);
            } else {
                child.findViewById(R.id.img_choose).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * ic_personage is shown for an empty uri or a failed load. Caching is on in memory and on
     * disk, and RGB_565 stores two bytes per pixel instead of four.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions buildImageOptions() {
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_personage)
                .showImageOnFail(R.drawable.ic_personage)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565);
        return builder.build();
    }

    /**
     * Second-to-last field; empty for a single-field entry.
     */
    private String getPercent(String[] s) {
        return s.length == 1 ? "" : s[s.length - 2];
    }

    /**
     * Second field; empty for a single-field entry.
     */
    private String getName(String[] s) {
        String p = "";
        if (s.length == 1) {
            p = "";
            Logger.log(TAG, "parseToGetName : position " + 1 + " " + p);
        } else {
            p = s[1];
        }
        return p;
    }

    private String getItemId(String[] s) {
        return s.length == 1 ? s[0] : s[s.length - 3];
    }

    /**
     * Last field; for a single-field entry this is the same string as the id, e.g. "-1" gives age
     * "-1".
     */
    private String getAge(String[] s) {
        return s[s.length - 1];
    }

    /**
     * The tag is read before the listener check, so every view routed here needs a tag, as
     * bindItems sets. With no listener nothing is forwarded. The img_choose view is looked up in
     * the thumbnail's parent slot.
     */
    @Override
    public void onClick(View v) {
        Logger.log(TAG, " onClick : " + v.getTag().toString());
        if (listener != null) {
            switch (v.getId()) {
                case R.id.img_thumbnail:
                    View vp = ((ViewGroup) v.getParent()).findViewById(R.id.img_choose);
                    listener.onThumbnailClick(v, vp, v.getTag().toString());
                    break;
                case R.id.tv_percent:
                case R.id.perfect_info:
                    listener.onActionClick(v, v.getTag().toString());
                    break;
            }
        }
    }
}
