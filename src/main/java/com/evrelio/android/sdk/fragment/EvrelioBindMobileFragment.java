/*
 * Lets the user bind a first mobile number or change an existing one in two network steps: request
 * an SMS code for the typed number, then submit the number with that code. Each click is
 * validated, then checked for READ_PHONE_STATE, then sent through DataRequestCreator with this
 * fragment as listener. Replies come back to onResponseSuccess or onResponseError and are routed
 * by their gact value. mBindType is read from arguments in onCreate and picks both the title and
 * what happens after a successful bind. A successful code request starts a 60-second countdown
 * that locks the send button and makes the back arrow ask for confirmation.
 */
package com.evrelio.android.sdk.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.tandy.android.fw2.utils.Helper;
import com.tandy.android.fw2.utils.JsonHelper;
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.base.BaseFragment;
import com.evrelio.android.sdk.data.DataRequestCreator;
import com.evrelio.android.sdk.data.EvrelioBindMobile;
import com.evrelio.android.sdk.data.EvrelioPhoneShort;
import com.evrelio.android.sdk.entity.BaseEntity;
import com.evrelio.android.sdk.helper.EvrelioHelper;
import com.evrelio.android.sdk.helper.UserInfoHelper;
import com.evrelio.android.sdk.widget.RoundButton;

import me.yokeyword.fragmentation.SupportFragment;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 绑定手机号
 */

