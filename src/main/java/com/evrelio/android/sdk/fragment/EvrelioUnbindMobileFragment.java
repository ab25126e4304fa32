/*
 * Lets a logged-in user unbind the mobile number by verifying it with an SMS code. When the view
 * is created it shows the locally stored phone, then fetches the number from the server (gact 8).
 * The send button requests a code (gact 3); on success it sets mSendSmscodeSuccess and starts a
 * 60-second countdown that disables the button. The confirm button sends the typed code (gact 9),
 * and on success it opens EvrelioBindMobileFragment. Each request first checks READ_PHONE_STATE
 * and passes its own request code, so EasyPermissions can re-run the matching method once the
 * permission is granted.
 */
package com.evrelio.android.sdk.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.tandy.android.fw2.utils.Helper;
import com.tandy.android.fw2.utils.JsonHelper;
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.base.BaseFragment;
import com.evrelio.android.sdk.data.DataRequestCreator;
import com.evrelio.android.sdk.data.EvrelioCheckChangePhone;
import com.evrelio.android.sdk.data.EvrelioGetUserPhone;
import com.evrelio.android.sdk.data.EvrelioPhoneShort;
import com.evrelio.android.sdk.entity.BaseEntity;
import com.evrelio.android.sdk.helper.EvrelioHelper;
import com.evrelio.android.sdk.helper.UserInfoHelper;
import com.evrelio.android.sdk.widget.RoundButton;

