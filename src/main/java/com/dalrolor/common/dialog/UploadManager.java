package com.dalrolor.common.dialog;

import android.content.Context;
import android.net.Uri;

import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.utils.ImageCompressUtil;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.ui.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Uploads the photos of one medical record, one file after another, in the background. It keeps
 * which files wait, which one is uploading, and which are done or failed, so the progress screen
 * and the record screens can show the state at any time. Every file is posted with the record's
 * form parameters; progress, success and failure of each file go out through EventBus to the
 * UploadListeners registered there.
 */
public class UploadManager {

    public interface UploadListener {
        void onUploadProgress(String path, int position, int percent);

        void onUploadSuccess(int percent, String attachId, String taskId, String path);

        void onUploadFailure(int percent, String taskId, String path);
    }

    private static UploadManager instance;

    /** Files queued behind the one uploading. */
    private final LinkedList<String> waitingFiles = new LinkedList<String>();
    /** The file uploading now; empty when idle. */
    private final List<String> uploadingFiles = new ArrayList<String>();
    private final List<String> doneFiles = new ArrayList<String>();
    private final List<String> failedFiles = new ArrayList<String>();
    private Map<String, String> params = new HashMap<String, String>();
    private int familyId = -1;
    private int imageType;
    private String taskId = "";
    private boolean uploading = false;
    private String currentFilePath;
    private int currentProgress;
    private Call currentCall;

