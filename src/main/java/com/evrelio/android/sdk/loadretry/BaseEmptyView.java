/*
 * Wraps layout-defined content in a frame and shows exactly one of four states: the content
 * children, an empty view, an error view or a loading view. The constructor creates the three
 * state views and adds them as children. Every show call goes through showState, which records the
 * state in mState and sets each child's visibility by comparing the child with the three
 * state-view fields. A view swapped in through a setter takes the place of the old one and starts
 * visible only if its state is current. The getters return a view only while its state is shown,
 * so callers can test the current state through them.
 */
package com.evrelio.android.sdk.loadretry;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrelio.android.sdk.R;

/**
 * 包裹内容视图的容器：在内容、空页面、错误页面、加载页面之间切换，每次只显示其中一个。
 * 内容视图来自布局中的子View，空页面、错误页面、加载页面由本类在代码中创建。
 */
public class BaseEmptyView extends FrameLayout implements EmptyView {

    private static final int STATE_CONTENT = 0;
    private static final int STATE_EMPTY = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_LOADING = 3;

    private View mEmptyView;
    private View mErrorView;
    private View mLoadingView;
    /**
     * Starts as content, so the three state views built in the constructor are added hidden.
     */
    private int mState = STATE_CONTENT;

    public BaseEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 空页面、错误页面的文字可点击重试（见 BaseFragment.initEmptyViewUI）
        TextView txvEmpty = createTextView(context, R.id.emptyView_empty_error, context.getString(R.string.evrelio_toast_network_cannot_connect));
        // These children are added during construction, ahead of any content children inflated
        // from the layout.
        setEmptyView(txvEmpty);

        TextView txvError = createTextView(context, R.id.emptyView_errorText, "加载失败，点击重试");
        setErrorView(txvError);

        setLoadingView(new ProgressBar(context));
    }

    private TextView createTextView(Context context, int id, String text) {
        TextView textView = new TextView(context);
        textView.setId(id);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    @Override
    public void setEmptyView(View emptyView) {
        mEmptyView = replaceStateView(mEmptyView, emptyView, STATE_EMPTY);
    }

    /**
     * Returns null unless the empty state is current; the error, loading and content getters
     * follow the same rule.
     */
    @Override
    public View getEmptyView() {
        return mState == STATE_EMPTY ? mEmptyView : null;
    }

    @Override
    public void setErrorView(View errorView) {
        mErrorView = replaceStateView(mErrorView, errorView, STATE_ERROR);
    }

    @Override
    public View getErrorView() {
        return mState == STATE_ERROR ? mErrorView : null;
    }

    @Override
    public void setLoadingView(View loadingView) {
        mLoadingView = replaceStateView(mLoadingView, loadingView, STATE_LOADING);
    }

    @Override
    public View getLoadingView() {
        return mState == STATE_LOADING ? mLoadingView : null;
    }

    @Override
    public View getContentView() {
        if (mState != STATE_CONTENT) {
            return null;
        }
        // Any child that is not one of the three state views counts as content; when there are
        // several, the first in child order is returned.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!isStateView(child)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public void showEmpty() {
        showState(STATE_EMPTY);
    }

    @Override
    public void showError() {
        showState(STATE_ERROR);
    }

    @Override
    public void showLoading() {
        showState(STATE_LOADING);
    }

    @Override
    public void showContent() {
        showState(STATE_CONTENT);
    }

    /**
     * 用新视图替换旧的状态视图，新视图居中显示，可见性跟随当前状态
     */
    private View replaceStateView(View oldView, View newView, int state) {
        // Removing the old view first keeps a single view per state among the children.
        if (oldView != null) {
            removeView(oldView);
        }
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(newView, params);
        // Visibility follows mState, so replacing the view of the state being shown keeps it on
        // screen; for example, a new loading view set during loading stays visible.
        newView.setVisibility(mState == state ? View.VISIBLE : View.GONE);
        return newView;
    }

    private boolean isStateView(View view) {
        return view == mEmptyView || view == mErrorView || view == mLoadingView;
    }

    /**
     * 只显示当前状态对应的视图；内容状态时显示布局中的全部内容子View
     */
    private void showState(int state) {
        // Stored before the loop so the getters and later replaceStateView calls agree with the
        // visibility set here.
        mState = state;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean visible;
            if (child == mEmptyView) {
                visible = state == STATE_EMPTY;
            } else if (child == mErrorView) {
                visible = state == STATE_ERROR;
            } else if (child == mLoadingView) {
                visible = state == STATE_LOADING;
            } else {
                // Every non-state child is content, so all of them are shown together in the
                // content state and hidden in the other three.
                visible = state == STATE_CONTENT;
            }
            child.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
