/*
 * Shows a centered custom toast with white 16 sp text on a background drawable, taking either a
 * string or a string resource. Both methods post to the application's main handler, cancel the
 * previous toast held in a shared static field, and build the view from the application context
 * rather than the one passed in. A duration of 0 maps to a short toast, any other value to a long
 * one.
 */
package com.dalrolor.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.ui.MyApplication;

public class ToastHelper {

	/**
	 * Last toast shown by either method; only touched inside runnables on the main handler, so
	 * each cancel and replace happens in posting order.
	 */
	static Toast toast;

	/**
	 * 打印出文字
	 * 
	 * @param mContext
	 * @param text
	 */

	public static void showText(final Context mContext, final String text,final int duration) {

		// Posting lets callers on any thread use this; the work runs later on the main handler's
		// thread.
		MyApplication.getMainHandler().post(new Runnable() {

			@Override
			public void run() {
				// Null or empty text returns before the cancel, so a toast already on screen
				// stays.
				if (TextUtils.isEmpty(text)) {
                    return;
                }
                if (toast != null) {
                    toast.cancel();
                }
				
				Context context = MyApplication.getAppContext();
				toast = new Toast(context);
                toast.setGravity(Gravity.CENTER, 0, 0);
				LinearLayout ll = new LinearLayout(context);
				ll.setBackgroundResource(R.drawable.background_toast);
				TextView textView = new TextView(context);
				textView.setText(text);
				textView.setGravity(Gravity.CENTER);
				textView.setTextSize(16);
				textView.setTextColor(Color.WHITE);
				WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics dm = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(dm);
				int width = dm.widthPixels;
                textView.setGravity(Gravity.CENTER);
                // The container fills the width with a c32 margin on each side, so the text stays
                // centered inside the inset background.
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int m = (int) context.getResources().getDimension(R.dimen.c32);
                p.setMargins(m, 0, m, 0);
                ll.setLayoutParams(p);
                ll.addView(textView);
                toast.setView(ll);
                // Example: 0 gives LENGTH_SHORT; 1 or 3500 both give LENGTH_LONG.
                toast.setDuration(duration == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
				toast.show();
			}
		});

	}
	
	/**
	 * Same construction as showText, but with no empty check, so the previous toast is cancelled
	 * on every call.
	 */
	public static void showTextRes(final Context mContext, final int res, final int duration) {

		MyApplication.getMainHandler().post(new Runnable() {

			@Override
			public void run() {
				if (toast != null) {
                    toast.cancel();
                }
				
				Context context = MyApplication.getAppContext();
				toast = new Toast(context);
                toast.setGravity(Gravity.CENTER, 0, 0);
				LinearLayout ll = new LinearLayout(context);
				ll.setBackgroundResource(R.drawable.background_toast);
				TextView textView = new TextView(context);
				// The id is resolved through the application context's resources.
				textView.setText(res);
				textView.setGravity(Gravity.CENTER);
				textView.setTextSize(16);
				textView.setTextColor(Color.WHITE);
				WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics dm = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(dm);
                textView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int m = (int) context.getResources().getDimension(R.dimen.c32);
                p.setMargins(m, 0, m, 0);
                ll.setLayoutParams(p);
                ll.addView(textView);
                toast.setView(ll);
                toast.setDuration(duration == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
				toast.show();
			}
		});

	}
}
