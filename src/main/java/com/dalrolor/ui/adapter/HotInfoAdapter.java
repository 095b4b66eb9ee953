/*
 * Lists InfoMessage items as rows with a title, a description and a remotely loaded picture, and
 * turns a tap on a row into a launch of the article detail screen. getView binds each message and
 * attaches a new click listener that captures that position's message, so a recycled row opens the
 * message it currently shows. Pictures go through ImageLoaderHelper with one set of display
 * options, built in the constructor and shared by all rows.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.entities.InfoMessage;
import com.dalrolor.ui.activity.user.InfoMessageDetailActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * Health headlines on the home tab: picture, title and description. A tap opens the article,
 * with the same extras the discover list passes.
 */
public class HotInfoAdapter extends BaseAdapter {

    private Context context;
    private List<InfoMessage> infos;
    private DisplayImageOptions imageOptions;

    public HotInfoAdapter(Context context, List<InfoMessage> infos) {
        this.context = context;
        this.infos = infos;
        // Built once. An empty or failing URL shows the loading placeholder. Bitmaps are cached in
        // memory and on disk, decoded at a power-of-two sample size, and stored as RGB_565, which
        // takes two bytes per pixel and has no alpha.
        imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_loading_img)
                .showImageOnFail(R.drawable.ic_loading_img)
                .cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        return infos.size();
    }

    @Override
    public Object getItem(int position) {
        return infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HotInfoHolder holder;
        if (convertView == null) {
            holder = new HotInfoHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.ui_item_hot_info, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_hot_title);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_hot_content);
            holder.imageView = (ImageView) convertView.findViewById(R.id.img_hot_pic);
            convertView.setTag(holder);
        } else {
            holder = (HotInfoHolder) convertView.getTag();
        }
        // Final so the anonymous click listener can capture it.
        final InfoMessage info = infos.get(position);
        holder.titleView.setText(info.bsTitle);
        holder.contentView.setText(info.bsDescription);
        ImageLoaderHelper.displayImage(info.bsPicUrl, holder.imageView, imageOptions);
        // Set on every bind, which replaces the listener left from the row's previous use; without
        // this, a recycled row would open the earlier message.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail(info);
            }
        });
        return convertView;
    }

    /**
     * Puts the id, the page file name and the agree and share counts under the keys infoid,
     * h5path, agreecount and sharecount.
     */
    private void openDetail(InfoMessage info) {
        Intent intent = new Intent(context, InfoMessageDetailActivity.class);
        intent.putExtra("infoid", info.zid);
        intent.putExtra("h5path", info.bsFileName);
        intent.putExtra("agreecount", info.bsCountOfAgree);
        intent.putExtra("sharecount", info.bsCountOfShare);
        // FLAG_ACTIVITY_SINGLE_TOP reuses the detail activity if it is already on top instead of
        // stacking a copy; setFlags replaces any flags set earlier.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    static final class HotInfoHolder {
        public TextView titleView;
        public TextView contentView;
        public ImageView imageView;
    }
}
