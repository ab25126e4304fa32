// Small stand-in for the fragment-stack library's SupportActivity (the library is not served); not the original code.
package me.yokeyword.fragmentation;

import android.app.Activity;

import java.util.List;

/**
 * 承载 SupportFragment 栈的 Activity: 所有页面放在同一个容器里, 返回键交给栈顶页面处理.
 */
public class SupportActivity extends Activity {

    /**
     * 加载根页面(不入回退栈)
     */
    public void loadRootFragment(int containerId, SupportFragment toFragment) {
        SupportFragment.commit(getFragmentManager(), SupportFragment.transaction(getFragmentManager(), toFragment)
                .add(containerId, toFragment, toFragment.getClass().getName()));
    }

    /**
     * 栈顶页面, 没有时为 null
     */
    public SupportFragment getTopFragment() {
        List<SupportFragment> stack = SupportFragment.getStack(getFragmentManager());
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * 栈顶页面未处理返回键时: 多于一个页面则出栈, 否则关闭 Activity
     */
    public void onBackPressedSupport() {
        SupportFragment top = getTopFragment();
        if (top != null && top.onBackPressedSupport()) {
            return;
        }
        if (SupportFragment.getStack(getFragmentManager()).size() > 1) {
            top.pop();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        onBackPressedSupport();
    }
}
