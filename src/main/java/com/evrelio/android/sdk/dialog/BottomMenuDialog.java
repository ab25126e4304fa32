/*
 * A menu dialog pinned to the bottom of the screen and assembled by its Builder. addMenu records
 * text and listener pairs, and create turns each pair into a centred TextView row followed by a
 * 1px divider, then appends a cancel row that only dismisses. create also removes the title, makes
 * the window full width with a transparent background and zero padding, and sets bottom gravity.
 * The constructor is private, so Builder.create is the only way to get an instance.
 */
package com.evrelio.android.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 屏幕底部弹出的菜单对话框，菜单项下方有一个取消项
 */
public class BottomMenuDialog extends Dialog {

    private BottomMenuDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        /**
         * mTexts and mListeners are parallel lists: index i of each describes the same row, and
         * create relies on that pairing.
         */
        private final List<String> mTexts = new ArrayList<>();
        private final List<View.OnClickListener> mListeners = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * 添加一个菜单项，点击时回调 listener（是否关闭对话框由 listener 决定）
         */
        public Builder addMenu(String text, View.OnClickListener listener) {
            // Both lists grow together; a null listener still adds a row, which then does nothing
            // on tap.
            mTexts.add(text);
            mListeners.add(listener);
            return this;
        }

        public BottomMenuDialog create() {
            // Declared final so the cancel row's anonymous listener can capture it.
            final BottomMenuDialog dialog = new BottomMenuDialog(mContext);

            LinearLayout root = new LinearLayout(mContext);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);

            for (int i = 0; i < mTexts.size(); i++) {
                root.addView(createItem(mTexts.get(i), mListeners.get(i)));
                // A divider follows every menu row, including the last, which separates the menu
                // from cancel; with no menus only the cancel row appears.
                root.addView(createLine());
            }

            // 取消
            root.addView(createItem(mContext.getString(android.R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            }));

            // requestWindowFeature must come before setContentView, otherwise Android throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(root);
            dialog.setCanceledOnTouchOutside(true);

            // 宽度铺满，贴在屏幕底部
            Window window = dialog.getWindow();
            // The transparent background and zero decor padding let the white root reach the
            // screen edges.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            return dialog;
        }

        private TextView createItem(String text, View.OnClickListener listener) {
            TextView item = new TextView(mContext);
            // 14dp of padding on every side, converted with the display density, e.g. 28px at
            // density 2.0.
            int padding = dp(14);
            item.setPadding(padding, padding, padding, padding);
            item.setGravity(Gravity.CENTER);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            item.setTextColor(Color.DKGRAY);
            item.setText(text);
            item.setOnClickListener(listener);
            return item;
        }

        private View createLine() {
            View line = new View(mContext);
            line.setBackgroundColor(Color.LTGRAY);
            line.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
            return line;
        }

        /**
         * The cast to int truncates, e.g. 14dp at density 1.5 is 21.0, giving 21, and 5dp at 1.5
         * is 7.5, giving 7.
         */
        private int dp(float value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    mContext.getResources().getDisplayMetrics());
        }
    }
}
