/*
 * Builds and shows AlertDialogs with shared settings. Both showAlertDialog overloads go through
 * createBuilder, which picks the context and applies title, message, cancelability and an optional
 * icon. The overloads then add either one OK button or a positive and negative pair with
 * caller-supplied labels and listeners, and show the dialog immediately.
 */
package com.evrelio.android.sdk.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evrelio.android.sdk.Evrelio;

/**
 * 对话框
 */
public class ActivityHelper {

    /**
     * 显示只有一个(确定)按钮的对话框
     *
     * @param icon 图标资源，0 表示不显示
     */
    public static void showAlertDialog(Context ctx, int icon, String title, String message, boolean cancelable,
                                       DialogInterface.OnClickListener listener) {
        // The label comes from android.R.string.ok; with a null listener the button still closes
        // the dialog.
        createBuilder(ctx, icon, title, message, cancelable)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * 显示有确定、取消两个按钮的对话框
     *
     * @param icon 图标资源，0 表示不显示
     */
    public static void showAlertDialog(Context ctx, int icon, String title, String message, boolean cancelable,
                                       int positiveText, DialogInterface.OnClickListener positiveListener,
                                       int negativeText, DialogInterface.OnClickListener negativeListener) {
        // positiveText and negativeText are string resource ids, not literal text.
        createBuilder(ctx, icon, title, message, cancelable)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }

    // 对话框必须依附于Activity：ctx 不是Activity时使用当前Activity
    private static AlertDialog.Builder createBuilder(Context ctx, int icon, String title, String message,
                                                     boolean cancelable) {
        Context activity = ctx instanceof Activity ? ctx : Evrelio.getInstance().getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable);
        // 0 means no icon, so resource id 0 is never passed to setIcon.
        if (icon != 0) {
            builder.setIcon(icon);
        }
        return builder;
    }
}
