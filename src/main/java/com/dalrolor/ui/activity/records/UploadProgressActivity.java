/*
 * Lists the files still waiting to upload and those that failed, and shows live progress for each.
 * The user can delete waiting or failed files by long press and retry failures, and the screen
 * closes itself when nothing is left. State comes from the UploadManager singleton: the adapter
 * copies its lists at construction, registers with the EventBus, and receives progress, success
 * and failure callbacks, which it posts to its Handler before touching views. When the manager
 * reports no upload running and nothing pending, the adapter calls UploadCallback, which either
 * shows the retry button or finishes the activity.
 */
package com.dalrolor.ui.activity.records;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.dialog.UploadManager;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UploadProgressActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String LOG_TAG = "UploadProgressActivity";
	private TextView uploadAgainView;
	private ListView listView;
	private UploadAdapter adapter;
	
	/**
	 * Implemented by the activity and called by the adapter when the uploads come to an end or the
	 * list empties.
	 */
	public interface UploadCallback {
		public void onAllUploaded();
		public void onPendingUploads(int count);
	}
	
	/**
	 * onAllUploaded hides the retry button and finishes after 500 ms. onPendingUploads shows the
	 * retry button after 1000 ms, but only if the manager still reports failed files at that
	 * moment; count is not used.
	 */
	private UploadCallback callback = new UploadCallback() {
		
		@Override
		public void onAllUploaded() {
			uploadAgainView.setVisibility(View.GONE);
			handler4.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					finish();
				}
			}, 500);
		}
		
		@Override
		public void onPendingUploads(int count) {
			handler4.postDelayed(new Runnable() {
				
				@Override
				public void run() {
			        if(UploadManager.getInstance().getFailedFiles().size() > 0){
			        	findViewById(R.id.tv_upload_again).setVisibility(View.VISIBLE);
			        }
				}
			}, 1000);
		
		}
	};
	
	/**
	 * Views and the adapter are set up before super.onCreate runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_upload_progress);
		StringUtils.initActivity(this);
		initViews();
		setupAdapter();
		showUploadAgainIfNeeded();

		super.onCreate(savedInstanceState);
	}
	
	private void initViews(){
		listView = (ListView) findViewById(R.id.listView);
        uploadAgainView = (TextView) findViewById(R.id.tv_upload_again);
        uploadAgainView.setOnClickListener(this);
	}
	
	/**
	 * On opening, the retry button appears only when no upload is running and at least one failed
	 * file exists; otherwise checkUploadFinished can show it later through the callback.
	 */
	private void showUploadAgainIfNeeded(){
        if(! UploadManager.getInstance().isUploading() && UploadManager.getInstance().getFailedFiles().size() > 0){
        	findViewById(R.id.tv_upload_again).setVisibility(View.VISIBLE);
        }
	}
	
	
	/**
	 * A first call creates and attaches the adapter, which also handles long presses; later calls
	 * only redraw the existing one.
	 */
	private void setupAdapter(){
		if(adapter == null){
			adapter = new UploadAdapter(this, callback);
			listView.setAdapter(adapter);
			listView.setOnItemLongClickListener(adapter);
		}else{
			adapter.refresh();
		}
	}
	
	/**
	 * Retries every failed file with the manager's current image type and no attachment id map;
	 * the list is copied before being passed.
	 */
	private void retryUpload() {
	    upload(new ArrayList<>(UploadManager.getInstance().getFailedFiles()), null, UploadManager.getInstance().getImageType());
	}
	/**
	 * prepareUpload runs before startUpload; an IOException from either leaves the retry button
	 * visible and shows a failure toast.
	 */
	private void upload(List<String> list, Map<String, String> attachIds, int imgType) {
        try {
            UploadManager.getInstance().prepareUpload(list, imgType, attachIds, true);
            UploadManager.getInstance().startUpload(attachIds);
        } catch (IOException e) {
            e.printStackTrace();
            uploadAgainView.setVisibility(View.VISIBLE);
            ToastHelper.showTextRes(this, R.string.upload_faliure, Toast.LENGTH_SHORT);
        }
    }
	
	/**
	 * Unregisters the adapter from the EventBus, so it stops receiving upload events once the
	 * activity is gone.
	 */
	@Override
	protected void onDestroy() {
		if(adapter != null){
			adapter.unregister();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The button is hidden and the retry started before the old adapter is unregistered and a
		// new one built. The new adapter's lists are therefore copied from the manager after the
		// retry was prepared.
		if(v.getId() == R.id.tv_upload_again){
			v.setVisibility(View.GONE);
			retryUpload();
			adapter.unregister();
		    adapter = new UploadAdapter(this, callback);
			listView.setAdapter(adapter);
			listView.setOnItemLongClickListener(adapter);
		}
	}
	
	/**
	 * Row data is items: the pending files followed by the failed files, as path strings.
	 * doneList, failedList and the current position and progress are copied from the manager when
	 * the adapter is created, and after that only the upload callbacks change them. Every inflated
	 * row is kept in itemViews and tagged with the path it currently shows, so callbacks can
	 * update a row without a full redraw.
	 */
	static class UploadAdapter extends BaseAdapter implements AdapterView.OnItemLongClickListener, UploadManager.UploadListener {
		
        /**
         * Used as the fade-in duration, in milliseconds, of the thumbnail displayer.
         */
        private static final int THUMBNAIL_SIZE = 300;
        private Context context;
        private List<String> items = new ArrayList<>();
        private List<String> doneList = new ArrayList<>(UploadManager.getInstance().getDoneFiles());
        private List<String> failedList = new ArrayList<>(UploadManager.getInstance().getFailedFiles());
        private UploadCallback callback;
        private DisplayImageOptions imageOptions;
        private String currentPath = UploadManager.getInstance().getCurrentFilePath();
        private int currentPosition = UploadManager.getInstance().getCurrentPosition();
        private int currentProgress = UploadManager.getInstance().getCurrentProgress();
        private List<View> itemViews = new ArrayList<>();
        /**
         * Bound to the looper of the thread that constructs the adapter; the upload callbacks post
         * to it so that all list and view changes happen on that thread.
         */
        private Handler handler = new Handler();
        private Dialog dialog;
        
        public UploadAdapter(Context context, UploadCallback callback) {
			this.context = context;
			register();
			this.callback = callback;
			items.addAll(UploadManager.getInstance().getPendingFiles());
			items.addAll(failedList);
		}
        
        public void refresh(){
        	notifyDataSetChanged();
        }
        
        /**
         * Returns false when the manager reports failure or throws an IOException.
         */
        private boolean deleteFile(String key) {
            boolean result = false;
            try {
                result = UploadManager.getInstance().deleteFile(key);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return result;
        }
        
        public void register(){
        	EventBus.getInstance().register(this);
        }
        public void unregister(){
        	EventBus.getInstance().unregister(this);
        }
        
        /**
         * Builds a confirm dialog at 75% of the screen width that a touch outside does not close.
         * On confirm, the file at position is deleted through the manager, and on success its row
         * collapses and the item is removed. In either case, if the manager then has no failed and
         * no pending files, onAllUploaded finishes the activity.
         */
        public void showDeleteDialog(final View convertView, final int position){
        	dialog = new Dialog(context,
                    R.style.upload_dialog);
            
        	int width = Math.round(StringUtils.getScreenWidth(context) * 0.75f);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			View content = View.inflate(context, R.layout.dialog_userout, null);
			dialog.addContentView(content, params);
			TextView title = (TextView)content.findViewById(R.id.tip);
			View btnSure = content.findViewById(R.id.userout_btn_sure);
			View btncancel = content.findViewById(R.id.userout_btn_cancel);
			title.setText(R.string.upload_alert_delte);
			
			View.OnClickListener listener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if(v.getId() == R.id.userout_btn_sure){
						final String filePath = items.get(position);
						if(deleteFile(filePath)){//执行删除
							removeItemWithAnimation(convertView, filePath);
							ToastHelper.showTextRes(context, R.string.delete_success, Toast.LENGTH_SHORT);
						}else{
							ToastHelper.showTextRes(context, R.string.delele_faulure, Toast.LENGTH_SHORT);
						};
						//检查是否删除完一项后就不存在没上传文件
						if(UploadManager.getInstance().getFailedFiles().size() == 0 && UploadManager.getInstance().getPendingFiles().size() == 0){
							callback.onAllUploaded();
						}
					}else if(v.getId() == R.id.userout_btn_cancel){
						//不做处理
					}
				}
			};
			btnSure.setOnClickListener(listener);
			btncancel.setOnClickListener(listener);
			dialog.show();
        }

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * Every row gets id 0; rows are told apart by their path tag instead.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
	    /**
	     * Closing any open delete dialog on each refresh stops the position it captured from
	     * pointing at a different item once the list has changed.
	     */
	    @Override
	    public void notifyDataSetChanged() {
	    	if(dialog != null && dialog.isShowing()){
	    		dialog.dismiss();
	    	}
	    	super.notifyDataSetChanged();
	    }		

		
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final String path = items.get(position);
			// A reused row gets its height reset, because a collapse animation may have shrunk it
			// toward 0.
			if(convertView == null){
				convertView = View.inflate(context, R.layout.upload_progress_item, null);
				itemViews.add(convertView);
			}else if(convertView.getLayoutParams() != null){
				convertView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			ImageView imgThumbnail = (ImageView) convertView.findViewById(R.id.img_thumbnail);
			ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.bar);
			TextView tvIndicator = (TextView) convertView.findViewById(R.id.tv_indicator);
			// The tag is updated on every bind, so the find methods locate the row now showing a
			// path, not the one it was first inflated for.
			convertView.setTag(path);
			//set thumbnail
			ImageLoaderHelper.displayImage("file://"+path, imgThumbnail, getImageOptions());
			//set progress
			if(doneList.contains(path)){
				// Status is checked in this order: done, then failed, then waiting when the row is
				// not at currentPosition, and otherwise uploading with currentProgress. For
				// example, a path in both doneList and failedList shows as done.
				tvIndicator.setVisibility(View.VISIBLE);
				tvIndicator.setText(R.string.upload_done);
				bar.setProgress(100);
			}else if(failedList.contains(path)){
				tvIndicator.setVisibility(View.VISIBLE);
				tvIndicator.setText(R.string.upload_faliure);
			}else if(position != currentPosition){
				tvIndicator.setVisibility(View.VISIBLE);
				tvIndicator.setText(R.string.upload_wait);
				bar.setProgress(0);
			}else {
				tvIndicator.setVisibility(View.GONE);
				tvIndicator.setText(R.string.upload_uploading);
				bar.setProgress(currentProgress);
				Logger.log(LOG_TAG, "bar : "+bar + " positon : "+position + " cur : ");
			}
			return convertView;
		}
		
	   /**
	    * Returns the bar of the first kept row tagged with path, or null when no kept row shows
	    * it, e.g. after that row was rebound to another path.
	    */
	   private ProgressBar findProgressBar(String path) {
		   ProgressBar temp;
			for (View v : itemViews) {
				if(v.getTag().toString().equals(path)){
					temp = (ProgressBar) v.findViewById(R.id.bar);
					return temp;
				}
			}
            return null;
	    }
	   
	   /**
	    * Same lookup as findProgressBar, returning the status text instead.
	    */
	   private TextView findIndicator(String path) {
		   TextView temp;
			for (View v : itemViews) {
				if(v.getTag().toString().equals(path)){
					temp = (TextView) v.findViewById(R.id.tv_indicator);
					return temp;
				}
			}
            return null;
	    }
	   
	    /**
	     * Same lookup, returning the whole row for the collapse animation.
	     */
	    private View findItemView(String path){
	    	View itemView;
			for (View v : itemViews) {
				if(v.getTag().toString().equals(path)){
					itemView = v;
					return itemView;
				}
			}
            return null;
	    }
	    
		/**
		 * Built on first use and reused for every row.
		 */
		private DisplayImageOptions getImageOptions() {
		    if(imageOptions != null){
		    	return imageOptions;
		    }
			imageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.empty_photo)
			.cacheInMemory(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(THUMBNAIL_SIZE)).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
			return imageOptions;
	    }
	    
	/**
	 * Acts only when the manager has no upload running and no pending files: with failures it
	 * reports the failed count, otherwise it reports that all uploads are done.
	 */
	private void checkUploadFinished() {
        if (!UploadManager.getInstance().isUploading() && UploadManager.getInstance().getPendingFiles().size() == 0) {
            Logger.log(LOG_TAG, " unupload size : "+UploadManager.getInstance().getPendingFiles().size());
            //处理上传结果
            if (UploadManager.getInstance().getFailedFiles().size() > 0) { //有失败，显示重新上传按钮
                if (callback != null) {
                    callback.onPendingUploads(UploadManager.getInstance().getFailedFiles().size());
                }
            } else { //全部上传成功
                if (callback != null) {
                    callback.onAllUploaded();
                }
            }
        }
    }
	
	/**
	 * The item leaves items, and the list redraws, only when the collapse animation ends;
	 * collapseView does nothing for a null view, so in that case the item stays listed.
	 */
	private void removeItemWithAnimation(View convertView, final String path){
		collapseView(convertView, new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				items.remove(path);
				refresh();
				Logger.log(LOG_TAG, "onAnimationEnd  :  size : " + items.size() + " filePath : "+path);
			}
		});
	}
	
	/**
	 * Shrinks the row from its measured height to 0 over 300 ms by setting its layout height on
	 * each frame. At interpolated time 0.5 a 200 px row is 200 - 100 = 100 px high, and at 1 it is
	 * 0.
	 */
	private void collapseView(final View v,
			Animation.AnimationListener listener) {
		if (v != null) {
			final int initHeight = v.getMeasuredHeight();

			Logger.log(LOG_TAG, "onAnimationEnd  :  collapse : initialHeight "
					+ initHeight);
			Animation a = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime,
						Transformation t) {
					if (interpolatedTime == 1) {
						v.getLayoutParams().height = initHeight
								- (int) (initHeight * interpolatedTime);
						Logger.log(LOG_TAG, "onAnimationEnd  :  collapse : initialHeight "
								+ initHeight);
						v.requestLayout();
					} else {
						v.getLayoutParams().height = initHeight
								- (int) (initHeight * interpolatedTime);
						Logger.log(LOG_TAG, "onAnimationEnd  :  collapse : initialHeight "
								+ initHeight);
						v.requestLayout();
					}
				}

				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};
			if (listener != null) {
				a.setAnimationListener(listener);
			}
			a.setDuration(300);
			v.startAnimation(a);
		}
	}

		/**
		 * The delete dialog opens only for a file that is pending or failed and is not the one the
		 * manager is uploading now; true consumes the long press.
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent,
				final  View view, final int position, long id) {
			Logger.log(LOG_TAG, "onItemLongClick : "+position);
			currentPosition = UploadManager.getInstance().getCurrentPosition();
			UploadManager.getInstance().isUploading();
			String filePath = (String)parent.getAdapter().getItem(position);
			String uploadingFilePath = UploadManager.getInstance().getCurrentFilePath();
			//如果是正在上传的，就不执行删除操作
			if(!(uploadingFilePath != null && uploadingFilePath.equals(filePath)) 
					&& (UploadManager.getInstance().getPendingFiles().contains(filePath)
							|| UploadManager.getInstance().getFailedFiles().contains(filePath))){
				showDeleteDialog(view, position);
			}
			return true;
		}
		/**
		 * Runs on the adapter's Handler and updates the matching row's bar and status directly
		 * instead of redrawing the list; the path and position are remembered for later binds.
		 */
		@Override
		public void onUploadProgress(final String path, final int position, final int percent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    currentPath = path;
                    currentPosition = position;
                    ProgressBar bar = findProgressBar(path);
                    TextView tip = findIndicator(path);
                    if (bar != null) {
                        bar.setProgress(percent);
                    }
                    if(tip != null){
                    	tip.setVisibility(View.VISIBLE);
                    	tip.setText(R.string.upload_uploading);
                    }
                }
            });
		}
		
		/**
		 * Adds the path to doneList once, since remove-then-add avoids a duplicate. It then
		 * redraws, marks the row done at 100%, collapses and removes it, and checks whether the
		 * whole batch has finished.
		 */
		@Override
		public void onUploadSuccess(final int percent, String attachId,
				String taskId, final String path) {
			Logger.log(LOG_TAG, " onSuccess  filepath : "+path
					+ " position : " +percent+ " percent :");
	            handler.post(new Runnable() {
	                @Override
	                public void run() {
	                	currentPosition = UploadManager.getInstance().getCurrentPosition();
	                	doneList.remove(path);
	                	doneList.add(path);
	                	notifyDataSetChanged();
                        TextView tip = findIndicator(path);
                        ProgressBar bar = findProgressBar(path);
                        if(bar != null){
                        	bar.setProgress(100);
                        }
                        if(tip != null){
                        	tip.setVisibility(View.VISIBLE);
                        	tip.setText(R.string.upload_done);
                        }
	                	final View view = findItemView(path);
	                	removeItemWithAnimation(view, path);
	                    checkUploadFinished();
	                    if(items.size() == 1){
	                    }
	                }
	                
	            });
		}
		
		/**
		 * Moves the path from doneList to failedList, redraws, marks the row failed and checks
		 * whether the batch has finished; the item stays in items, so it remains listed.
		 */
		@Override
		public void onUploadFailure(final int percent, String taskId,
				final String path) {
			Logger.log(LOG_TAG, " onFailure  filepath : "+path
					+ " position : " +percent+ " percent :");
	            handler.post(new Runnable() {
	                @Override
	                public void run() {
	                	currentPosition = UploadManager.getInstance().getCurrentPosition();
	                	doneList.remove(path);
	                	failedList.add(path);
	                	notifyDataSetChanged();
                        TextView tip = findIndicator(path);
                        ProgressBar bar = findProgressBar(path);
                        if(bar != null){
                        }
                        if(tip != null){
                        	tip.setVisibility(View.VISIBLE);
                        	tip.setText(R.string.upload_faliure);
                        }
	                    checkUploadFinished();
	                }
	            });
		}
	}

}
