/*
 * Builds and shows the app's dialogs. Each factory inflates a layout, places it in a Dialog at 75%
 * of the screen width with wrap_content height, wires the caller's listeners, calls show() and
 * returns the dialog already on screen. Dismissal is left to the caller. The two session dialogs
 * ignore back presses and outside taps, so their buttons are the only way out; the list and delete
 * dialogs close on either.
 */
package com.dalrolor.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalrolor.R;
import com.dalrolor.common.utils.StringUtils;

public class DialogHelper {
    public static Dialog createOnlineDialog(Context context, View.OnClickListener onClickListener) {
        Dialog dialog = new Dialog(context, R.style.upload_dialog);
        // The width value is scaled by 0.75 and rounded, e.g. 1080 gives Math.round(0.75f * 1080)
        // = 810.
        float scale = StringUtils.getScreenWidth(context);
        int screenWidth = Math.round(0.75f * scale);//屏幕宽度的75%
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Neither back nor an outside touch closes this dialog, so the caller's listener has to
        // dismiss it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v_online = inflater.inflate(R.layout.dialog_useronline, null);//dialog_useronline
        dialog.addContentView(v_online, params);
        View btn_login = v_online
                .findViewById(R.id.userout_btn_sure);
        View btn_cancel = v_online
                .findViewById(R.id.userout_btn_cancel);
        // Both buttons share one listener, so the listener has to tell them apart, for example by
        // view id.
        btn_login.setOnClickListener(onClickListener);
        btn_cancel.setOnClickListener(onClickListener);
        dialog.show();
        return dialog;
    }

    public static Dialog createOtherDeviceLoginDialog(Context context, View.OnClickListener onClickListener) {
        Dialog dialog = new Dialog(context, R.style.upload_dialog);
        float scale = StringUtils.getScreenWidth(context);
        int screenWidth = Math.round(0.75f * scale);//屏幕宽度的75%
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Same frame and non-cancelable behaviour as createOnlineDialog, but with a different
        // layout.
        View v_otherDeviceLoggedIn = inflater.inflate(R.layout.dialog_userloginotherdevice, null);
        dialog.addContentView(v_otherDeviceLoggedIn, params);
        View btn_login = v_otherDeviceLoggedIn
                .findViewById(R.id.userout_btn_sure);
        View btn_cancel = v_otherDeviceLoggedIn
                .findViewById(R.id.userout_btn_cancel);
        btn_login.setOnClickListener(onClickListener);
        btn_cancel.setOnClickListener(onClickListener);
        dialog.show();
        return dialog;
    }

    public static Dialog createListDialog(Context context, AdapterView.OnItemClickListener onItemClickListener, ListAdapter adapter) {
        Dialog dialog = new Dialog(context, R.style.upload_dialog);
        float scale = StringUtils.getScreenWidth(context);
        int screenWidth = Math.round(0.75f * scale);//屏幕宽度的75%
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Back and outside touches close the list dialog without any item being clicked.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_list, null);
        dialog.addContentView(v, params);
        ListView lv_root = (ListView) v.findViewById(R.id.list);
        // Item clicks go to the caller's listener; the dialog stays open unless that listener
        // dismisses it.
        lv_root.setOnItemClickListener(onItemClickListener);
        lv_root.setAdapter(adapter);
        dialog.show();
        return dialog;
    }

    public static Dialog createListDialogWithAddButton(Context context, AdapterView.OnItemClickListener onItemClickListener, ListAdapter adapter, View.OnClickListener onClickListener) {
        Dialog dialog = new Dialog(context, R.style.upload_dialog);
        float scale = StringUtils.getScreenWidth(context);
        int screenWidth = Math.round(0.75f * scale);//屏幕宽度的75%
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_list_2, null);
        dialog.addContentView(v, params);
        ListView lv_root = (ListView) v.findViewById(R.id.list);
        lv_root.setOnItemClickListener(onItemClickListener);
        lv_root.setAdapter(adapter);
        // The add row gets its own click listener, separate from the list's item clicks.
        v.findViewById(R.id.layout_add_person).setOnClickListener(onClickListener);
        dialog.show();
        return dialog;
    }

    public static Dialog createCardListDialog(Context context, AdapterView.OnItemClickListener onItemClickListener, ListAdapter adapter) {
        Dialog dialog = new Dialog(context, R.style.upload_dialog);
        float scale = StringUtils.getScreenWidth(context);
        int screenWidth = Math.round(0.75f * scale);//屏幕宽度的75%
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v_card_dialog = inflater.inflate(R.layout.dialog_card_list, null);
        dialog.addContentView(v_card_dialog, params);
        // The list is looked up inside the card layout, so that layout needs a ListView with id
        // list.
        ListView lv_root = (ListView) v_card_dialog.findViewById(R.id.list);
        lv_root.setOnItemClickListener(onItemClickListener);
        lv_root.setAdapter(adapter);
        dialog.show();
        return dialog;
    }

    public static Dialog createDeleteFriendDialog(Context context, View.OnClickListener onClickListener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout
                .activity_user_deletefriend, null);
        // Uses the R.style.dialog theme instead of the upload_dialog style used by the other
        // factories.
        Dialog dialog = new Dialog(context, R.style.dialog);
        float scale = StringUtils.getScreenWidth(context);
        int screenWidth = Math.round(0.75f * scale);//屏幕宽度的75%
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The content is set on the window after the first show, which replaces the window's
        // content view rather than adding to it.
        dialog.getWindow().setContentView(contentView, params);
        Button btnOK = (Button) contentView.findViewById(R.id.userout_btn_sure);
        Button btnCancel = (Button) contentView.findViewById(R.id.userout_btn_cancel);
        // Tagging OK with true lets the shared listener tell it apart from cancel, whose tag is
        // not set here.
        btnOK.setTag(true);
        btnOK.setOnClickListener(onClickListener);
        btnCancel.setOnClickListener(onClickListener);
        dialog.show();
        return dialog;
    }
}
