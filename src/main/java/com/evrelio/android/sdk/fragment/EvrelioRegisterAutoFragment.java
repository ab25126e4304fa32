/*
 * Registers a new user under an account name the server can suggest. When the view is created it
 * checks the phone-state permission and, once granted, fetches an automatic account name and puts
 * it in the account field. Tapping register checks the storage permissions, validates the account
 * and password locally, then checks phone-state again and sends the account with the MD5 of the
 * password. Both requests answer through onResponseSuccess and onResponseError, which branch on
 * the gact code. Each handler for the two codes closes the progress dialog that was opened before
 * the request. A successful registration saves the user id, auto code and token in preferences,
 * stores a local account entry and opens the success screen.
 */
package com.evrelio.android.sdk.fragment;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.tandy.android.fw2.utils.Helper;
import com.tandy.android.fw2.utils.JsonHelper;
import com.tandy.android.fw2.utils.PreferencesHelper;
import com.tandy.android.fw2.utils.encrypt.MD5;
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.base.BaseFragment;
import com.evrelio.android.sdk.data.DataRequestCreator;
import com.evrelio.android.sdk.data.EvrelioAutoAccount;
import com.evrelio.android.sdk.data.EvrelioRegisterAccount;
import com.evrelio.android.sdk.entity.AutoAccountEntity;
import com.evrelio.android.sdk.entity.BaseEntity;
import com.evrelio.android.sdk.entity.SdcardUserEntity;
import com.evrelio.android.sdk.entity.UserRegisterEntity;
import com.evrelio.android.sdk.helper.SdcardUserHelper;
import com.evrelio.android.sdk.helper.EvrelioHelper;
import com.evrelio.android.sdk.text.SimpleText;

import java.util.Date;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Serves as the click listener for the register and agreement views, and as the EasyPermissions
 * callback target for the permission requests below.
 */
