/*
 * Backs a grid of photos chosen for upload, and is itself the grid's click and long-click
 * listener, so it must be registered for both. It keeps its own copy of the paths. In normal mode
 * the grid gets one extra cell at the end that starts the gallery; in editing mode that cell is
 * dropped and a tap on a photo removes it and reports the removal. The editing flag decides
 * getCount, the delete marks and what a click does, and every change to the flag or the list calls
 * notifyDataSetChanged. The context must be an Activity, because the add cell starts the gallery
 * for a result.
 */
package com.dalrolor.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalrolor.R;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.ui.gallery.activity.GalleryActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * Photos picked for upload, given as file paths, followed by an "add" cell that opens the gallery
 * (request code 1, answered with a "datas" path list). A long press on a photo switches to editing:
 * the add cell goes, each photo shows a delete mark, and a tap removes that photo.
 */
public class ImageGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    /**
     * The gallery reply arrives in the hosting Activity under this code; that Activity can pass
     * the returned list to setData.
     */
    private static final int REQUEST_PHOTO = 1;

    public interface OnPhotoRemovedListener {
        /**
         * @param photoLength photos left after the removal
         */
        void onPhotoRemoved(String photoUrl, int photoLength);
    }

    private Context context;
    /**
     * The adapter's own list, so removals here never touch the caller's list.
     */
    private List<String> photos = new ArrayList<String>();
    private boolean editing = false;
    private OnPhotoRemovedListener listener;
    private DisplayImageOptions imageOptions;
    /**
     * Every photo view this adapter inflated, kept so release can cancel their loads. It grows by
     * one per new cell and is emptied only by release.
     */
    private List<ImageView> imageViews = new ArrayList<ImageView>();

    /**
     * The paths are copied; later changes to the given list need setData.
     */
    public ImageGridAdapter(Context context, List<String> photos) {
        this.context = context;
        this.photos.addAll(photos);
        imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.empty_photo)
                .cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    public void setOnPhotoRemovedListener(OnPhotoRemovedListener listener) {
        this.listener = listener;
    }

    public void setData(List<String> photos) {
        this.photos.clear();
        this.photos.addAll(photos);
        notifyDataSetChanged();
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Editing ends only here; nothing else in the adapter clears the flag.
     */
    public void exitEditing() {
        editing = false;
        notifyDataSetChanged();
    }

    /**
     * Cancels the thumbnail loads still running for the cells this adapter built.
     */
    public void release() {
        for (ImageView imageView : imageViews) {
            ImageLoaderHelper.cancelDisplay(imageView);
        }
        imageViews.clear();
    }

    @Override
    public int getCount() {
        // Example: three photos give four cells when not editing, positions 0 to 2 for the photos
        // and 3 for the add cell, and three cells while editing.
        return editing ? photos.size() : photos.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The add cell has no item, so position photos.size() gives null.
        return position < photos.size() ? photos.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // There is no holder, so both child views are looked up on every bind.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.ui_item_image_grid, null);
            imageViews.add((ImageView) convertView.findViewById(R.id.img_grid_photo));
        }
        ImageView photoView = (ImageView) convertView.findViewById(R.id.img_grid_photo);
        View deleteMark = convertView.findViewById(R.id.img_grid_delete);
        if (position < photos.size()) {
            ImageLoaderHelper.displayImage("file://" + photos.get(position), photoView, imageOptions);
            deleteMark.setVisibility(editing ? View.VISIBLE : View.GONE);
        } else {
            // A recycled photo cell may still have a load tied to it; cancelling it first keeps a
            // late photo from covering the add icon.
            ImageLoaderHelper.cancelDisplay(photoView);
            photoView.setImageResource(R.drawable.ic_add_selctor);
            deleteMark.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In normal mode a tap on a photo does nothing; only the add cell, or a tap while editing,
        // acts.
        if (position < photos.size()) {
            if (editing) {
                // Removes by index, so if a path appears twice only the tapped copy goes. The
                // listener gets the number left, e.g. 3 photos minus one reports 2.
                String photo = photos.remove(position);
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onPhotoRemoved(photo, photos.size());
                }
            }
        } else {
            Intent intent = new Intent(context, GalleryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Sends a copy of the current paths, which the gallery starts with already ticked.
            intent.putStringArrayListExtra("datas", new ArrayList<String>(photos));
            ((Activity) context).startActivityForResult(intent, REQUEST_PHOTO);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only a photo cell starts editing. A long press on the add cell, or one made while
        // already editing, returns false and leaves the event unconsumed.
        if (position < photos.size() && !editing) {
            editing = true;
            notifyDataSetChanged();
            return true;
        }
        return false;
    }
}