public class EvrelioBindMobileFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Bind mode from the "KEY_BIND_TYPE" argument: 0 binds a first number and 1 changes an
     * existing one. It stays 0 when there are no arguments.
     */
    private int mBindType;
    //输入框
    private EditText mEdtBindMobile;
    private EditText mEdtBindSmscode;
    //按钮
    private RoundButton mTxvBindSendSmscode;
    //内部状态
    private boolean mSendSmscodeSuccess = false;

    /**
     * Puts bindType in the arguments Bundle rather than a field so it survives the fragment being
     * recreated; obtainParams reads it back in onCreate.
     */
    public static EvrelioBindMobileFragment newInstance(int bindType) {
        Bundle args = new Bundle();
        args.putInt("KEY_BIND_TYPE", bindType);
        EvrelioBindMobileFragment fragment = new EvrelioBindMobileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        obtainParams();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.evrelio_frag_bind_mobile, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the countdown so its callbacks no longer update the button after the view is gone.
        countDownTimer.cancel();
    }

    @Override
    public String setPagerTitle() {
        // Any value other than 1 falls back to the plain bind title.
        if (mBindType == 0) {
            return getString(R.string.evrelio_title_bind_mobile);
        } else if (mBindType == 1) {
            return getString(R.string.evrelio_title_bind_change_mobile);
        } else {
            return getString(R.string.evrelio_title_bind_mobile);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.evrelio_txv_bind_send_smscode) {
            sendSmscode();
        } else if (id == R.id.evrelio_txv_go_bind_mobile) {
            bindMobile();
        }
    }

    @Override
    public boolean onResponseSuccess(int gact, String response, Object... obj) {
        // gact tells which request answered: 3 is handled as the SMS-code reply and 6 as the bind
        // reply. Other values only reach the base class.
        if (gact == 3) {
            responseSmscode(response);
        } else if (gact == 6) {
            responseBindMobile(response);
        }
        return super.onResponseSuccess(gact, response, obj);
    }

    @Override
    public boolean onResponseError(int gact, String response, VolleyError error, Object... obj) {
        // Each failure closes the progress dialog opened before its request, so the screen is not
        // left blocked.
        if (gact == 3) {
            dismissProgressDialog();
            showShortToast(getString(R.string.evrelio_toast_get_smscode_fail));
        } else if (gact == 6) {
            dismissProgressDialog();
            showShortToast(getString(R.string.evrelio_toast_bind_mobile_fail));
        }
        return super.onResponseError(gact, response, error, obj);
    }

    @Override
    public void setPagerBack() {
        ImageView imvPagerBack = findView(R.id.evrelio_imv_pager_back);
        // The handler is installed only if the layout contains the back arrow.
        if (Helper.isNotNull(imvPagerBack)) {
            imvPagerBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSendSmscodeSuccess) {//短信验证码发送成功之后的点击才是需要提示的
                        showSmscodeDialog();
                    } else {
                        backFragment();
                    }
                }
            });
        }
    }

    private void showSmscodeDialog() {
        // Asks before leaving once a code was sent. OK leaves through backFragment; Cancel has no
        // listener and only closes the dialog.
        new AlertDialog.Builder(mActivity)
                .setTitle(getString(R.string.evrelio_dialog_send_smscode_title))
                .setMessage(getString(R.string.evrelio_dialog_send_smscode_message))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        backFragment();
                    }
                }).setNegativeButton(getString(android.R.string.cancel), null).show();
    }

    private void backFragment() {
        // With no earlier fragment on the stack this page is the only one, so the host activity is
        // finished; otherwise this fragment is popped.
        SupportFragment supportFragment = getPreFragment();
        if (Helper.isNull(supportFragment)) {
            finish();
        } else {
            pop();
        }
    }

    private void obtainParams() {
        Bundle bundle = getArguments();
        if (Helper.isNotNull(bundle)) {
            mBindType = bundle.getInt("KEY_BIND_TYPE", 0);
        }
    }

    private void initUI() {
        mEdtBindMobile = findView(R.id.evrelio_edt_bind_mobile);
        mEdtBindSmscode = findView(R.id.evrelio_edt_bind_smscode);
        mTxvBindSendSmscode = findView(R.id.evrelio_txv_bind_send_smscode);
        mTxvBindSendSmscode.setOnClickListener(this);

        View view = findView(R.id.evrelio_txv_go_bind_mobile);
        view.setOnClickListener(this);
    }

    /**
     * Runs for 60 seconds with 1-second ticks. Each tick keeps the send button disabled and grey
     * and shows whole seconds left by integer division, so 42500 ms shows 42. onFinish restores
     * the enabled white button with its round background and label.
     */
    CountDownTimer countDownTimer = new CountDownTimer(60 * 1000L, 1000L) {
        @Override
        public void onTick(long millisUntilFinished) {
            mTxvBindSendSmscode.setEnabled(false);
            mTxvBindSendSmscode.setTextColor(getResources().getColor(R.color.evrelio_gray_2));
            mTxvBindSendSmscode.setBackgroundResource(R.drawable.evrelio_coner_gray_light_bg);
            mTxvBindSendSmscode.setText(getString(R.string.evrelio_lable_register_smscode_time_left, millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            mTxvBindSendSmscode.setEnabled(true);
            mTxvBindSendSmscode.setTextColor(getResources().getColor(android.R.color.white));
            mTxvBindSendSmscode.setBackground(mTxvBindSendSmscode.getRoundDrawable());
            mTxvBindSendSmscode.setText(getString(R.string.evrelio_lable_register_get_smscode));
            this.cancel();
        }
    };

    /**
     * The request code ties this method to EasyPermissions. When the phone-state permission asked
     * for in requestSendSmscodeTask is granted, the library calls this method again, so the number
     * is re-read and re-validated.
     */
    @AfterPermissionGranted(RC_READ_PHONE_STATE_0)
    private void sendSmscode() {
        String mobile = mEdtBindMobile.getText().toString();
        // The number must be non-empty and pass EvrelioHelper.isMobileNO. Otherwise a toast is
        // shown and neither the dialog nor a request starts.
        if (Helper.isEmpty(mobile) || !EvrelioHelper.isMobileNO(mobile)) {
            showShortToast(getString(R.string.evrelio_toast_mobile_format_error));
            return;
        }

        // The dialog opens before the permission check; requestSendSmscodeTask closes it again if
        // it has to ask for permission.
        showProgressDialog();
        requestSendSmscodeTask(mobile);
    }

    /**
     * Re-run by EasyPermissions after RC_READ_PHONE_STATE_1 is granted, repeating validation with
     * the current field values.
     */
    @AfterPermissionGranted(RC_READ_PHONE_STATE_1)
    private void bindMobile() {
        String mobile = mEdtBindMobile.getText().toString();
        String smscode = mEdtBindSmscode.getText().toString();
        if (Helper.isEmpty(mobile) || !EvrelioHelper.isMobileNO(mobile)) {
            showShortToast(getString(R.string.evrelio_toast_mobile_format_error));
            return;
        }
        // The code is only checked for being non-empty; its format is left to the server.
        if (Helper.isEmpty(smscode)) {
            showShortToast(getString(R.string.evrelio_toast_smscode_cannot_empty));
            return;
        }

        showProgressDialog();
        requestBindMobileTask(mobile, smscode);
    }

    private void responseSmscode(String response) {
        dismissProgressDialog();
        // The reply is parsed as a BaseEntity whose resultCode picks the branch: "0" is success,
        // "ReLogin" sends the user to login, and anything else only shows the server message.
        BaseEntity<String> baseEntity = JsonHelper.fromJson(response, new TypeToken<BaseEntity<String>>() {
        }.getType());

        String resultCode = baseEntity.getResultCode();
        if ("0".equals(resultCode)) {
            showShortToast(baseEntity.getResultMessage());
            mSendSmscodeSuccess = true;
            // The countdown starts here and not on click, so the button locks only once the server
            // has accepted the request.
            countDownTimer.start();
        } else if ("ReLogin".equals(resultCode)) {
            showShortToast(baseEntity.getResultMessage());
            goLogin();
        } else {
            showShortToast(baseEntity.getResultMessage());
        }
    }

    private void responseBindMobile(String response) {
        dismissProgressDialog();
        BaseEntity<String> baseEntity = JsonHelper.fromJson(response, new TypeToken<BaseEntity<String>>() {
        }.getType());

        String resultCode = baseEntity.getResultCode();
        if ("0".equals(resultCode)) {
            showShortToast(baseEntity.getResultMessage());
            // The locally cached user info takes the number currently in the field.
            UserInfoHelper.getInstance().updateMobile(mEdtBindMobile.getText().toString());
            if (mBindType == 0) {//绑定手机号
                // A first binding hands a result code back to the fragment that opened this one
                // and returns to it.
                setFragmentResult(EvrelioUserCenterFragment.RESULT_CODE_BIND_MOBILE, null);
                pop();
            } else if (mBindType == 1) {//更换手机号
                // Changing a number broadcasts ACTION_BIND_CHANGE locally and pops back through
                // EvrelioUnbindMobileFragment, that fragment included. Other mBindType values
                // neither pop nor broadcast.
                Intent intent = new Intent(EvrelioUserCenterFragment.ACTION_BIND_CHANGE);
                LocalBroadcastManager.getInstance(EvrelioApplication.getInstance()).sendBroadcast(intent);
                popTo(EvrelioUnbindMobileFragment.class, true);
            }
        } else if ("ReLogin".equals(resultCode)) {
            showShortToast(baseEntity.getResultMessage());
            goLogin();
        } else {
            showShortToast(baseEntity.getResultMessage());
        }
    }

    /*************EasyPermissions***********/
    private void requestSendSmscodeTask(String mobile) {
        String[] perms = {Manifest.permission.READ_PHONE_STATE};
        // The request goes out only while READ_PHONE_STATE is held. Otherwise the progress dialog
        // is dismissed and the system prompt is shown with RC_READ_PHONE_STATE_0, so a grant
        // re-runs sendSmscode.
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), perms)) {
            requestSendSmscode(mobile);
        } else {
            dismissProgressDialog();
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_phone_state),
                    RC_READ_PHONE_STATE_0, perms);
        }
    }

    private void requestBindMobileTask(String mobile, String smscode) {
        String[] perms = {Manifest.permission.READ_PHONE_STATE};
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), perms)) {
            requestBindMobile(mobile, smscode);
        } else {
            dismissProgressDialog();
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_phone_state),
                    RC_READ_PHONE_STATE_1, perms);
        }
    }

    /*************数据请求***********/
    private void requestSendSmscode(String mobile) {
        // Builds the request from EvrelioPhoneShort and registers this fragment as listener, so
        // its reply arrives in onResponseSuccess or onResponseError.
        new DataRequestCreator().setRequestApi(new EvrelioPhoneShort(mobile)).setResponseListener(this).commit();
    }

    private void requestBindMobile(String mobile, String smscode) {
        new DataRequestCreator().setRequestApi(new EvrelioBindMobile(mobile, smscode)).setResponseListener(this).commit();
    }
}