public class EvrelioRegisterAutoFragment extends BaseFragment implements View.OnClickListener,
        EasyPermissions.PermissionCallbacks {

    /**
     * Bound in initUI and written by the auto-account response. It is read again when registration
     * succeeds, so it must still hold the registered name at that point.
     */
    private EditText mEdtAccout;
    private EditText mEdtPasswd;

    /**
     * The argument bundle is empty because the fragment reads no arguments.
     */
    public static EvrelioRegisterAutoFragment newInstance() {
        Bundle args = new Bundle();
        EvrelioRegisterAutoFragment fragment = new EvrelioRegisterAutoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evrelio_frag_register_auto, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initUI must run before the account fetch, because the fetch response writes into
        // mEdtAccout, which initUI binds.
        initUI();
        requestEvrelioAccountTask();
    }

    @Override
    protected void onEnterAnimationEnd(Bundle savedInstanceState) {
        super.onEnterAnimationEnd(savedInstanceState);
    }

    /**
     * Responses are routed by gact. Any code other than the two handled here goes only to the base
     * class, whose return value is passed through.
     */
    @Override
    public boolean onResponseSuccess(int gact, String response, Object... extras) {

        if (gact == GACT_AUTO_ACCOUNT) {
            responseEvrelioAccount(response);
        } else if (gact == GACT_REGISTER_USER) {
            responseEvrelioRegister(response);
        }

        return super.onResponseSuccess(gact, response, extras);
    }

    @Override
    public boolean onResponseError(int gact, String response, VolleyError error, Object... extras) {

        // A failed account fetch only closes the dialog, so the account field stays empty and the
        // user can type a name.
        if (gact == GACT_AUTO_ACCOUNT) {
            dismissProgressDialog();
        } else if (gact == GACT_REGISTER_USER) {
            dismissProgressDialog();
            showShortToast("注册失败");
        }

        return super.onResponseError(gact, response, error, extras);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.evrelio_txv_register_now) {
            registerNowTask();
        } else if (id == R.id.txv_register_auto_agree) {
            // Opens the user agreement page in a web fragment with an empty title.
            start(EvrelioWebFragment.newInstance("", "https://api.sdk-vendor.example/useragreement"));
        }
    }


    @Override
    public String setPagerTitle() {
        return getString(R.string.evrelio_title_register_auto);
    }

    private void initUI() {
        // The whole tips text gets the default black color, and the span selected by first(prefix)
        // is then colored red. Linkify runs on the TextView before the styled text is set.
        TextView autoAccoutTips = findView(R.id.evrelio_txv_register_auto_accout_tips);
        final String autoAccoutTipstext = getString(R.string.evrelio_register_auto_accout_tips);
        final String autoAccoutTipsPrefix = getString(R.string.evrelio_register_auto_accout_tips_prefix);
        SimpleText autoAcccout = SimpleText.create(EvrelioApplication.getInstance(), autoAccoutTipstext)
                .textColor(R.color.evrelio_balck_text_default)
                .first(autoAccoutTipsPrefix)
                .textColor(R.color.evrelio_red);
        autoAcccout.linkify(autoAccoutTips);
        autoAccoutTips.setText(autoAcccout);

        mEdtAccout = findView(R.id.evrelio_edt_register_accout);
        mEdtPasswd = findView(R.id.evrelio_edt_register_passwd);

        findView(R.id.evrelio_txv_register_now).setOnClickListener(this);
        findView(R.id.txv_register_auto_agree).setOnClickListener(this);
    }

    /**
     * This method is public and annotated with RC_WR_EXTERNAL_STORAGE so that EasyPermissions can
     * call it again once both storage permissions are granted. Without the grant it only asks, and
     * registration waits for that retry.
     */
    @AfterPermissionGranted(RC_WR_EXTERNAL_STORAGE)
    public void registerNowTask() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), perms)) {
            registerNow();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_write_external_storge),
                    RC_WR_EXTERNAL_STORAGE, perms);
        }
    }

    @AfterPermissionGranted(RC_READ_PHONE_STATE_1)
    private void registerNow() {
        // The checks run in order and stop at the first failure. Emptiness is checked first, then
        // account length 6 to 20 inclusive, then account characters, then the same length and
        // character checks for the password. For example, "abc12" has five characters and fails
        // the length check before the character check runs.
        final String account = mEdtAccout.getText().toString();
        final String passwd = mEdtPasswd.getText().toString();

        if (Helper.isEmpty(account)) {
            showShortToast(getString(R.string.evrelio_toast_account_cannot_empty));
            return;
        }

        if (Helper.isEmpty(passwd)) {
            showShortToast(getString(R.string.evrelio_toast_passwd_cannot_empty));
            return;
        }

        if (account.length() < 6 || account.length() > 20) {
            showShortToast(getString(R.string.evrelio_toast_account_length_error));
            return;
        }

        if (!EvrelioHelper.isLegalAccount(account)) {
            showShortToast(getString(R.string.evrelio_toast_account_not_legal));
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
        // Only the MD5 digest of the password is sent. The typed text stays in the field.
        requestEvrelioRegisterTask(account, MD5.md5(passwd));
    }

    /**
     * A result code of "0" means success. Any other code shows the server's message and leaves the
     * form unchanged.
     */
    private void responseEvrelioRegister(String response) {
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
            // registerCount is passed to the success screen.
            final int registerCount = userRegisterEntity.getRegisterCount();

            PreferencesHelper.getInstance().putLong("USER_ID", userId);
            PreferencesHelper.getInstance().putString("AUTO_CODE", autoCode);
            PreferencesHelper.getInstance().putString("USER_TOKEN", userToken);

            // The stored entry holds the account and password as typed in the fields, not the
            // digest that was sent. It is marked for auto-login and stamped with the current epoch
            // milliseconds.
            SdcardUserEntity sdcardUserEntity = new SdcardUserEntity();
            sdcardUserEntity.setUserId(userRegisterEntity.getUserID());
            sdcardUserEntity.setUser(mEdtAccout.getText().toString());
            sdcardUserEntity.setPasswd(mEdtPasswd.getText().toString());
            sdcardUserEntity.setAutoLogin(true);
            sdcardUserEntity.setUpdatetime(new Date().getTime());
            SdcardUserHelper.getInstance().saveUserListForStorage(sdcardUserEntity);
            start(EvrelioRegisterSuccessFragment.newInstance(mEdtAccout.getText().toString(), registerCount));
        } else {
            showShortToast(resultMessage);
        }
    }

    /**
     * On result code "0" with non-empty data, the suggested name replaces the account field text.
     * Any other code shows the server's message.
     */
    private void responseEvrelioAccount(String response) {
        dismissProgressDialog();
        AutoAccountEntity autoAccountEntity = JsonHelper.fromJson(response, new TypeToken<AutoAccountEntity>() {
        }.getType());

        final String resultCode = autoAccountEntity.getResultCode();
        final String resultMessage = autoAccountEntity.getResultMessage();

        if ("0".equals(resultCode)) {
            final String autoAccount = autoAccountEntity.getData();
            if (Helper.isNotEmpty(autoAccount)) {
                mEdtAccout.setText(autoAccount);
            }

        } else {
            showShortToast(resultMessage);
        }

        String data = autoAccountEntity.getData();

        if ("0".equals(resultCode) && Helper.isNotEmpty(data)) {
            mEdtAccout.setText(data);
        }
    }

    /**
     * Annotated for RC_READ_PHONE_STATE_0, the same code used in the request below, so granting it
     * runs the account fetch again.
     */
    @AfterPermissionGranted(RC_READ_PHONE_STATE_0)
    private void requestEvrelioAccountTask() {
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), Manifest.permission.READ_PHONE_STATE)) {
            requestEvrelioAccount();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_phone_state),
                    RC_READ_PHONE_STATE_0, Manifest.permission.READ_PHONE_STATE);
        }
    }

    /**
     * If the permission is missing, it asks with RC_READ_PHONE_STATE_1. The method annotated for
     * that code is registerNow, which reads and validates the fields again on retry.
     */
    private void requestEvrelioRegisterTask(String accout, String passwd) {
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), Manifest.permission.READ_PHONE_STATE)) {
            requestEvrelioRegister(accout, passwd);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_phone_state),
                    RC_READ_PHONE_STATE_1, Manifest.permission.READ_PHONE_STATE);
        }
    }

    /**
     * The response callbacks compare gact against this code. Registration uses 2.
     */
    private static final int GACT_AUTO_ACCOUNT = 1;

    /**
     * The progress dialog opened here is closed by both response paths for this code.
     */
    private void requestEvrelioAccount() {
        showProgressDialog();
        new DataRequestCreator()
                .setRequestApi(new EvrelioAutoAccount())
                .setResponseListener(this)
                .commit();
    }

    private static final int GACT_REGISTER_USER = 2;

    private void requestEvrelioRegister(String accout, String passwd) {
        showProgressDialog();
        new DataRequestCreator()
                .setRequestApi(new EvrelioRegisterAccount(accout, passwd))
                .setResponseListener(this)
                .commit();
    }

}
