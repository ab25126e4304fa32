/*
 * Gives a TextView a rounded background when it is constructed, and keeps a reference to it in
 * mRoundDrawable so it can be restored later.
 */
package com.evrelio.android.sdk.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.evrelio.android.sdk.R;

/**
 * 圆角背景的按钮。布局中的背景色会变成圆角背景；临时换过背景后可用 getRoundDrawable() 恢复
 */
public class RoundButton extends TextView {

    private GradientDrawable mRoundDrawable;

    public RoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        Drawable background = getBackground();
        // A shape background is kept as it is, corners unchanged.
        if (background instanceof GradientDrawable) {
            // 布局里已经是 shape 背景，直接使用
            mRoundDrawable = (GradientDrawable) background;
        } else {
            // A plain color from the layout is kept; any other background, or none, falls back to
            // the default blue color resource.
            int color = background instanceof ColorDrawable
                    ? ((ColorDrawable) background).getColor()
                    : getResources().getColor(R.color.evrelio_blue);
            mRoundDrawable = new GradientDrawable();
            mRoundDrawable.setColor(color);
            // The 4dp corner radius is converted to pixels for the current density.
            mRoundDrawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                    getResources().getDisplayMetrics()));
            setBackground(mRoundDrawable);
        }
    }

    /**
     * 返回圆角背景
     */
    public GradientDrawable getRoundDrawable() {
        return mRoundDrawable;
    }
}
