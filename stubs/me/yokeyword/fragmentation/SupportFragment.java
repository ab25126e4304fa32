// Small stand-in for the fragment-stack library's SupportFragment (the library is not served); not the original code.
package me.yokeyword.fragmentation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.anim.FragmentAnimator;
import me.yokeyword.fragmentation.helper.internal.OnEnterAnimEndListener;
import me.yokeyword.fragmentation.helper.internal.OnFragmentDestoryViewListener;

/**
 * 栈式页面: 所有页面在 Activity 的 FragmentManager 同一个容器里, 根页面之上每个页面对应一条回退栈记录.
 */
public class SupportFragment extends Fragment implements OnEnterAnimEndListener, OnFragmentDestoryViewListener {

    private FragmentAnimator mFragmentAnimator;
    private Bundle mSavedInstanceState;
    private int mResultCode = Activity.RESULT_CANCELED;
    private Bundle mResultData;

    private final Runnable mEnterAnimEnd = new Runnable() {
        @Override
        public void run() {
            onAnimationEnd();
        }
    };

    /**
     * 启动新页面, 当前页面隐藏并入回退栈
     */
    public void start(SupportFragment toFragment) {
        FragmentManager fm = getFragmentManager();
        String tag = toFragment.getClass().getName();
        commit(fm, transaction(fm, toFragment).add(getId(), toFragment, tag).hide(this).addToBackStack(tag));
    }

    /**
     * 启动新页面并替换当前页面
     */
    public void startWithPop(SupportFragment toFragment) {
        SupportFragment preFragment = getPreFragment();
        if (preFragment == null) {
            // 当前是根页面: 直接换成新的根页面
            FragmentManager fm = getFragmentManager();
            commit(fm, transaction(fm, toFragment).remove(this).add(getId(), toFragment, toFragment.getClass().getName()));
        } else {
            pop();
            preFragment.start(toFragment);
        }
    }

    /**
     * 启动新页面, 它出栈时本页面收到 onFragmentResult(requestCode, ...)
     */
    public void startForResult(SupportFragment toFragment, int requestCode) {
        toFragment.setTargetFragment(this, requestCode);
        start(toFragment);
    }

    /**
     * 设置出栈时返回给启动者的结果
     */
    public void setFragmentResult(int resultCode, Bundle bundle) {
        mResultCode = resultCode;
        mResultData = bundle;
    }

    /**
     * startForResult 启动的页面出栈后回调
     */
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }

    /**
     * 弹出栈顶页面
     */
    public void pop() {
        popCount(1);
    }

    /**
     * 弹出到栈中最上面的 targetFragmentClass 页面, includeTargetFragment 为 true 时它也出栈
     */
    public void popTo(Class<?> targetFragmentClass, boolean includeTargetFragment) {
        List<SupportFragment> stack = getStack(getFragmentManager());
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).getClass() == targetFragmentClass) {
                popCount(stack.size() - 1 - i + (includeTargetFragment ? 1 : 0));
                return;
            }
        }
    }

    /**
     * 栈中位于本页面下面的页面, 没有时为 null
     */
    public SupportFragment getPreFragment() {
        List<SupportFragment> stack = getStack(getFragmentManager());
        int index = stack.indexOf(this);
        return index > 0 ? stack.get(index - 1) : null;
    }

    /**
     * 返回键, 返回 true 表示已处理
     */
    public boolean onBackPressedSupport() {
        return false;
    }

    /**
     * 页面切换动画, 每个页面只创建一次
     */
    protected FragmentAnimator onCreateFragmentAnimator() {
        return new FragmentAnimator();
    }

    /**
     * 页面进入后回调(视图创建之后)
     */
    protected void onEnterAnimationEnd(Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        // The stub runs onEnterAnimationEnd on the view's next message pass after onViewCreated,
        // while the Fragmentation library calls it once the enter animation has finished. With an
        // animation set, the callback here can therefore run while the page is still animating in.
        view.post(mEnterAnimEnd);
    }

    @Override
    public void onAnimationEnd() {
        onEnterAnimationEnd(mSavedInstanceState);
    }

    @Override
    public void onDestroyView() {
        onDestoryView();
        super.onDestroyView();
    }

    @Override
    public void onDestoryView() {
        // 视图已销毁, 不再回调进入结束
        if (getView() != null) {
            getView().removeCallbacks(mEnterAnimEnd);
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // 框架只认 animator 资源; anim(View动画)资源在视图上播放, 返回同样时长的空动画让框架等它结束
        if (nextAnim != 0 && getView() != null && "anim".equals(getResources().getResourceTypeName(nextAnim))) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            getView().startAnimation(animation);
            return ValueAnimator.ofFloat(0f, 1f).setDuration(animation.getDuration());
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    /**
     * 依次弹出栈顶的 count 个页面(根页面不弹出), 弹出 startForResult 启动的页面后把结果交给启动者
     */
    private void popCount(int count) {
        FragmentManager fm = getFragmentManager();
        for (int i = 0; i < count; i++) {
            List<SupportFragment> stack = getStack(fm);
            if (stack.size() <= 1) {
                return;
            }
            SupportFragment top = stack.get(stack.size() - 1);
            Fragment target = top.getTargetFragment();
            int requestCode = top.getTargetRequestCode();
            fm.popBackStackImmediate();
            if (target instanceof SupportFragment && target.isAdded()) {
                ((SupportFragment) target).onFragmentResult(requestCode, top.mResultCode, top.mResultData);
            }
        }
    }

    private FragmentAnimator getFragmentAnimator() {
        if (mFragmentAnimator == null) {
            mFragmentAnimator = onCreateFragmentAnimator();
        }
        return mFragmentAnimator;
    }

    /**
     * 当前栈: FragmentManager 里已添加的 SupportFragment, 按添加顺序(最后一个为栈顶)
     */
    static List<SupportFragment> getStack(FragmentManager fm) {
        List<SupportFragment> stack = new ArrayList<>();
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof SupportFragment) {
                stack.add((SupportFragment) fragment);
            }
        }
        return stack;
    }

    /**
     * 开始一个事务, 使用 toFragment 的切换动画
     */
    static FragmentTransaction transaction(FragmentManager fm, SupportFragment toFragment) {
        FragmentAnimator animator = toFragment.getFragmentAnimator();
        return fm.beginTransaction().setCustomAnimations(animator.getEnter(), animator.getExit(),
                animator.getEnter(), animator.getExit());
    }

    /**
     * 提交并立即执行, 使栈状态马上一致
     */
    static void commit(FragmentManager fm, FragmentTransaction transaction) {
        transaction.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }
}
