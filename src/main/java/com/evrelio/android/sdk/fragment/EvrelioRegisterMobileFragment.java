/*
 * Registers a user with a mobile number, password and SMS code. Sending a code validates the
 * number, shows a progress dialog, checks the phone-state permission and asks the server for a
 * code. A success response sets mSendSmscodeSuccess and starts a 60-second countdown that locks
 * the send button. Registering validates the number, password and code, then sends the number, the
 * MD5 of the password and the code. On success it saves the user id, auto code and token in
 * preferences, reports login success, finishes and starts the float view. After a code has been
 * sent, the back arrow asks for confirmation before leaving.
 */
package com.evrelio.android.sdk.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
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

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.tandy.android.fw2.utils.Helper;
import com.tandy.android.fw2.utils.JsonHelper;
import com.tandy.android.fw2.utils.PreferencesHelper;
import com.tandy.android.fw2.utils.encrypt.MD5;
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.Evrelio;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.base.BaseFragment;
import com.evrelio.android.sdk.data.DataRequestCreator;
import com.evrelio.android.sdk.data.EvrelioPhoneShort;
import com.evrelio.android.sdk.data.EvrelioRegisterAccount;
import com.evrelio.android.sdk.entity.BaseEntity;
import com.evrelio.android.sdk.entity.UserRegisterEntity;
import com.evrelio.android.sdk.floatmenu.FloatMenuManager;
import com.evrelio.android.sdk.helper.EvrelioHelper;
import com.evrelio.android.sdk.widget.RoundButton;

