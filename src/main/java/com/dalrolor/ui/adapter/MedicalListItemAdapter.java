/*
 * Shows medical record attachments as thumbnail cells, using the attachment list and display
 * options inherited from AttachGridAdapter. The static MedicalActivity.bigPicture flag picks both
 * the row layout and the image source. When it is set, an enlarged full-width layout loads the
 * attachment's download URL, built from the stored user's uid and ticket. Otherwise a small layout
 * loads smallimgurl.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dalrolor.R;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.entities.MedicalRecordAttach;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.dao.UserDao;
import com.dalrolor.ui.activity.records.MedicalActivity;

import java.util.List;

public class MedicalListItemAdapter extends AttachGridAdapter {

    private static final String TAG = "MedicalListItemAdapter";
    Context context;

    public MedicalListItemAdapter(Context context, List<MedicalRecordAttach> medicalRecordAttaches) {
        super(context,medicalRecordAttaches);
        this.context = context;
        this.attaches = medicalRecordAttaches;
    }

    /**
     * Placeholder for an empty URI, memory and disk caching, power-of-two subsampling, EXIF
     * rotation, and RGB_565 decoding at two bytes per pixel.
     */
    private DisplayImageOptions buildImageOptions() {
        return new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.empty_photo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Replaces the list reference rather than its contents, then redraws.
     */
    @Override
    public void setAttaches(List<MedicalRecordAttach> attaches){
        this.attaches = attaches;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Logger.info(TAG, " get view position : " + position + " medicalRecordAttaches : " + (attaches == null ? 0 : attaches.size()));
        // With no attachments or a position past the end, convertView is returned as is, which may
        // be null.
        if (attaches == null || attaches.isEmpty()) {
            return convertView;
        }
        if (attaches.size() <= position) {
            return convertView;
        }
        if (convertView == null){
            // The layout is chosen only at inflation; a recycled view keeps the one it was first
            // made with.
            if (MedicalActivity.bigPicture){
                convertView = View.inflate(context, R.layout.medical_hlist_itembig,null);
                ImageView icon = (ImageView) convertView.findViewById(R.id.img_thumbnail);
                int width = StringUtils.getScreenWidth(context) - 20;
                ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
                // Height is width / 0.75, giving a 3:4 box: a 1080 px screen gives width 1060 and
                // height 1413.
                layoutParams.height = (int) (width/0.75);
                icon.setLayoutParams(layoutParams);
            } else {
                convertView = View.inflate(context,R.layout.medical_hlist_item,null);
            }

        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.img_thumbnail);
        ImageLoaderHelper.display(MedicalActivity.bigPicture ? buildImageUrl(attaches.get(position).mid) : attaches.get(position).smallimgurl, imageView, displayOptions);

        return convertView;
    }

    private String buildQueryString(String mraid) {
        UserInfo userInfo = UserDao.getUserInfo(context);
        String str =  "?uid=" + userInfo.getUid() + "&ticket=" + userInfo.getTicket() + "&mraid=" + mraid;
        Logger.info(TAG, "mraid=" + mraid);
        return str;
    }

    /**
     * Download URL for one attachment: downloadAttachment followed by uid, ticket and the
     * attachment's mid as mraid, with the values appended as they are.
     */
    private String buildImageUrl(String mraid){
        return ApiUrls.downloadAttachment + buildQueryString(mraid);
    }
}
