/*
 * Changes the logged-in user's password. A click first checks three permissions, then validates
 * the three fields and sends MD5 hashes of the old and new passwords through DataRequestCreator
 * with this fragment as listener. On a "0" reply it updates matching saved accounts held by
 * SdcardUserHelper with the new password, shows the server message and pops back; "ReLogin" sends
 * the user to login.
 */
package com.evrelio.android.sdk.fragment;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.tandy.android.fw2.utils.Helper;
import com.tandy.android.fw2.utils.JsonHelper;
import com.tandy.android.fw2.utils.encrypt.MD5;
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.base.BaseFragment;
import com.evrelio.android.sdk.data.DataRequestCreator;
import com.evrelio.android.sdk.data.EvrelioChangePasswd;
import com.evrelio.android.sdk.entity.BaseEntity;
import com.evrelio.android.sdk.entity.SdcardUserEntity;
import com.evrelio.android.sdk.helper.SdcardUserHelper;
import com.evrelio.android.sdk.helper.UserInfoHelper;

import java.util.ArrayList;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 修改密码Fragment
 */

public class EvrelioChangePasswdFragment extends BaseFragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    private static final int RC_WR_EXTERNAL_STORAGE = 0x7B;
    //输入框
    private EditText mEdtOldPasswd;
    private EditText mEdtNewPasswd;
    private EditText mEdtNewPasswdAgain;

    public static EvrelioChangePasswdFragment newInstance() {
        Bundle args = new Bundle();
        EvrelioChangePasswdFragment fragment = new EvrelioChangePasswdFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.evrelio_frag_change_passwd, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
    }

    @Override
    public String setPagerTitle() {
        return getString(R.string.evrelio_title_change_passwd);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.evrelio_txv_go_change_passwd) {
            changePasswdTask();
        }
    }

    @Override
    public boolean onResponseSuccess(int gact, String response, Object... obj) {
        // Only one kind of request is sent from here, so every success is treated as the
        // password-change reply whatever its gact.
        responseChangePasswd(response);
        return super.onResponseSuccess(gact, response, obj);
    }

    @Override
    public boolean onResponseError(int gact, String response, VolleyError error, Object... obj) {
        // Any failure closes the progress dialog and shows the same generic error toast.
        dismissProgressDialog();
        showShortToast(getString(R.string.evrelio_toast_change_passwd_error));
        return super.onResponseError(gact, response, error, obj);
    }

    private void responseChangePasswd(String response) {
        dismissProgressDialog();
        BaseEntity<String> baseEntity = JsonHelper.fromJson(response, new TypeToken<BaseEntity<String>>() {
        }.getType());

        String resultCode = baseEntity.getResultCode();
        String resultMessage = baseEntity.getResultMessage();
        if ("0".equals(resultCode)) {
            //检测本地账户是否记录了当前账号并输入了密码，有的话，修改本地存储的密码
            ArrayList<SdcardUserEntity> userList = SdcardUserHelper.getInstance().getUserListOrderForUpdateTime();
            if (Helper.isNotEmpty(userList)) {
                String accout = UserInfoHelper.getInstance().getUserInfo().getAccount();
                for (SdcardUserEntity entity : userList) {
                    String user = entity.getUser();
                    String passwd = entity.getPasswd();
                    if (user.equals(accout) && Helper.isNotEmpty(passwd)) {
                        // Stores the new password as typed in the field, not its MD5 hash.
                        entity.setPasswd(mEdtNewPasswd.getText().toString());
                        SdcardUserHelper.getInstance().saveUserListForStorage(entity);
                    }
                }
            }

            showShortToast(resultMessage);
            // The page is left only on success; any other code keeps the typed fields for another
            // try.
            pop();
        } else if ("ReLogin".equals(resultCode)) {
            showShortToast(resultMessage);
            goLogin();
        } else {
            showShortToast(resultMessage);
        }
    }

    /********EasyPermissions*********/
    @AfterPermissionGranted(RC_WR_EXTERNAL_STORAGE)
    public void changePasswdTask() {
        // If any of the three permissions is missing, the combined rationale is shown and nothing
        // is validated or sent until a grant calls this method again.
        String[] perms = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), perms)) {
            changePasswd();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_write_external_storge_and_read_phone_state),
                    RC_WR_EXTERNAL_STORAGE, perms);
        }
    }

    private void changePasswd() {
        String oldPasswd = mEdtOldPasswd.getText().toString();
        String newPasswd = mEdtNewPasswd.getText().toString();
        String newPasswdAgain = mEdtNewPasswdAgain.getText().toString();

        // Checks run in order and stop at the first failure, so only one toast appears.
        if (Helper.isEmpty(oldPasswd)) {
            showShortToast(getString(R.string.evrelio_toast_old_passwd_cannot_empty));
            return;
        }
        if (Helper.isEmpty(newPasswd)) {
            showShortToast(getString(R.string.evrelio_toast_new_passwd_cannot_empty));
            return;
        }
        if (Helper.isEmpty(newPasswdAgain)) {
            showShortToast(getString(R.string.evrelio_toast_new_again_passwd_cannot_empty));
            return;
        }
        // Allows 6 to 20 characters inclusive: 5 is rejected, 6 and 20 pass, and 21 is rejected.
        // Only the new password is length-checked; the old one only has to be non-empty.
        if (newPasswd.length() < 6 || newPasswd.length() > 20) {
            showShortToast(getString(R.string.evrelio_toast_passwd_length_error));
            return;
        }
        if (!newPasswd.equals(newPasswdAgain)) {
            showShortToast(getString(R.string.evrelio_toast_new_passwd_cannot_match));
            return;
        }
        // Only hashes go into the request. The progress dialog is closed in responseChangePasswd
        // or onResponseError.
        showProgressDialog();
        requestChangePasswd(MD5.md5(oldPasswd), MD5.md5(newPasswd));
    }

    private void initUI() {
        mEdtOldPasswd = findView(R.id.evrelio_edt_old_passwd);
        mEdtNewPasswd = findView(R.id.evrelio_edt_new_passwd);
        mEdtNewPasswdAgain = findView(R.id.evrelio_edt_new_passwd_again);

        View view = findView(R.id.evrelio_txv_go_change_passwd);
        view.setOnClickListener(this);
    }

    /********数据请求*********/
    private void requestChangePasswd(String passwd, String newPasswd) {
        // The first argument carries the hashed old password.
        new DataRequestCreator().setRequestApi(new EvrelioChangePasswd(passwd, newPasswd)).setResponseListener(this).commit();
    }
}