    public static synchronized UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }

    /**
     * Queues the files of one record (the family member rid owns it) and starts uploading.
     *
     * @param retry false starts a new batch, true puts failed files of the current batch back
     */
    public synchronized void upload(List<String> files, int rid, Map<String, String> params, boolean retry)
            throws IOException {
        familyId = rid;
        prepareUpload(files, imageType, params, retry);
        startUpload(params);
    }

    /**
     * Queues files without starting. A new batch forgets the done and failed files of the last
     * one; a retry takes the given files off the failed list.
     *
     * @param params form parameters for every file; null keeps the ones saved before
     */
    public synchronized void prepareUpload(List<String> files, int imgType, Map<String, String> params, boolean retry)
            throws IOException {
        imageType = imgType;
        if (params != null) {
            saveParams(params);
        }
        if (retry) {
            failedFiles.removeAll(files);
        } else {
            doneFiles.clear();
            failedFiles.clear();
            taskId = String.valueOf(System.currentTimeMillis());
        }
        for (String file : files) {
            if (!waitingFiles.contains(file) && !uploadingFiles.contains(file)) {
                waitingFiles.add(file);
            }
        }
    }

    /**
     * Starts on the queue unless an upload already runs.
     *
     * @param params form parameters; null keeps the saved ones
     */
    public synchronized void startUpload(Map<String, String> params) throws IOException {
        if (params != null) {
            saveParams(params);
        }
        if (!uploading) {
            uploadNext();
        }
    }

    public synchronized void saveParams(Map<String, String> params) {
        this.params = new HashMap<String, String>(params);
    }

    private synchronized void uploadNext() {
        uploadingFiles.clear();
        currentCall = null;
        if (waitingFiles.isEmpty()) {
            uploading = false;
            currentFilePath = null;
            currentProgress = 0;
            return;
        }
        final String path = waitingFiles.poll();
        uploadingFiles.add(path);
        uploading = true;
        currentFilePath = path;
        currentProgress = 0;
        EventBus.getInstance().notifyUploadProgress(path, 0, 0);

        File file = compress(new File(path));
        String fileName = file.getName();
        // The name is sent without its extension.
        if (fileName.lastIndexOf('.') > 0) {
            fileName = fileName.substring(0, fileName.lastIndexOf('.'));
        }
        currentCall = HttpHelper.postFile(ApiUrls.UPLOAD_URL, new HashMap<String, String>(params), file, fileName,
                new HttpHelper.HttpCallback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (!call.isCanceled()) {
                            onFileFinished(call, path, false, null);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String body = response.body().string();
                        boolean ok = response.isSuccessful() && JsonParseUtil.isStatusOk(body);
                        onFileFinished(call, path, ok, ok ? parseAttachId(body) : null);
                    }
                });
    }

    /**
     * Records the outcome of one file, tells the listeners, and moves on to the next. Replies of a
     * call that reset() already dropped are ignored.
     */
    private void onFileFinished(Call call, String path, boolean success, String attachId) {
        synchronized (this) {
            if (call != currentCall) {
                return;
            }
            uploadingFiles.remove(path);
            if (success) {
                doneFiles.add(path);
                currentProgress = 100;
            } else {
                failedFiles.add(path);
            }
        }
        if (success) {
            EventBus.getInstance().notifyUploadSuccess(getBatchPercent(), attachId, taskId, path);
            EventBus.getInstance().notifyDetailItemAdd();
        } else {
            EventBus.getInstance().notifyUploadFailure(getBatchPercent(), taskId, path);
        }
        uploadNext();
    }

    /**
     * Share of this batch's files that are finished, done or failed, in percent.
     */
    private synchronized int getBatchPercent() {
        int finished = doneFiles.size() + failedFiles.size();
        int total = finished + waitingFiles.size() + uploadingFiles.size();
        return total == 0 ? 100 : finished * 100 / total;
    }

    /**
     * The attachment id in the reply's data, either an object holding "id" or the value itself.
     */
    private static String parseAttachId(String body) {
        try {
            JSONObject json = new JSONObject(body);
            JSONObject data = json.optJSONObject("data");
            return data != null ? data.optString("id") : json.optString("data");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Shrinks a photo into the cache folder before it is sent; the original is sent when that
     * fails.
     */
    private File compress(File source) {
        Context context = MyApplication.getAppContext();
        if (context == null || !source.exists()) {
            return source;
        }
        File dir = new File(context.getCacheDir(), "upload");
        dir.mkdirs();
        File target = new File(dir, source.getName());
        try {
            new ImageCompressUtil().compressImage(context, Uri.fromFile(source), target);
        } catch (RuntimeException e) {
            return source;
        }
        return target.exists() && target.length() > 0 ? target : source;
    }

    /**
     * Removes a waiting or failed file. The file uploading now cannot be removed.
     *
     * @return whether the file was taken off a list
     */
    public synchronized boolean deleteFile(String path) throws IOException {
        if (path == null || path.equals(currentFilePath)) {
            return false;
        }
        boolean removed = waitingFiles.remove(path);
        removed |= failedFiles.remove(path);
        return removed;
    }

    /**
     * Drops the queue and the file lists and cancels the upload running now.
     */
    public synchronized void reset() {
        if (currentCall != null && !currentCall.isCanceled()) {
            currentCall.cancel();
        }
        currentCall = null;
        waitingFiles.clear();
        uploadingFiles.clear();
        doneFiles.clear();
        failedFiles.clear();
        uploading = false;
        currentFilePath = null;
        currentProgress = 0;
    }

    /**
     * reset() and also forgets which record the uploads were for, and the compressed copies.
     */
    public synchronized void clean() {
        reset();
        params = new HashMap<String, String>();
        familyId = -1;
        imageType = 0;
        Context context = MyApplication.getAppContext();
        if (context != null) {
            File[] files = new File(context.getCacheDir(), "upload").listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    /**
     * clean() and drops the shared instance; the next getInstance starts afresh.
     */
    public void release() {
        clean();
        synchronized (UploadManager.class) {
            instance = null;
        }
    }

    public synchronized boolean isUploading() {
        return uploading;
    }

    public synchronized int getImageType() {
        return imageType;
    }

    /** Id of the family member (rid) the record being uploaded belongs to; -1 when none. */
    public synchronized int getFamilyId() {
        return familyId;
    }

    public int getUploadRecordId() {
        return getFamilyId();
    }

    /** The record's check date; "" when no upload was set up. */
    public synchronized String getCheckTime() {
        return param("checktime");
    }

    public String getUploadCheckTime() {
        return getCheckTime();
    }

    public synchronized String getHospitalName() {
        return param("hospitalname");
    }

    public String getUploadHospitalName() {
        return getHospitalName();
    }

    public synchronized String getDepartmentName() {
        return param("department");
    }

    public String getUploadDepartmentName() {
        return getDepartmentName();
    }

    private String param(String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }

    /** Files not finished yet: the one uploading first, then the waiting ones. */
    public synchronized List<String> getPendingFiles() {
        List<String> files = new ArrayList<String>(uploadingFiles);
        files.addAll(waitingFiles);
        return files;
    }

    /** Files waiting behind the one uploading. */
    public synchronized List<String> getQueue() {
        return new ArrayList<String>(waitingFiles);
    }

    public List<String> getWaitingList() {
        return getQueue();
    }

    public List<String> getPendingList() {
        return getQueue();
    }

    /** The file uploading now, as a list of zero or one. */
    public synchronized List<String> getUploadList() {
        return new ArrayList<String>(uploadingFiles);
    }

    public List<String> getUploadingList() {
        return getUploadList();
    }

    public synchronized List<String> getDoneFiles() {
        return new ArrayList<String>(doneFiles);
    }

    public synchronized List<String> getFailedFiles() {
        return new ArrayList<String>(failedFiles);
    }

    public synchronized String getCurrentFilePath() {
        return currentFilePath;
    }

    /** Row of the uploading file among getPendingFiles(): 0 while uploading, -1 when idle. */
    public synchronized int getCurrentPosition() {
        return uploading ? 0 : -1;
    }

    public synchronized int getCurrentProgress() {
        return currentProgress;
    }
}
