// Small stand-in for the fragment-stack library's FragmentAnimator (the library is not served); not the original code.
package me.yokeyword.fragmentation.anim;

/**
 * 页面切换动画: enter 为进入(及返回时下层页面重新出现)的动画, exit 为离开(及被弹出)的动画, 0 表示无动画.
 * 资源可以是 anim (View动画) 或 animator.
 */
public class FragmentAnimator {

    /**
     * Only enter and exit are kept here, unlike the library's FragmentAnimator, which also holds
     * pop-enter and pop-exit animations.
     */
    private int mEnter;
    private int mExit;

    public int getEnter() {
        return mEnter;
    }

    public void setEnter(int enter) {
        mEnter = enter;
    }

    public int getExit() {
        return mExit;
    }

    public void setExit(int exit) {
        mExit = exit;
    }
}
