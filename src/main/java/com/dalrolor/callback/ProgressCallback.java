package com.dalrolor.callback;

/**
 * Told the download progress of a forced update, in percent.
 */
public interface ProgressCallback {

    void updateProgress(int progress, boolean isError);
}
