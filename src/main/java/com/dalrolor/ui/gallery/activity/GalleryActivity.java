/*
 * Scans the public DCIM and Pictures folders for image files, shows them as a grid of thumbnails
 * and returns a choice to the caller. onCreate reads the mode and the preselection from the
 * intent, sets up an empty grid and asks for permission to read storage. Only once that is granted
 * does a background thread walk the folders and post the sorted paths back. A click then either
 * returns one photo at once or toggles it in the shared selected list. The inner adapter reads
 * that list to draw ticks, and the done button returns it.
 */
package com.dalrolor.ui.gallery.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks photos from the device's storage (its DCIM and Pictures folders), newest first. Normally
 * several can be ticked, starting from the "datas" path list, and "done" returns the ticked file
 * paths as the "datas" string list. With the boolean extra "head_portrait" one tap returns that
 * photo's path as the "head_portrait" string. Both end with RESULT_OK.
 */
public class GalleryActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String EXTRA_HEAD_PORTRAIT = "head_portrait";
    private static final String EXTRA_DATAS = "datas";

    /**
     * Set once from the intent; true means one tap returns a photo and the done button is hidden.
     */
    private boolean headPortrait;
    /**
     * Changed only inside the runnable posted from loadPhotos, never directly by the scanning
     * thread.
     */
    private final List<String> photos = new ArrayList<String>();
    /**
     * An ArrayList so it can go straight to putStringArrayListExtra. It may hold preselected paths
     * that the scan never finds, and those are returned too.
     */
    private final ArrayList<String> selected = new ArrayList<String>();
    private PhotoAdapter adapter;
    private TextView doneText;
    private DisplayImageOptions imageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_gallery);
        headPortrait = getIntent().getBooleanExtra(EXTRA_HEAD_PORTRAIT, false);
        // A missing extra gives null, which leaves the selection empty.
        ArrayList<String> preselected = getIntent().getStringArrayListExtra(EXTRA_DATAS);
        if (preselected != null) {
            selected.addAll(preselected);
        }
        imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.empty_photo)
                .showImageOnFail(R.drawable.empty_photo).cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        ((TextView) findViewById(R.id.textView2)).setText(R.string.ui_act_title_gallery);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        doneText = (TextView) findViewById(R.id.tv_complete);
        doneText.setVisibility(headPortrait ? View.GONE : View.VISIBLE);
        doneText.setOnClickListener(this);
        // Before any photo loads, the done label shows the preselected count.
        showSelectedCount();

        GridView grid = (GridView) findViewById(R.id.grid_photos);
        // Shown while the adapter is empty: before the scan finishes, when permission is refused,
        // or when no image is found.
        grid.setEmptyView(findViewById(R.id.tv_empty));
        adapter = new PhotoAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);

        // Photos load only through onPermissionGranted; if permission is refused, the grid stays
        // empty.
        requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Override
    protected void onPermissionGranted(String permission) {
        loadPhotos();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results for other request codes go on to the base class.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first result is checked, which matches the single permission asked for in
            // onCreate.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permissions[0]);
            } else {
                ToastHelper.showTextRes(this, R.string.ui_act_gallery_no_permission, Toast.LENGTH_SHORT);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** Reads the image paths off the main thread, then shows them. */
    private void loadPhotos() {
        // Walking the folders can take long on large storage, so it runs on its own thread, and
        // handler4 posts the result back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> paths = queryPhotoPaths();
                handler4.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clears before adding, so a second grant replaces the list instead of
                        // doubling it.
                        photos.clear();
                        photos.addAll(paths);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /** The image files in the device's DCIM and Pictures folders and their subfolders. */
    private List<String> queryPhotoPaths() {
        List<File> files = new ArrayList<File>();
        collectImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), files);
        collectImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
        // Newest first: b is compared with a, so the larger lastModified sorts earlier; times 300,
        // 100 and 200 come out as 300, 200, 100.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        List<String> paths = new ArrayList<String>();
        for (File file : files) {
            paths.add(file.getPath());
        }
        return paths;
    }

    private void collectImages(File dir, List<File> files) {
        // listFiles gives null for a missing or unreadable folder, and the loop test then stops at
        // once, so such a folder adds nothing.
        File[] children = dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i].isDirectory()) {
                // Recurses into every subfolder, hidden ones included.
                collectImages(children[i], files);
            } else if (children[i].getName().toLowerCase().matches(".*\\.(jpg|jpeg|png)")) {
                // Reached only when the lowercased name ends in .jpg, .jpeg or .png, so IMG_1.JPG
                // is kept while clip.gif and a.jpg.tmp are not.
                files.add(children[i]);
            }
        }
    }

    private void showSelectedCount() {
        // The string resource takes the count as its format argument.
        doneText.setText(getString(R.string.ui_act_gallery_done, selected.size()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grid positions index photos directly.
        String path = photos.get(position);
        if (headPortrait) {
            Intent intent = new Intent();
            // One-photo mode returns at once and leaves the selection as it is.
            intent.putExtra(EXTRA_HEAD_PORTRAIT, path);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        // contains and remove compare path strings, so tapping a preselected path that the scan
        // also found unticks it.
        if (selected.contains(path)) {
            selected.remove(path);
        } else {
            selected.add(path);
        }
        showSelectedCount();
        // Redraws the grid so the tick matches the new state.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Finishing without setResult gives the caller RESULT_CANCELED and no data.
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_complete:
                Intent intent = new Intent();
                // Returns the selected list itself: the preselected paths first, then the ones
                // ticked, in the order they were tapped.
                intent.putStringArrayListExtra(EXTRA_DATAS, selected);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    /** A thumbnail per photo, with a tick on the selected ones. */
    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // There is no holder, so the views are found again on each bind.
                convertView = View.inflate(GalleryActivity.this, R.layout.ui_item_gallery_photo, null);
            }
            String path = photos.get(position);
            ImageView photoView = (ImageView) convertView.findViewById(R.id.img_gallery_photo);
            ImageLoaderHelper.displayImage("file://" + path, photoView, imageOptions);
            // Set both ways on every bind, so a recycled cell never keeps a stale tick.
            convertView.findViewById(R.id.img_gallery_check)
                    .setVisibility(selected.contains(path) ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
