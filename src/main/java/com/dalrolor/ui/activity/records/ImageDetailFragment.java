/*
 * Shows one report image full screen and offers save, print and analyze actions on long press.
 * Arguments from newInstance are read in onCreate. onActivityCreated then either loads the full
 * image at once or first shows the thumbnail and starts the full load from the thumbnail callback.
 * Universal Image Loader downloads into the plain ImageView and its disk cache; when loading
 * completes, the cached file is handed to the SubsamplingScaleImageView for zoomable display. A
 * tap toggles the host activity's title and bottom bars, and the save action runs only after the
 * storage-write permission is reported granted through onPermissionGranted.
 */
package com.dalrolor.ui.activity.records;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.constants.AppConfig;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.BitmapUtils;
import com.dalrolor.common.utils.FileUtils;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.dao.AttachDao;
import com.dalrolor.entities.MedicalRecordAttach;
import com.dalrolor.ui.MyApplication;
import com.dalrolor.ui.base.BaseFragment;
import com.dalrolor.ui.view.RoundProgressBar;
import com.dalrolor.ui.view.ToastHelper;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.List;

public class ImageDetailFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {

    private static final String          TAG              = "ImageDetailFragment";
    /**
     * The uploadType value for which the pick dialog keeps its auto-print entry visible.
     */
    private static final String          UPLOAD_TYPE_ALL    = "0";

    /**
     * Number of extra full-image loads allowed after failures; retryCount counts them per fragment
     * instance.
     */
    private static final int MAX_RETRY_COUNT = 3;
    private String                       url;
    private String                       uploadType;
    private String                       reportId;
    private String                       familyId;
    private String                       thumbnailUrl;
    private int                          fromType;
    private SimpleImageLoadingListener   loadListener;
    private ImageView                    imageView;
    private SubsamplingScaleImageView    scaleImageView;
    private RoundProgressBar             progressBar;
    private DisplayImageOptions          displayOptions, thumbnailOptions;
    private Dialog    pickDialog;
    /**
     * Passed to buildDisplayOptions in onCreate as the decoding scale type for the full image.
     */
    private ImageScaleType sampleMode       = ImageScaleType.IN_SAMPLE_POWER_OF_2;
	/**
	 * Static, so this bar-visibility flag is shared by every instance of this fragment and carries
	 * over between them; onClick flips it on each tap of the image.
	 */
	private static boolean titleVisible = true;
    private int retryCount;

