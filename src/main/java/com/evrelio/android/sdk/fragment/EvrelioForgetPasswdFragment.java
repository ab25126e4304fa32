/*
 * Drives a password-reset screen: the user enters a mobile number, asks for an SMS code, then
 * submits that code with a new password. Each button press is validated locally, then passes a
 * READ_PHONE_STATE check before a DataRequestCreator request is sent with this fragment as
 * listener. Replies come back through onResponseSuccess or onResponseError and are dispatched by
 * gact. A successful SMS send sets a flag and starts a 60-second countdown that locks the send
 * button, and the flag makes the back arrow ask for confirmation before leaving.
 */
package com.evrelio.android.sdk.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.tandy.android.fw2.utils.Helper;
import com.tandy.android.fw2.utils.JsonHelper;
import com.tandy.android.fw2.utils.encrypt.MD5;
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.base.BaseFragment;
import com.evrelio.android.sdk.data.DataRequestCreator;
import com.evrelio.android.sdk.data.EvrelioForgotPassword;
import com.evrelio.android.sdk.data.EvrelioPhoneShort;
import com.evrelio.android.sdk.entity.BaseEntity;
import com.evrelio.android.sdk.helper.EvrelioHelper;
import com.evrelio.android.sdk.widget.RoundButton;

import me.yokeyword.fragmentation.SupportFragment;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class EvrelioForgetPasswdFragment extends BaseFragment implements View.OnClickListener {

    private EditText mEdtMobile;
    private EditText mEdtNewPasswd;
    private EditText mEdtSmscode;
    private RoundButton mTxvSendSmscode;

    /**
     * Set once an SMS code request succeeds and never cleared in this class, so from then on the
     * back arrow shows a confirmation dialog instead of leaving directly.
     */
    private boolean mSendSmscodeSuccess = false;

    public EvrelioForgetPasswdFragment() {
    }

    public static EvrelioForgetPasswdFragment newInstance() {
        Bundle args = new Bundle();
        EvrelioForgetPasswdFragment fragment = new EvrelioForgetPasswdFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evrelio_frag_forget_passwd, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the countdown so its ticks no longer touch the send button or resources after the
        // view is torn down; cancel does no harm if the timer never started.
        countDownTimer.cancel();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.evrelio_txv_register_send_smscode) {
            sendSmscode();
        } else if (viewId == R.id.evrelio_txv_go_find) {
            findPasswd();
        }
    }

    @Override
    public boolean onResponseSuccess(int gact, String response, Object... inObjects) {
        // gact 3 is handled as the SMS code reply and 4 as the reset reply; any other value goes
        // only to the base class, whose result is returned in every case.
        if (gact == 3) {
            responseSmscode(response);
        } else if (gact == 4) {
            responseFindPasswd(response);
        }
        return super.onResponseSuccess(gact, response, inObjects);
    }

    @Override
    public boolean onResponseError(int gact, String response, VolleyError e, Object... inObjects) {
        // Both failing requests close the progress dialog opened before sending and show a toast;
        // the reset branch uses a literal text rather than a string resource.
        if (gact == 3) {
            dismissProgressDialog();
            showShortToast(getString(R.string.evrelio_toast_get_smscode_fail));
        } else if (gact == 4) {
            dismissProgressDialog();
            showShortToast("找回密码失败");
        }
        return super.onResponseError(gact, response, e, inObjects);
    }

    @Override
    public String setPagerTitle() {
        return getString(R.string.evrelio_lable_forget_password);
    }

    /**
     * EasyPermissions re-runs this method when the permission request with code
     * RC_READ_PHONE_STATE_1 is granted, so the fields are read and validated again at that moment.
     */
    @AfterPermissionGranted(RC_READ_PHONE_STATE_1)
    private void findPasswd() {
        String mobile = mEdtMobile.getText().toString();
        String smscode = mEdtSmscode.getText().toString();
        String passwd = mEdtNewPasswd.getText().toString();
        // Checks run in this order and stop at the first failure with its own toast: mobile
        // format, password length 6 to 20 inclusive, password rules, then a non-empty code. For
        // example, a 5-character password fails the length check before its content is examined.
        if (Helper.isEmpty(mobile) || !EvrelioHelper.isMobileNO(mobile)) {
            showShortToast(getString(R.string.evrelio_toast_mobile_format_error));
            return;
        }
        if (passwd.length() < 6 || passwd.length() > 20) {
            showShortToast(getString(R.string.evrelio_toast_passwd_length_error));
            return;
        }
        if (!EvrelioHelper.isLegalPasswd(passwd)) {
            showShortToast(getString(R.string.evrelio_toast_passwd_not_legal));
            return;
        }
        if (Helper.isEmpty(smscode)) {
            showShortToast(getString(R.string.evrelio_toast_smscode_cannot_empty));
            return;
        }
        showProgressDialog();
        // Only the MD5 hash of the new password is passed on, not the typed text.
        requestForgetPasswdTask(mobile, MD5.md5(passwd), smscode);
    }

    /**
     * Re-run by EasyPermissions after the request with code RC_READ_PHONE_STATE_0 is granted,
     * which is the code requestSendSmscodeTask asks under.
     */
    @AfterPermissionGranted(RC_READ_PHONE_STATE_0)
    private void sendSmscode() {
        String mobile = mEdtMobile.getText().toString();
        if (Helper.isEmpty(mobile) || !EvrelioHelper.isMobileNO(mobile)) {
            showShortToast(getString(R.string.evrelio_toast_mobile_format_error));
            return;
        }
        showProgressDialog();
        requestSendSmscodeTask(mobile);
    }

    private void initUI() {
        mEdtMobile = findView(R.id.evrelio_edt_find_mobile);
        mEdtNewPasswd = findView(R.id.evrelio_edt_find_newpasswd);
        mEdtSmscode = findView(R.id.evrelio_edt_find_smscode);
        // Kept in a field because the countdown changes this button's enabled state, color,
        // background and text.
        mTxvSendSmscode = findView(R.id.evrelio_txv_register_send_smscode);
        mTxvSendSmscode.setOnClickListener(this);
        findView(R.id.evrelio_txv_go_find).setOnClickListener(this);
    }

    /**
     * Looks the back arrow up by id and wires it only if the layout has one.
     */
    @Override
    public void setPagerBack() {
        ImageView imvPagerBack = findView(R.id.evrelio_imv_pager_back);
        if (Helper.isNotNull(imvPagerBack)) {
            imvPagerBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSendSmscodeSuccess) {
                        showSmscodeDialog();
                    } else {
                        backFragment();
                    }
                }
            });
        }
    }

    private void showSmscodeDialog() {
        new AlertDialog.Builder(mActivity).setTitle(getString(R.string.evrelio_dialog_send_smscode_title)).setMessage(getString(R.string.evrelio_dialog_send_smscode_message))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        backFragment();
                    }
                }).setNegativeButton(getString(android.R.string.cancel), null).show();
    }

    /**
     * Closes the host activity when there is no earlier fragment to return to; otherwise pops this
     * one off the stack.
     */
    private void backFragment() {
        SupportFragment supportFragment = getPreFragment();
        if (Helper.isNull(supportFragment)) {
            finish();
        } else {
            pop();
        }
    }

    /**
     * 找回密码返回
     *
     * @param response
     */
    private void responseFindPasswd(String response) {
        dismissProgressDialog();
        BaseEntity<String> baseEntity = JsonHelper.fromJson(response, new TypeToken<BaseEntity<String>>() {
        }.getType());
        String resultCode = baseEntity.getResultCode();
        // Result code "0" shows the server message and pops back; "ReLogin" shows it and sends the
        // user to login; any other code only shows it, leaving the form for another try.
        if ("0".equals(resultCode)) {
            showShortToast(baseEntity.getResultMessage());
            pop();
        } else if ("ReLogin".equals(resultCode)) {
            showShortToast(baseEntity.getResultMessage());
            goLogin();
        } else {
            showShortToast(baseEntity.getResultMessage());
        }
    }

    /**
     * 发送验证码返回
     *
     * @param response
     */
    private void responseSmscode(String response) {
        dismissProgressDialog();
        BaseEntity<String> baseEntity = JsonHelper.fromJson(response, new TypeToken<BaseEntity<String>>() {
        }.getType());
        String resultCode = baseEntity.getResultCode();
        // On "0" the flag is set and the countdown starts, which disables the send button until it
        // finishes.
        if ("0".equals(resultCode)) {
            showShortToast(baseEntity.getResultMessage());
            mSendSmscodeSuccess = true;
            countDownTimer.start();
        } else if ("ReLogin".equals(resultCode)) {
            showShortToast(baseEntity.getResultMessage());
            goLogin();
        } else {
            showShortToast(baseEntity.getResultMessage());
        }
    }

    /**
     * Runs for 60000 ms, ticking every 1000 ms. Each tick greys out and disables the button and
     * shows the whole seconds left by integer division, e.g. 42700 ms left shows 42; onFinish
     * restores the white text, round background and original label and re-enables it.
     */
    CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            mTxvSendSmscode.setEnabled(false);
            mTxvSendSmscode.setTextColor(getResources().getColor(R.color.evrelio_gray_2));
            mTxvSendSmscode.setBackgroundResource(R.drawable.evrelio_coner_gray_light_bg);
            mTxvSendSmscode.setText(getString(R.string.evrelio_lable_register_smscode_time_left, millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            mTxvSendSmscode.setEnabled(true);
            mTxvSendSmscode.setTextColor(getResources().getColor(android.R.color.white));
            mTxvSendSmscode.setBackground(mTxvSendSmscode.getRoundDrawable());
            mTxvSendSmscode.setText(getString(R.string.evrelio_lable_register_get_smscode));
            cancel();
        }
    };

    /**
     * 请求发送验证码任务
     *
     * @param mobile
     */
    private void requestSendSmscodeTask(String mobile) {
        // Without the permission, the progress dialog is closed before the system prompt appears,
        // and sending waits until the annotated sendSmscode is re-run on grant.
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), Manifest.permission.READ_PHONE_STATE)) {
            requestSendSmscode(mobile);
        } else {
            dismissProgressDialog();
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_phone_state),
                    RC_READ_PHONE_STATE_0, Manifest.permission.READ_PHONE_STATE);
        }
    }

    /**
     * 请求找回密码
     *
     * @param mobile
     * @param passwd
     * @param smscode
     */
    private void requestForgetPasswdTask(String mobile, String passwd, String smscode) {
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), Manifest.permission.READ_PHONE_STATE)) {
            requestForgetPasswd(mobile, passwd, smscode);
        } else {
            // Same pattern as requestSendSmscodeTask, but under code RC_READ_PHONE_STATE_1 so
            // findPasswd is the method re-run on grant.
            dismissProgressDialog();
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_phone_state),
                    RC_READ_PHONE_STATE_1, Manifest.permission.READ_PHONE_STATE);
        }
    }

    private void requestSendSmscode(String mobile) {
        // Sends the request with this fragment as response listener, so its reply arrives in
        // onResponseSuccess or onResponseError.
        new DataRequestCreator().setRequestApi(new EvrelioPhoneShort(mobile)).setResponseListener(this).commit();
    }

    /**
     * 请求找回密码
     *
     * @param mobile
     * @param passwd
     * @param smscode
     */
    private void requestForgetPasswd(String mobile, String passwd, String smscode) {
        new DataRequestCreator().setRequestApi(new EvrelioForgotPassword(mobile, passwd, smscode)).setResponseListener(this).commit();
    }
}
