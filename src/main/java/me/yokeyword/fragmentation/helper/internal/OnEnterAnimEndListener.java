package me.yokeyword.fragmentation.helper.internal;

/**
 * 进入动画结束后的Callback, 需整个项目使用Fragmentation来管理Fragment
 * this Callback Need Fragmentation manage all Fragment
 */
public interface OnEnterAnimEndListener {
    /**
     * This is called only when Fragmentation manages every Fragment.
     */
    void onAnimationEnd();
}
