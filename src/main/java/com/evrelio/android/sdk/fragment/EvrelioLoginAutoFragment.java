/*
 * Shows a waiting screen that logs a stored user back in without input. When the view is created
 * it fills in the saved avatar and nickname and starts a dot animation on a Handler. Once
 * READ_PHONE_STATE is held, it sends the stored user id and auto code as a request with this
 * fragment as listener. A "0" reply saves the login data and, half a second later, replaces this
 * page with the success page; other replies go to the login screen, and a network error is
 * reported through Evrelio.
 */
package com.evrelio.android.sdk.fragment;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.tandy.android.fw2.utils.Helper;
import com.tandy.android.fw2.utils.JsonHelper;
import com.tandy.android.fw2.utils.PreferencesHelper;
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.Evrelio;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.base.BaseFragment;
import com.evrelio.android.sdk.data.DataRequestCreator;
import com.evrelio.android.sdk.data.EvrelioLoginAuto;
import com.evrelio.android.sdk.entity.BaseEntity;
import com.evrelio.android.sdk.entity.UserInfoEntity;
import com.evrelio.android.sdk.entity.UserRegisterEntity;
import com.evrelio.android.sdk.helper.PicassoHelper;
import com.evrelio.android.sdk.helper.UserInfoHelper;
import com.evrelio.android.sdk.widget.CircleImageView;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 自动登录页面
 */
public class EvrelioLoginAutoFragment extends BaseFragment implements View.OnClickListener {

    private TextView mTxvNickname;
    private TextView mTxvLogining;
    private CircleImageView mImvHeader;

    private int mCount = 0;
    /**
     * Each message picks one, two or three dots from mCount modulo 3 (0 gives one dot, 4 gives
     * two) and reschedules itself 500 ms later, so the animation runs until the callbacks are
     * removed in onDestroy. The same Handler also carries the delayed switch to the success page.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String text = "";
            switch (mCount % 3) {
                case 0:
                    text = "正在登录.";
                    break;
                case 1:
                    text = "正在登录..";
                    break;
                case 2:
                    text = "正在登录...";
                    break;
            }
            mTxvLogining.setText(text);
            mCount++;
            mHandler.sendEmptyMessageDelayed(0, 500);
        }
    };

    public EvrelioLoginAutoFragment() {
    }

    /**
     * 实例化
     *
     * @return One instance object
     */
    public static EvrelioLoginAutoFragment newInstance() {
        Bundle args = new Bundle();
        EvrelioLoginAutoFragment fragment = new EvrelioLoginAutoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evrelio_frag_login_auto, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
        requestLoginAutoTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears both the pending dot message and any pending success-page runnable, since both
        // were posted on this Handler.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onResponseSuccess(int gact, String response, Object... inObjects) {
        // Every success reply is parsed as the auto-login result, whatever its gact.
        responseLoginAuto(response);
        return super.onResponseSuccess(gact, response, inObjects);
    }

    @Override
    public boolean onResponseError(int gact, String response, VolleyError e, Object... inObjects) {
        // Reports the failure with an action name built from the package name plus the
        // _EVRELIO_ACTION_LOGIN suffix; the page itself is left as it is.
        Evrelio.getInstance().sendErrorMessage(EvrelioApplication.getInstance(),
                Evrelio.getInstance().getPackageName().concat("_EVRELIO_ACTION_LOGIN"));
        return super.onResponseError(gact, response, e, inObjects);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.evrelio_imv_login_auto_change) {
            goLogin();
        }
    }

    @Override
    protected FragmentAnimator onCreateFragmentAnimator() {
        FragmentAnimator fragmentAnimator = super.onCreateFragmentAnimator();
        fragmentAnimator.setEnter(android.R.anim.fade_in);
        fragmentAnimator.setExit(android.R.anim.fade_out);
        return fragmentAnimator;
    }

    @Override
    protected void onEnterAnimationEnd(Bundle savedInstanceState) {
        super.onEnterAnimationEnd(savedInstanceState);
    }

    /**
     * Returning true consumes the back press, so the back key cannot leave this page while the
     * login runs; the change button is the way out.
     */
    @Override
    public boolean onBackPressedSupport() {
        return true;
    }

    /**
     * 初始化view
     */
    private void initUI() {
        mTxvNickname = findView(R.id.evrelio_txv_login_auto_nickname);
        mTxvLogining = findView(R.id.evrelio_txv_login_auto_logining);
        mImvHeader = findView(R.id.evrelio_imv_login_auto_header);
        findView(R.id.evrelio_imv_login_auto_change).setOnClickListener(this);

        // The header image loads only for a non-empty URL; with no saved user info the avatar and
        // nickname keep their layout defaults.
        UserInfoEntity userInfoEntity = UserInfoHelper.getInstance().getUserInfo();
        if (Helper.isNotNull(userInfoEntity)) {
            String faceUrl = userInfoEntity.getFaceUrl();
            if (Helper.isNotEmpty(faceUrl)) {
                PicassoHelper.load(EvrelioApplication.getInstance(), faceUrl).into(mImvHeader);
            }
            String nickname = userInfoEntity.getNickName();
            mTxvNickname.setText(nickname);
        }
        // Starts the dot animation; the handler keeps rescheduling itself from here.
        mHandler.sendEmptyMessage(0);
    }

    /**
     * 登录返回
     *
     * @param response
     */
    private void responseLoginAuto(String response) {
        BaseEntity<UserRegisterEntity> baseEntity = JsonHelper.fromJson(response, new TypeToken<BaseEntity<UserRegisterEntity>>() {
        }.getType());
        String resultCode = baseEntity.getResultCode();
        if ("0".equals(resultCode)) {
            UserRegisterEntity userRegisterEntity = baseEntity.getData();
            Evrelio.getInstance().saveLoginInfo(userRegisterEntity);
            // The switch is delayed 500 ms and skipped if the fragment no longer has an activity;
            // startWithPop removes this page so back cannot return to it.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Helper.isNotNull(mActivity)) {
                        startWithPop(EvrelioLoginAutoSuccessFragment.newInstance());
                    }
                }
            }, 500);
        } else if ("ReLogin".equals(resultCode)) {
            showShortToast(baseEntity.getResultMessage());
            goLogin();
        } else {
            // Codes other than "0" and "ReLogin" go to the login screen without a toast.
            goLogin();
        }
    }

    /**
     * 请求自动登录任务
     */
    @AfterPermissionGranted(RC_READ_PHONE_STATE_0)
    private void requestLoginAutoTask() {
        // EasyPermissions re-runs this method after the request with code RC_READ_PHONE_STATE_0 is
        // granted; until then no request is sent and the dots keep animating.
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), Manifest.permission.READ_PHONE_STATE)) {
            requestLoginAuto();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_phone_state),
                    RC_READ_PHONE_STATE_0, Manifest.permission.READ_PHONE_STATE);
        }
    }

    /**
     * 请求自动登录
     */
    private void requestLoginAuto() {
        // The id is stored as a long and sent as its decimal string, together with the saved auto
        // code.
        long userId = PreferencesHelper.getInstance().getLong("USER_ID");
        String autoCode = PreferencesHelper.getInstance().getString("AUTO_CODE");
        new DataRequestCreator().setRequestApi(new EvrelioLoginAuto(String.valueOf(userId), autoCode)).setResponseListener(this).commit();
    }
}
