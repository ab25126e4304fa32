/*
 * Shows the logged-in user's nickname for one second after a successful auto login, then reports
 * success through Evrelio and closes the host activity. The timer starts from onViewCreated, and
 * back presses are swallowed so the page cannot be left early.
 */
package com.evrelio.android.sdk.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tandy.android.fw2.utils.Helper;
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.Evrelio;
import com.evrelio.android.sdk.base.BaseFragment;
import com.evrelio.android.sdk.entity.UserInfoEntity;
import com.evrelio.android.sdk.helper.UserInfoHelper;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * 自动登录成功页
 */
public class EvrelioLoginAutoSuccessFragment extends BaseFragment {

    private TextView mTxvNickname;

    public EvrelioLoginAutoSuccessFragment() {
    }

    /**
     * 实例化
     *
     * @return One instance object
     */
    public static EvrelioLoginAutoSuccessFragment newInstance() {
        Bundle args = new Bundle();
        EvrelioLoginAutoSuccessFragment fragment = new EvrelioLoginAutoSuccessFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evrelio_frag_login_auto_success, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
        closeFragment();
    }

    @Override
    protected void onEnterAnimationEnd(Bundle savedInstanceState) {
        super.onEnterAnimationEnd(savedInstanceState);
    }

    @Override
    protected FragmentAnimator onCreateFragmentAnimator() {
        // Fades in and out instead of using the base animation, the same as the auto-login page.
        FragmentAnimator fragmentAnimator = super.onCreateFragmentAnimator();
        fragmentAnimator.setEnter(android.R.anim.fade_in);
        fragmentAnimator.setExit(android.R.anim.fade_out);
        return fragmentAnimator;
    }

    /**
     * Returning true consumes the back key, so the only exit is the timed close.
     */
    @Override
    public boolean onBackPressedSupport() {
        return true;
    }

    /**
     * 初始化view
     */
    private void initUI() {
        mTxvNickname = findView(R.id.evrelio_txv_login_success_nickname);
        // Without saved user info the nickname keeps the layout's default text.
        UserInfoEntity userInfoEntity = UserInfoHelper.getInstance().getUserInfo();
        if (Helper.isNotNull(userInfoEntity)) {
            String nickname = userInfoEntity.getNickName();
            mTxvNickname.setText(nickname);
        }
    }

    /**
     * 1s后关闭fragment
     */
    private void closeFragment() {
        // A Handler created with no arguments binds to the current thread's looper, here the main
        // thread running onViewCreated, so the runnable runs there after 1000 ms. sendLoginSuccess
        // is called before finish, so success is reported before the activity closes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Evrelio.getInstance().sendLoginSuccess();
                finish();
            }
        }, 1000);
    }
}
