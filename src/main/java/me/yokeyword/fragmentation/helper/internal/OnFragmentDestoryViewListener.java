package me.yokeyword.fragmentation.helper.internal;

/**
 * 销毁时间
 * this is a callback to call fragment destoryView.
 */
public interface OnFragmentDestoryViewListener {
    /**
     * This is called when the fragment's view is destroyed.
     */
    void onDestoryView();
}