import me.yokeyword.fragmentation.SupportFragment;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class EvrelioRegisterMobileFragment extends BaseFragment implements View.OnClickListener {

    private EditText mEdtMobile;
    private EditText mEdtPasswd;
    private EditText mEdtSmscode;
    /**
     * Kept as a field because the countdown restyles it on every tick and restores it at the end.
     */
    private RoundButton mTxvSendSmscode;
    /**
     * Set to true after a "0" response to a code request and false after any other code. It is
     * read only by the back arrow handler.
     */
    private boolean mSendSmscodeSuccess = false;

    public static EvrelioRegisterMobileFragment newInstance() {
        Bundle args = new Bundle();
        EvrelioRegisterMobileFragment fragment = new EvrelioRegisterMobileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evrelio_frag_register_mobile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer callbacks touch mTxvSendSmscode and the fragment's resources. Cancelling the
        // timer here stops them once the view is gone.
        countDownTimer.cancel();
    }

    @Override
    public boolean onResponseSuccess(int gact, String response, Object... extras) {
        Log.i(TAG, "onResponseSuccess: " + gact);
        if (gact == GACT_SEND_SMSCODE) {
            responseSmscode(response);
        } else if (gact == GACT_REGISTER_MOBILE) {
            responseRegisterMobile(response);
        }
        return super.onResponseSuccess(gact, response, extras);
    }

    @Override
    public boolean onResponseError(int gact, String response, VolleyError error, Object... extras) {
        // Any gact other than the send-code request, including unknown ones, closes the dialog and
        // shows the registration failure toast.
        if (gact == GACT_SEND_SMSCODE) {
            dismissProgressDialog();
            showShortToast("获取验证码失败");
        } else {
            dismissProgressDialog();
            showShortToast("注册失败");
        }
        return super.onResponseError(gact, response, error, extras);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The view with id evrelio_txv_go_login starts registration.
        if (id == R.id.evrelio_txv_go_login) {
            mobileRegister();
        } else if (id == R.id.evrelio_txv_register_send_smscode) {
            sendSmscode();
        } else if (id == R.id.evrelio_txv_register_mobile_agree) {
            start(EvrelioWebFragment.newInstance("", "https://api.sdk-vendor.example/useragreement"));
        }
    }

    @Override
    public String setPagerTitle() {
        return getString(R.string.evrelio_title_register_mobile);
    }

    /**
     * Replaces the back arrow's click behavior. If the layout has no such view, nothing is
     * attached.
     */
    @Override
    public void setPagerBack() {
        ImageView imvPagerBack = findView(R.id.evrelio_imv_pager_back);
        if (Helper.isNotNull(imvPagerBack)) {
            imvPagerBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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
        // The negative button has no listener, so cancelling only closes the dialog and the user
        // stays on this screen.
        new AlertDialog.Builder(mActivity)
                .setTitle(getString(R.string.evrelio_dialog_send_smscode_title))
                .setMessage(getString(R.string.evrelio_dialog_send_smscode_message))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        backFragment();
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .show();
    }

    private void backFragment() {
        // A null previous fragment means this is the bottom of the fragment stack. In that case
        // the host is finished instead of popping.
        SupportFragment supportFragment = getPreFragment();
        if (Helper.isNull(supportFragment)) {
            finish();
        } else {
            pop();
        }
    }

    /**
     * Annotated with RC_READ_PHONE_STATE_1, the same code requestRegisterMobileTask uses when it
     * asks for permission, so a grant runs all validation again.
     */
    @AfterPermissionGranted(RC_READ_PHONE_STATE_1)
    private void mobileRegister() {
        String mobile = mEdtMobile.getText().toString();
        String smscode = mEdtSmscode.getText().toString();
        String passwd = mEdtPasswd.getText().toString();

        // The checks run in order: mobile format, password length 6 to 20 inclusive, password
        // characters, then a non-empty SMS code. The code itself is not checked for length or
        // format.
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

        // The dialog opens before the permission check. requestRegisterMobileTask closes it if it
        // has to ask for permission.
        showProgressDialog();
        requestRegisterMobileTask(mobile, MD5.md5(passwd), smscode);
    }

    /**
     * Annotated with RC_READ_PHONE_STATE_0, the code requestSendSmscodeTask uses, so a granted
     * permission sends the code request again.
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
        mEdtMobile = findView(R.id.evrelio_edt_register_mobile);
        mEdtPasswd = findView(R.id.evrelio_edt_register_passwd);
        mEdtSmscode = findView(R.id.evrelio_edt_register_smscode);
        mTxvSendSmscode = findView(R.id.evrelio_txv_register_send_smscode);


        mTxvSendSmscode.setOnClickListener(this);
        findView(R.id.evrelio_txv_go_login).setOnClickListener(this);
        findView(R.id.evrelio_txv_register_mobile_agree).setOnClickListener(this);
    }

    /**
     * Result code "0" means success. Both branches show the server's message, and only the success
     * branch reports login and leaves the screen.
     */
    private void responseRegisterMobile(String response) {
        dismissProgressDialog();
        BaseEntity<UserRegisterEntity> baseEntity = JsonHelper.fromJson(response, new TypeToken<BaseEntity<UserRegisterEntity>>() {
        }.getType());

        final String resultCode = baseEntity.getResultCode();
        final String resultMessage = baseEntity.getResultMessage();

        if ("0".equals(resultCode)) {
            UserRegisterEntity userRegisterEntity = baseEntity.getData();
            final long userId = userRegisterEntity.getUserID();
            final String autoCode = userRegisterEntity.getAutoCode();
            final String userToken = userRegisterEntity.getUserToken();
            userRegisterEntity.getRegisterCount();

            PreferencesHelper.getInstance().putLong("USER_ID", userId);
            PreferencesHelper.getInstance().putString("AUTO_CODE", autoCode);
            PreferencesHelper.getInstance().putString("USER_TOKEN", userToken);

            showShortToast(resultMessage);
            // Login success is reported before finish(). The float view is then started with the
            // application context rather than this fragment's.
            Evrelio.getInstance().sendLoginSuccess();
            finish();
            FloatMenuManager.getInstance().startFloatView(EvrelioApplication.getInstance());

        } else {
            showShortToast(resultMessage);
        }
    }

    /**
     * Only a "0" result starts the countdown. Any other result clears the flag, so the back arrow
     * leaves without confirming.
     */
    private void responseSmscode(String response) {

        dismissProgressDialog();
        BaseEntity<String> baseEntity = JsonHelper.fromJson(response, new TypeToken<BaseEntity<String>>() {
        }.getType());

        final String resultCode = baseEntity.getResultCode();

        if ("0".equals(resultCode)) {
            showShortToast(baseEntity.getResultMessage());
            mSendSmscodeSuccess = true;
            countDownTimer.start();
        } else {
            showShortToast(baseEntity.getResultMessage());
            mSendSmscodeSuccess = false;
        }

    }

    /**
     * The timer runs for 60,000 ms and ticks every 1,000 ms. The label shows whole seconds left by
     * integer division, so 42,700 ms shows 42. Every tick reapplies the disabled gray style.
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
     * If the permission is missing, it first closes the dialog that sendSmscode opened, then asks
     * with RC_READ_PHONE_STATE_0.
     */
    private void requestSendSmscodeTask(String mobile) {
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), Manifest.permission.READ_PHONE_STATE)) {
            requestSendSmscode(mobile);
        } else {
            dismissProgressDialog();
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_phone_state),
                    RC_READ_PHONE_STATE_0, Manifest.permission.READ_PHONE_STATE);
        }
    }

    private void requestRegisterMobileTask(String mobile, String passwd, String smscode) {
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), Manifest.permission.READ_PHONE_STATE)) {
            requestRegisterMobile(mobile, passwd, smscode);
        } else {
            dismissProgressDialog();
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_phone_state),
                    RC_READ_PHONE_STATE_1, Manifest.permission.READ_PHONE_STATE);
        }
    }

    /**
     * The response callbacks compare gact against this code. Any other code counts as registration
     * in the error path.
     */
    private static final int GACT_SEND_SMSCODE = 3;

    /**
     * No progress dialog is opened here because sendSmscode has already opened one.
     */
    private void requestSendSmscode(String mobile) {
        new DataRequestCreator()
                .setRequestApi(new EvrelioPhoneShort(mobile))
                .setResponseListener(this)
                .commit();
    }

    /**
     * Registration uses the same value, 2, that the auto-account fragment uses for its
     * registration.
     */
    private static final int GACT_REGISTER_MOBILE = 2;

    /**
     * The passwd argument is the MD5 digest built in mobileRegister, sent along with the number
     * and the SMS code.
     */
    private void requestRegisterMobile(String mobile, String passwd, String smscode) {
        new DataRequestCreator()
                .setRequestApi(new EvrelioRegisterAccount(mobile, passwd, smscode))
                .setResponseListener(this)
                .commit();
    }
}
