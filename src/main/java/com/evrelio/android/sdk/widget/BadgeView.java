/*
 * A small red oval badge that attaches to a target view by wrapping the target in a new
 * FrameLayout. The wrapper goes into the target's old slot in its parent, with the badge at the
 * wrapper's top-end corner. bind and unbind share mTarget and mContainer: bind first undoes any
 * earlier binding, and unbind puts the target back where the wrapper stood.
 */
package com.evrelio.android.sdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标：绑定到某个View后显示在它的右上角，显示红底白字的数量
 */
public class BadgeView extends TextView {

    private View mTarget;
    private FrameLayout mContainer;

    public BadgeView(Context context) {
        super(context);

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.RED);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        // 16dp converted to pixels for the current density serves as the minimum width and height,
        // so a one-digit count stays round.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        setMinWidth(size);
        setMinHeight(size);
    }

    /**
     * 设置数量，大于99显示99+，不大于0时隐藏
     */
    public BadgeView setBadgeCount(int count) {
        // Example: 120 shows "99+" and 5 shows "5"; 0 or a negative count still sets the text but
        // hides the badge.
        setText(count > 99 ? "99+" : String.valueOf(count));
        setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * 绑定到目标View：用一个FrameLayout替换目标在父布局中的位置，目标和角标都放进去
     */
    public BadgeView bind(View target) {
        if (target == mTarget) {
            return this;
        }
        unbind();
        ViewGroup parent = (ViewGroup) target.getParent();
        // A target with no parent is left alone, and since any earlier binding is already undone,
        // the badge ends unbound.
        if (parent == null) {
            return this;
        }

        // The index and layout params are read before removal so the wrapper can take the same
        // position with the same params, for example keeping a LinearLayout weight.
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        // A view can have only one parent, so the target must leave its parent before going into
        // the wrapper.
        parent.removeView(target);

        mContainer = new FrameLayout(getContext());
        // 按权重分配宽高(0)时让目标铺满容器
        int width = params.width == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : params.width;
        int height = params.height == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : params.height;
        mContainer.addView(target, new FrameLayout.LayoutParams(width, height));
        mContainer.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        parent.addView(mContainer, index, params);
        mTarget = target;
        return this;
    }

    /**
     * 解除绑定：去掉角标，目标放回原来的位置
     */
    public void unbind() {
        if (mTarget == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) mContainer.getParent();
        // Detaches both the target and the badge from the wrapper, so the target can be added back
        // to the parent.
        mContainer.removeAllViews();
        if (parent != null) {
            int index = parent.indexOfChild(mContainer);
            ViewGroup.LayoutParams params = mContainer.getLayoutParams();
            parent.removeView(mContainer);
            // The wrapper holds the target's original params, so the target gets them back at the
            // same index.
            parent.addView(mTarget, index, params);
        }
        mTarget = null;
        mContainer = null;
    }
}
