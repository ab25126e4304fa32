/*
 * Keeps at most one floating menu button on the current game screen. startFloatView removes any
 * earlier button, builds a 48dp round blue TextView, and adds it directly to the decor view of
 * Evrelio's current activity; tapping it opens the SDK main screen. The show and hide methods only
 * toggle the visibility of the existing view. destroy detaches the button and drops the reference,
 * so show and hide do nothing until startFloatView runs again.
 */
package com.evrelio.android.sdk.floatmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evrelio.android.sdk.Evrelio;
import com.evrelio.android.sdk.helper.SwitchHelper;

/**
 * 浮标管理：在游戏界面上显示浮标，点击打开SDK主界面
 */
public class FloatMenuManager {

    /**
     * Created lazily without locking, so getInstance should be called from a single thread, such
     * as the UI thread that all the view work here needs anyway.
     */
    private static FloatMenuManager sInstance;

    /**
     * The button currently shown, or null when none has been started or it has been destroyed.
     */
    private TextView mFloatView;

    public static FloatMenuManager getInstance() {
        if (null == sInstance) {
            sInstance = new FloatMenuManager();
        }
        return sInstance;
    }

    /**
     * 开启浮标第一次显示(加在游戏Activity的界面之上)
     */
    public void startFloatView(final Context context) {
        Activity activity = Evrelio.getInstance().getActivity();
        // With no current activity there is no window to attach to, so the call returns early and
        // leaves any existing button as it is.
        if (null == activity) {
            return;
        }
        // Removing the previous button first stops repeated calls from stacking buttons on screen.
        destroy();
        // 48dp in pixels, e.g. 144 at density 3.0; the cast drops any fraction.
        int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.parseColor("#2D8CF0"));

        mFloatView = new TextView(activity);
        mFloatView.setText("菜单");
        mFloatView.setTextColor(Color.WHITE);
        mFloatView.setGravity(Gravity.CENTER);
        mFloatView.setBackground(background);
        mFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the context passed to startFloatView, not the activity the button sits on.
                SwitchHelper.switchToMain(context);
            }
        });
        // The decor view is a FrameLayout, so these params place the button at the start edge,
        // vertically centred, above the game's content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(mFloatView, params);
    }

    /**
     * 显示浮标
     */
    public void showFloatingView() {
        if (null != mFloatView) {
            mFloatView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏浮标
     */
    public void hideFloatingView() {
        if (null != mFloatView) {
            // GONE rather than INVISIBLE, so the hidden button takes no space and receives no
            // taps.
            mFloatView.setVisibility(View.GONE);
        }
    }

    /**
     * 移除浮标
     */
    public void destroy() {
        // The view is detached only while it still has a parent; the reference is cleared either
        // way, so later show and hide calls do nothing.
        if (null != mFloatView && null != mFloatView.getParent()) {
            ((ViewGroup) mFloatView.getParent()).removeView(mFloatView);
        }
        mFloatView = null;
    }
}