import me.yokeyword.fragmentation.SupportFragment;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class EvrelioUnbindMobileFragment extends BaseFragment
        implements View.OnClickListener {

    /**
     * Send-code button whose state, colour and text the countdown timer changes.
     */
    private RoundButton mTxvSendSmscode;
    private EditText mEdtSmscode;

    /**
     * Holds the number that sendSmscode reads back, so the number shown here is the one the code
     * is sent to.
     */
    private TextView mTxvUnbindMobile;

    public static EvrelioUnbindMobileFragment newInstance() {
        Bundle args = new Bundle();
        EvrelioUnbindMobileFragment fragment = new EvrelioUnbindMobileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evrelio_frag_unbind_mobile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
        // The progress dialog is opened before the phone request. It is closed in
        // responseGetUserPhone, in onResponseError for gact 8, or when the permission is asked for.
        showProgressDialog();
        // The progress dialog shown above stays open until the request answers or the permission
        // prompt appears.
        requestGetUserPhoneTask();
    }

    @Override
    protected void onEnterAnimationEnd(Bundle savedInstanceState) {
        super.onEnterAnimationEnd(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops later ticks from touching the button after its view is destroyed.
        countDownTimer.cancel();
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
        //EvrelioBindMobileFragment接收的解绑结果
        if (requestCode == 0){
            // Only result code 1 is passed on to this screen's caller, after which this screen is
            // popped too; other results keep the user here.
            if (resultCode == 1){
                setFragmentResult(1, null);
                pop();
            }
        }
    }

    @Override
    public boolean onResponseSuccess(int gact, String response, Object... obj) {
        Log.i(TAG, "onResponseSuccess: " + response);
        // The gact value picks the handler: 8 for the user's phone, 3 for the SMS code, 9 for the
        // change check.
        if (gact == 8) {
            responseGetUserPhone(response);
        } else if (gact == 3) {
            responseSmscode(response);
        } else if (gact == 9) {
            responseCheckChangePhone(response);
        }
        // The base class still gets every response, whatever the gact.
        return super.onResponseSuccess(gact, response, obj);
    }

    @Override
    public boolean onResponseError(int gact, String response, VolleyError volleyError, Object... obj) {
        if (gact == 8) {
            // A failed phone lookup only closes the dialog, so the locally stored number stays
            // shown.
            dismissProgressDialog();
        } else if (gact == 3) {
            dismissProgressDialog();
            showShortToast(getString(R.string.evrelio_toast_get_smscode_fail));
        } else if (gact == 9) {
            dismissProgressDialog();
            showShortToast(getString(R.string.evrelio_toast_check_change_phone_fail));
        }
        return super.onResponseError(gact, response, volleyError, obj);
    }

    @Override
    public void onClick(View v) {
        int vID = v.getId();
        if (vID == R.id.evrelio_txv_unbind_send_smscode) {
            sendSmscode();
        } else if (vID == R.id.evrelio_txv_go_unbind_mobile) {
            checkChangePhone();
        }
    }

    @Override
    public String setPagerTitle() {
        return getString(R.string.evrelio_title_unbind_mobile);
    }

    @Override
    public void setPagerBack() {
        ImageView imvPagerBack = findView(R.id.evrelio_imv_pager_back);
        if (Helper.isNotNull(imvPagerBack)) {
            imvPagerBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Once a code has been sent, back asks for confirmation before leaving.
                    if (mSendSmscodeSuccess) {
                        showSmscodeDialog();
                    } else {
                        backFragment();
                    }

                }
            });
        }
    }

    /**
     * 短信验证码是否已发送成功
     */
    private boolean mSendSmscodeSuccess = false;

    /**
     * 弹出提示对话框
     */
    private void showSmscodeDialog() {
        // Cancel has no listener, so it only closes the dialog and the user stays on the page.
        new AlertDialog.Builder(mActivity)
                .setTitle(getString(R.string.evrelio_dialog_send_smscode_title))
                .setMessage(getString(R.string.evrelio_dialog_send_smscode_message))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        backFragment();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null).show();
    }

    private void backFragment() {
        SupportFragment preFragment = getPreFragment();
        // With no previous fragment in the stack, the whole activity is closed instead of popping.
        if (Helper.isNull(preFragment)) {
            finish();
        } else {
            pop();
        }
    }

    /**
     * Counts down for 60 s with one tick per second; the label shows the whole seconds left by
     * truncation, e.g. 45800 ms shows 45.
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
            // Restores the button's enabled look and label so a new code can be requested.
            mTxvSendSmscode.setEnabled(true);
            mTxvSendSmscode.setTextColor(getResources().getColor(android.R.color.white));
            mTxvSendSmscode.setBackground(mTxvSendSmscode.getRoundDrawable());
            mTxvSendSmscode.setText(getString(R.string.evrelio_lable_register_get_smscode));
            cancel();
        }
    };

    /**
     * If the permission prompt was shown, this method runs again after the grant and reads the
     * typed code afresh.
     */
    @AfterPermissionGranted(RC_READ_PHONE_STATE_2)
    private void checkChangePhone() {
        String mobileSmscode = mEdtSmscode.getText().toString();
        // An empty code shows a toast and sends no request.
        if (Helper.isEmpty(mobileSmscode)) {
            showShortToast(getString(R.string.evrelio_toast_smscode_cannot_empty));
            return;
        }
        showProgressDialog();
        requestCheckChangePhoneTask(mobileSmscode);
    }

    @AfterPermissionGranted(RC_READ_PHONE_STATE_1)
    private void sendSmscode() {
        // The number comes from the text view, which holds either the stored phone or the one the
        // server returned.
        String mobileNO = mTxvUnbindMobile.getText().toString();
        // An empty number or one that fails isMobileNO is rejected before any request is made.
        if (Helper.isEmpty(mobileNO) || !EvrelioHelper.isMobileNO(mobileNO)) {
            showShortToast(getString(R.string.evrelio_toast_mobile_format_error));
            return;
        }

        showProgressDialog();
        requestSendSmscodeTask(mobileNO);

    }

    private void responseCheckChangePhone(String response) {
        dismissProgressDialog();
        // The response is parsed as a BaseEntity whose data is a string; only its code and message
        // are used here.
        BaseEntity<String> baseEntity = JsonHelper.fromJson(response,
                new TypeToken<BaseEntity<String>>() {
                }.getType());
        String resultCode = baseEntity.getResultCode();
        // Result code "0" means the code was accepted; the server message is shown in both
        // branches.
        if ("0".equals(resultCode)) {
            showShortToast(baseEntity.getResultMessage());
            // Opens the bind screen with argument 1 after a successful check.
            start(EvrelioBindMobileFragment.newInstance(1));
        } else {
            showShortToast(baseEntity.getResultMessage());
        }
    }

    private void responseSmscode(String response) {
        dismissProgressDialog();
        BaseEntity<String> baseEntity = JsonHelper.fromJson(response,
                new TypeToken<BaseEntity<String>>() {
                }.getType());
        String resultCode = baseEntity.getResultCode();
        String resultMessage = baseEntity.getResultMessage();
        // On success the flag makes back ask for confirmation, and the timer locks the send
        // button.
        if ("0".equals(resultCode)) {
            showShortToast(baseEntity.getResultMessage());
            mSendSmscodeSuccess = true;
            countDownTimer.start();
        } else if ("ReLogin".equals(resultCode)) {
            showShortToast(resultMessage);
            goLogin();
        } else {
            showShortToast(baseEntity.getResultMessage());
        }
    }

    private void responseGetUserPhone(String response) {
        dismissProgressDialog();
        BaseEntity<String> baseEntity = JsonHelper.fromJson(response,
                new TypeToken<BaseEntity<String>>() {
                }.getType());
        String resultCode = baseEntity.getResultCode();
        String resultMessage = baseEntity.getResultMessage();
        if ("0".equals(resultCode)) {
            // On success the data field holds the phone number, which replaces the stored one on
            // screen.
            String phone = baseEntity.getData();
            mTxvUnbindMobile.setText(phone);
        } else if ("ReLogin".equals(resultCode)) {
            showShortToast(resultMessage);
            goLogin();
        } else {
            showShortToast(resultMessage);
        }
    }

    private void initUI() {
        mEdtSmscode = findView(R.id.evrelio_edt_unbind_smscode);
        mTxvUnbindMobile = findView(R.id.txv_unbind_mobile);
        mTxvSendSmscode = findView(R.id.evrelio_txv_unbind_send_smscode);
        mTxvSendSmscode.setOnClickListener(this);
        findView(R.id.evrelio_txv_go_unbind_mobile).setOnClickListener(this);

        // The stored phone is shown at once, before the server answers.
        mTxvUnbindMobile.setText(UserInfoHelper.getInstance().getUserInfo().getPhone());
    }

    /**
     * Requests RC_READ_PHONE_STATE_0, _1 and _2 each have a code that matches their
     * requestPermissions call. EasyPermissions uses that code to re-run the right method once
     * READ_PHONE_STATE is granted, so the codes must stay distinct.
     */
    @AfterPermissionGranted(RC_READ_PHONE_STATE_0)
    private void requestGetUserPhoneTask() {
        String[] perms = {Manifest.permission.READ_PHONE_STATE};
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), perms)) {
            requestGetUserPhone();
        } else {
            // The dialog is closed before the permission prompt so it does not stay over the
            // prompt.
            dismissProgressDialog();
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_phone_state),
                    RC_READ_PHONE_STATE_0, perms);
        }
    }

    /**
     * Same permission gate with code _1; after a grant, sendSmscode re-reads the number from the
     * view.
     */
    private void requestSendSmscodeTask(String mobile) {
        String[] perms = {Manifest.permission.READ_PHONE_STATE};
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), perms)) {
            requestSendSmscode(mobile);
        } else {
            dismissProgressDialog();
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_phone_state),
                    RC_READ_PHONE_STATE_1, perms);
        }
    }

    /**
     * Same permission gate with code _2, which re-runs checkChangePhone after a grant.
     */
    private void requestCheckChangePhoneTask(String mobileSmscode) {
        String[] perms = {Manifest.permission.READ_PHONE_STATE};
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), perms)) {
            requestCheckChangePhone(mobileSmscode);
        } else {
            dismissProgressDialog();
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_phone_state),
                    RC_READ_PHONE_STATE_2, perms);
        }
    }

    /**
     * Answers come back through onResponseSuccess or onResponseError on this fragment, which
     * branch on gact.
     */
    private void requestGetUserPhone() {
        new DataRequestCreator()
                .setRequestApi(new EvrelioGetUserPhone())
                .setResponseListener(this)
                .commit();
    }

    /**
     * 请求 获得手机短信验证码
     */
    private void requestSendSmscode(String mobile) {
        new DataRequestCreator()
                .setRequestApi(new EvrelioPhoneShort(mobile))
                .setResponseListener(this)
                .commit();
    }

    private void requestCheckChangePhone(String mobileSmSCode) {
        new DataRequestCreator()
                .setRequestApi(new EvrelioCheckChangePhone(mobileSmSCode))
                .setResponseListener(this)
                .commit();
    }
}
