package com.dalrolor.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrolor.R;

/**
 * Message dialog over a caller-given layout. The layout holds a message text (R.id.tv_content), a
 * confirm button (R.id.okBtn) and optionally a cancel button (R.id.cancelBtn). A tap on either
 * button is passed to the listener and then closes the dialog.
 */
public class CustomDialog extends Dialog implements View.OnClickListener {

    public interface DialogClickListener {
        void onClick(View v);
    }

    private DialogClickListener listener;

    /**
     * @param cancelText null hides the cancel button, for one-button layouts.
     */
    public CustomDialog(Context context, int layoutId, String message, String okText, String cancelText,
                        DialogClickListener listener) {
        super(context, R.style.upload_dialog);
        this.listener = listener;
        View content = View.inflate(context, layoutId, null);
        // 75% of the screen width, as the app's other dialogs.
        int width = Math.round(context.getResources().getDisplayMetrics().widthPixels * 0.75f);
        addContentView(content, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView messageView = (TextView) content.findViewById(R.id.tv_content);
        if (messageView != null) {
            messageView.setText(message);
        }
        bindButton(content.findViewById(R.id.okBtn), okText);
        bindButton(content.findViewById(R.id.cancelBtn), cancelText);
    }

    private void bindButton(View button, String text) {
        if (button == null) {
            return;
        }
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        if (button instanceof TextView) {
            ((TextView) button).setText(text);
        }
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClick(v);
        }
        if (isShowing()) {
            dismiss();
        }
    }
}
