/*
 * Shows a clear icon in the right compound-drawable slot while the field has text, and empties the
 * field when a touch ends over that icon. onTextChanged keeps the icon in step with the text. The
 * touch handler checks that the icon is present before treating a tap as a clear.
 */
package com.evrelio.android.sdk.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.evrelio.android.sdk.R;

/**
 * 带清除按钮的输入框：有内容时右侧显示清除图标，点击图标清空内容
 */
public class EvrelioClearEditText extends EditText {

    private Drawable mClearDrawable;

    public EvrelioClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // mutate gives this field its own drawable state, so the tint does not change other users
        // of the same resource.
        mClearDrawable = getResources().getDrawable(R.drawable.evrelio_ic_close).mutate();
        mClearDrawable.setTint(getResources().getColor(R.color.evrelio_gray_2));
        // 图标与文字一样高
        int size = (int) getTextSize();
        // Bounds must be set here because setCompoundDrawables, unlike the WithIntrinsicBounds
        // variant, draws with the drawable's existing bounds.
        mClearDrawable.setBounds(0, 0, size, size);
        updateClearIcon();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // 父类构造时也会回调，此时图标还没创建
        if (mClearDrawable != null) {
            updateClearIcon();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The x range runs from the width minus the total right padding to the width minus the
        // plain right padding, which covers the right drawable and its drawable padding. Only
        // ACTION_UP is handled here, so the earlier DOWN still reaches the superclass.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getTotalPaddingRight()
                && event.getX() <= getWidth() - getPaddingRight()) {
            // Clearing the text triggers onTextChanged, which removes the icon.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 有内容时显示清除图标，保留布局中设置的其他方向图标
     */
    private void updateClearIcon() {
        Drawable[] drawables = getCompoundDrawables();
        Drawable right = length() > 0 ? mClearDrawable : null;
        setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
    }
}