    /**
     * Packs every value into the argument bundle under fixed keys, which onCreate reads back;
     * fromType 1 keeps the bottom bar hidden when the bars are shown again.
     */
    public static ImageDetailFragment newInstance(String thumbnailUrl,String url,String uploadType,String reportId, String familyId, int fromType) {
        final ImageDetailFragment f = new ImageDetailFragment();
        final Bundle args = new Bundle();
        args.putString("thumbnail", thumbnailUrl);
        args.putString("url", url);
        args.putString("uploadtype", uploadType);
        args.putString("reportid", reportId);
        args.putString("familyId", familyId);
        args.putInt("fromType", fromType);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each field falls back to null, or 0 for fromType, when no arguments were set.
        url = getArguments() != null ? getArguments().getString("url") : null;
        thumbnailUrl = getArguments() != null ? getArguments().getString("thumbnail") : null;
        uploadType = getArguments() != null ? getArguments().getString("uploadtype") : null;
        reportId = getArguments() != null ? getArguments().getString("reportid") : null;
        familyId = getArguments() != null ? getArguments().getString("familyId") : null;
        fromType = getArguments() != null ? getArguments().getInt("fromType", 0) : 0;
        // Options are built here, before onActivityCreated starts any load that uses them.
        buildDisplayOptions(true, sampleMode);
        buildThumbnailOptions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        imageView = (ImageView) v.findViewById(R.id.image);
        scaleImageView = (SubsamplingScaleImageView) v.findViewById(R.id.scale_image);
        scaleImageView.setOnClickListener(this);
        scaleImageView.setOnLongClickListener(this);
        progressBar = (RoundProgressBar) v.findViewById(R.id.progress);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Full-image listener: it shows progress while loading, retries on failure and, on
        // success, swaps in the zoomable view from the disk cache.
        loadListener = new SimpleImageLoadingListener() {

	        @Override
            public void onLoadingStarted(String imageUri, View view) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progressBar.setVisibility(View.GONE);
                // With MAX_RETRY_COUNT 3, failures seen at retryCount 0, 1 and 2 each trigger a
                // reload, so at most three retries follow the first attempt; the memory cache is
                // cleared first so the retry cannot reuse a cached result.
                if (retryCount < MAX_RETRY_COUNT) {
                    ImageLoader.getInstance().clearMemoryCache();
                    loadImage(loadListener);
                    retryCount++;
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImageDiskUri) {
                Logger.log(TAG, " onLoadingComplete");
                progressBar.setVisibility(View.GONE);
                showCachedImage(imageUri);
            }
        };

        // Once the thumbnail bitmap arrives it is shown in the zoomable view as a placeholder and
        // the full load starts, so the two loads run one after the other, not in parallel.
        SimpleImageLoadingListener thumbnailCallback = new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImageDiskUri) {
                Logger.log(TAG, "thumbnailCallback onLoadingComplete");
                scaleImageView.setImage(ImageSource.cachedBitmap(loadedImageDiskUri));
                loadImage(loadListener);
            }
        };

        // The thumbnail step is skipped when it would be the same image or when the full image is
        // already in the disk cache.
        if (thumbnailUrl.equals(url) || isCached(url)) {
            loadImage(loadListener);
        } else {
            loadThumbnail(thumbnailCallback);
        }
        
    }
	
    /**
     * True when the application's disk cache holds a file for this URI.
     */
    private boolean isCached(String imageUri) {
        return MyApplication.getDiskCache().get(imageUri) != null;
    }
    /**
     * Does nothing if the file is not in the disk cache, leaving whatever the zoomable view showed
     * before.
     */
    private void showCachedImage(String url) {
        File file = MyApplication.getDiskCache().get(url);
        if(file != null){
            scaleImageView.setImage(ImageSource.uri(Uri.fromFile(file)));
        }
    }
    
    private void loadThumbnail(ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(thumbnailUrl, imageView, thumbnailOptions, listener);
    }

    private void loadImage(ImageLoadingListener listener) {
        // Progress is reported as a percentage; for example, 512 of 2048 gives round(25.0) = 25.
        ImageLoader.getInstance().displayImage(url, imageView, displayOptions, listener, new ImageLoadingProgressListener() {

            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                progressBar.setProgress(Math.round(100.0f * current / total));
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending load, releases the zoomable view's bitmaps, clears posted handler
        // work and closes the pick dialog before the views are torn down, so no later callback
        // touches a destroyed view.
        ImageLoader.getInstance().cancelDisplayTask(imageView);
        scaleImageView.recycle();
        handler.removeCallbacksAndMessages(null);
        dismissPickDialog();
        super.onDestroyView();
    }

    /**
     * Stores the result in displayOptions as well as returning it; disk caching is on so that
     * showCachedImage can find the file once the load completes.
     */
    private DisplayImageOptions buildDisplayOptions(boolean quailityMode, ImageScaleType sampleMode) {
        displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.empty_photo).
        		cacheOnDisk(true).considerExifParams(true)
                .imageScaleType(sampleMode).
                displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300))
                .bitmapConfig(quailityMode ? Bitmap.Config.RGB_565 : Bitmap.Config.RGB_565).build();
        return displayOptions;
    }

    /**
     * Thumbnails are cached in memory and on disk and decoded with integer subsampling; a failed
     * load shows the empty photo drawable.
     */
    private DisplayImageOptions buildThumbnailOptions() {
        thumbnailOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo)
                .cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300)).cacheOnDisk(true).
                considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
         
        return thumbnailOptions;
    }
    
    /**
     * Returns null when the fragment is not attached; otherwise the dialog is shown at once at 75%
     * of the screen width, e.g. 810 px on a 1080 px screen. The auto-print entry is hidden unless
     * uploadType is "0", and all three entries route to this fragment's onClick.
     */
    private Dialog showPickDialog(String uploadType) {
    	Dialog dialog = null;
    	if(getActivity() != null){
			 dialog = new Dialog(getActivity(),
	                R.style.upload_dialog);
			 int width = Math.round(StringUtils.getScreenWidth(getActivity()) * 0.75f);
			 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
			 dialog.setCancelable(true);
             dialog.setCanceledOnTouchOutside(true);
             View contentView = View.inflate(getActivity(),R.layout.dialog_pick_item,null);
             dialog.addContentView(contentView, params);
             if(!uploadType.equals(UPLOAD_TYPE_ALL)){
            	 contentView.findViewById(R.id.tv_auto_print).setVisibility(View.GONE);
             }
             contentView.findViewById(R.id.tv_save).setOnClickListener(this);
             contentView.findViewById(R.id.tv_auto_print).setOnClickListener(this);
             contentView.findViewById(R.id.tv_analyze).setOnClickListener(this);
             dialog.show();
    	}
        return dialog;
    }
    private void dismissPickDialog(){
    	if(pickDialog != null && pickDialog.isShowing()){
    		pickDialog.dismiss();
    	}
    }
    /**
     * 保存到本地手机指定目录
     */
    private void saveImageToGallery() {
    	// Runs on a new thread because it copies a file and decodes a bitmap. The source is the
    	// disk-cache entry for the full image URL, so saving only works once that image has been
    	// cached.
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
		        File imageFile = MyApplication.getDiskCache().get(url);
			      if(imageFile == null){
			    	  ToastHelper.showText(getActivity(), getString(R.string.toast_save_file_error), Toast.LENGTH_SHORT);
			      }else{
			    	 String dir = AppConfig.imageCacheDir;
				     // The copy is named after the cache file with ".jpg" appended and placed in
				     // AppConfig.imageCacheDir; a toast reports success or failure.
				     if(FileUtils.copyFile(imageFile.getAbsolutePath(), dir+File.separator + imageFile.getName() + ".jpg")){
				    	  ToastHelper.showText(getActivity(), getString(R.string.toast_save_file, dir), Toast.LENGTH_SHORT);
				     }else{//失败
				    	  ToastHelper.showText(getActivity(), getString(R.string.toast_save_file_error), Toast.LENGTH_SHORT);
				     }
	        		//显示到图片列表
				     Bitmap bitmap = BitmapUtils.decodeFile(imageFile, 0, 0);
	        		// The image is also inserted into the media store, and a media scan broadcast
	        		// is sent for the copied path. This runs whether or not the copy succeeded and
	        		// is skipped if the fragment has been detached.
	        		Activity activity = getActivity();
	        		if(activity != null){
	        			MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, imageFile.getName()+ ".jpg", null);
	        			activity.sendBroadcast(new Intent(
	        					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
	        					.parse("file://" + dir + File.separator
	        							+ imageFile.getName() + ".jpg")));
	        		}
			     
			      }
			}
		}).start();

    }
    
    /**
     * Opens the analysis screen for a single attachment, passing its id in a one-element array
     * under "attachIds".
     */
    private void openAnalyzeReport(String attachId, String familyId){
		Intent intent = new Intent(getActivity(),AnalyzeReportActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("attachIds", new String[]{attachId});
		intent.putExtra("familyId", familyId);
		startActivity(intent);
    }

	@Override
	public boolean onLongClick(View v) {
		// The dialog is built on the first long press and reused afterwards; false is returned, so
		// the long press is not marked as consumed.
		if(pickDialog == null){
			this.pickDialog = showPickDialog(uploadType);
		}else{
			pickDialog.show();
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.scale_image){//点击图片切换显示title栏
    		
			if(getActivity() != null){
				// RESULT_OK is set on every tap while the fragment is attached.
				getActivity().setResult(Activity.RESULT_OK);
				Logger.log(TAG, "isShowTitle="+titleVisible);
				if (titleVisible) {
					getActivity().findViewById(R.id.title_family_layout).setVisibility(View.GONE);
					getActivity().findViewById(R.id.bottom_family_layout).setVisibility(View.GONE);
					titleVisible = false;
				} else {
					getActivity().findViewById(R.id.title_family_layout).setVisibility(View.VISIBLE);
					// When the bars come back, fromType 1 keeps the bottom bar hidden.
					if(fromType == 1){
						getActivity().findViewById(R.id.bottom_family_layout).setVisibility(View.GONE);
					}else{
						getActivity().findViewById(R.id.bottom_family_layout).setVisibility(View.VISIBLE);
					}
					titleVisible = true;
				}
			}
		
    	}else if(v.getId() == R.id.tv_save){//下载到本地
    		//检测权限
    		requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    		//隐藏dialog
    		dismissPickDialog();
    	}else if(v.getId() == R.id.tv_auto_print){//打印
    		// Print passes the query part of the image URL with "mraid" replaced by "reportid";
    		// for example, a URL ending in "?mraid=5&t=2" gives "reportid=5&t=2". Without a "?",
    		// lastIndexOf gives -1 and the whole URL is passed.
    		Intent intent = new Intent(getActivity(), AutoPrintActivity.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		String params = url.substring(url.lastIndexOf("?")+1);
    		params = params.replace("mraid", "reportid");
    		intent.putExtra("params", params);
    		getActivity().startActivity(intent);
    		dismissPickDialog();
    	}else if(v.getId() == R.id.tv_analyze){//分析
    		// Builds a WHERE clause with quoted, escaped values: reportId alone when familyId is
    		// empty or "0", otherwise raid and reportId together.
    		String where = null;
    		if(TextUtils.isEmpty(familyId) || familyId.equals("0")){
    			where = "reportId=" + DatabaseUtils.sqlEscapeString(String.valueOf(reportId));
    		}else{
    			where = "raid=" + DatabaseUtils.sqlEscapeString(familyId) + " AND reportId=" + DatabaseUtils.sqlEscapeString(String.valueOf(reportId));
    		}
    		// Nothing opens when the query returns no rows; the pick dialog is closed either way.
    		List<MedicalRecordAttach> attachs = AttachDao.query(getContext(),where,null, false);
    		if(attachs != null && !attachs.isEmpty()){
    			String attachId = "";
    			String raid = familyId;
    			// The attachment whose small-image URL equals this fragment's thumbnail URL
    			// supplies the id and raid. If none matches, an empty id and the fragment's
    			// familyId are passed.
    			for (MedicalRecordAttach attach : attachs) {
    				if(attach.smallimgurl.equals(thumbnailUrl)){
    					attachId = attach.mid;
    					raid = attach.raid;
    					break;
    				}
    			}
    			openAnalyzeReport(attachId, raid);
    		}
    		dismissPickDialog();
    	}
	}


	@Override
	protected void onPermissionGranted(String permission) {
		// Only the storage-write permission leads to a save; other permissions are ignored here.
		if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
    		saveImageToGallery();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only request code 110 is handled here, and only the first permission's result is
		// checked; other codes go to the superclass.
		switch (requestCode) {
		case 110: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onPermissionGranted(permissions[0]);
			}
		}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
	}
}
