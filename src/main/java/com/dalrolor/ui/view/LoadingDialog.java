package com.dalrolor.ui.view;

import android.app.Dialog;
import android.content.Context;

import com.dalrolor.R;

/**
 * Small modal spinner shown while a request runs. Back closes it; a touch outside does not.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.upload_dialog);
        setContentView(R.layout.ui_loading_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }
}
