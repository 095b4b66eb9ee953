/*
 * Binds a list of record attachments to a grid of thumbnails loaded with Universal Image Loader,
 * and also serves as the grid's item click listener. On a tap it builds parallel arrays of
 * full-size download URLs, thumbnail URLs and upload types, one entry per attachment in list
 * order. It then starts ImagePagerActivity at the tapped index. Each row ImageView it inflates is
 * kept in imageViews, so release can cancel their pending loads and forget them.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalrolor.R;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.MedicalRecordAttach;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.activity.records.ImagePagerActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnails of a record's attachments. A tap opens the image pager on the tapped attachment, with
 * every attachment of the list as a page.
 */
public class AttachGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private Context context;
    protected List<MedicalRecordAttach> attaches;
    protected DisplayImageOptions displayOptions;
    /**
     * Grows only when getView inflates a new row, so it holds one entry per row view created, not
     * one per attachment.
     */
    private List<ImageView> imageViews = new ArrayList<ImageView>();

    public AttachGridAdapter(Context context, List<MedicalRecordAttach> attaches) {
        this.context = context;
        this.attaches = attaches;
        // Empty or failed URLs show empty_photo; RGB_565 with IN_SAMPLE_INT keeps thumbnail
        // bitmaps small, and results are cached in memory and on disk.
        displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.empty_photo)
                .cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    public void setAttaches(List<MedicalRecordAttach> attaches) {
        this.attaches = attaches;
        notifyDataSetChanged();
    }

    /**
     * setData and updateData both just replace the list and notify; the list is kept by reference,
     * not copied.
     */
    public void setData(List<MedicalRecordAttach> attaches) {
        setAttaches(attaches);
    }

    public void updateData(List<MedicalRecordAttach> attaches) {
        setAttaches(attaches);
    }

    /**
     * Cancels the picture loads still running for the rows this adapter built.
     */
    public void release() {
        for (ImageView imageView : imageViews) {
            ImageLoaderHelper.cancelDisplay(imageView);
        }
        // After clearing, views already in the grid are no longer tracked even if getView reuses
        // them later; only newly inflated rows get added.
        imageViews.clear();
    }

    @Override
    public int getCount() {
        // The list must not be null, since the constructor and setters store whatever they are
        // given.
        return attaches.size();
    }

    @Override
    public Object getItem(int position) {
        return attaches.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.ui_item_attach_grid, null);
            // Added only on first inflation; a recycled convertView is already in the list, so no
            // view is added twice.
            imageViews.add((ImageView) convertView.findViewById(R.id.img_attach_thumb));
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.img_attach_thumb);
        // Loads smallimgurl, the same URL later passed to the pager under "iamge_thumbnail".
        ImageLoaderHelper.displayImage(attaches.get(position).smallimgurl, imageView, displayOptions);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int count = attaches.size();
        String[] imageUrls = new String[count];
        String[] thumbnailUrls = new String[count];
        String[] uploadTypes = new String[count];
        // Needs a signed-in user, since its uid and ticket go into every full-size URL.
        UserInfo user = UserDao.getCurrentUser(context);
        for (int i = 0; i < count; i++) {
            MedicalRecordAttach attach = attaches.get(i);
            // Built as downloadAttachment plus uid, ticket and mraid=attach.mid; for example, uid
            // 7, ticket abc and mid 42 give downloadAttachment?uid=7&ticket=abc&mraid=42.
            imageUrls[i] = ApiUrls.downloadAttachment + "?uid=" + user.getUid() + "&ticket=" + user.getTicket()
                    + "&mraid=" + attach.mid;
            thumbnailUrls[i] = attach.smallimgurl;
            uploadTypes[i] = attach.uploadType;
        }
        MedicalRecordAttach clicked = attaches.get(position);
        // Same extras as the report result screen uses, "iamge_thumbnail" spelling included.
        Intent intent = new Intent(context, ImagePagerActivity.class);
        // With SINGLE_TOP, a pager already at the top of the task receives this Intent through
        // onNewIntent instead of a second instance being started.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // position indexes the arrays directly because they follow list order; tapping the third
        // thumbnail opens page 2.
        intent.putExtra("image_index", position);
        intent.putExtra("image_urls", imageUrls);
        intent.putExtra("iamge_thumbnail", thumbnailUrls);
        intent.putExtra("image_uploadtype", uploadTypes);
        // image_id and report_id come from the tapped attachment only, while the URL arrays cover
        // every attachment.
        intent.putExtra("image_id", clicked.raid);
        intent.putExtra("report_id", clicked.reportId);
        intent.putExtra("from_type", 0);
        context.startActivity(intent);
    }
}
