/*
 * Sign-in screen that pre-fills the account form from a locally stored user list, logs in over the
 * network, and on success records the account and closes itself. Startup runs from initUI to
 * initUserListTask and, once storage access is granted, to initUserList and fillUserText. The
 * login button runs from goLoginNowTask to goLoginNow and requestLoginTask, which sends the
 * request only once phone-state permission is held. The reply comes back through onResponseSuccess
 * to responseLogin. The edit texts and check boxes are shared state: responseLogin reads them when
 * the reply arrives, not when the button was pressed.
 */
package com.evrelio.android.sdk.fragment;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.tandy.android.fw2.utils.Helper;
import com.tandy.android.fw2.utils.JsonHelper;
import com.tandy.android.fw2.utils.encrypt.MD5;
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.Evrelio;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.base.BaseFragment;
import com.evrelio.android.sdk.data.DataRequestCreator;
import com.evrelio.android.sdk.data.EvrelioLoginAccount;
import com.evrelio.android.sdk.entity.BaseEntity;
import com.evrelio.android.sdk.entity.SdcardUserEntity;
import com.evrelio.android.sdk.entity.UserRegisterEntity;
import com.evrelio.android.sdk.helper.SdcardUserHelper;
import com.evrelio.android.sdk.helper.EvrelioHelper;
import com.evrelio.android.sdk.popup.RelativePopupWindow;
import com.evrelio.android.sdk.popup.UserListPopupWindow;
import com.evrelio.android.sdk.widget.RoundButton;
import com.evrelio.android.sdk.widget.EvrelioClearEditText;

import java.util.ArrayList;
import java.util.Date;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class EvrelioLoginFragment extends BaseFragment implements View.OnClickListener, UserListPopupWindow.UserListItemClickListener, EasyPermissions.PermissionCallbacks {
    private static final int RC_WR_EXTERNAL_STORAGE_USER = 0x7c;

    private EvrelioClearEditText mEdtUser, mEdtPasswd;
    private ImageView mImvUserArrow;
    private CheckBox mChRememberPasswd, mChAutoLogin;
    private RoundButton mTxvGoLogin;
    private UserListPopupWindow mUserListPop;
    /**
     * Holds the stored accounts loaded by initUserList; it is cleared and refilled on each load.
     */
    private ArrayList<SdcardUserEntity> mUserList = new ArrayList<SdcardUserEntity>();

    /**
     * Attaches an empty argument Bundle; the fragment takes no parameters.
     */
    public static EvrelioLoginFragment newInstance() {
        Bundle args = new Bundle();
        EvrelioLoginFragment fragment = new EvrelioLoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evrelio_frag_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before initUserListTask, because loading the list writes into them
        // straight away.
        initUI();
        initUserListTask();
    }

    @Override
    public boolean onResponseSuccess(int gact, String response, Object... extras) {
        // Every success reply is treated as a login reply, since requestLogin is the only request
        // this fragment sends.
        responseLogin(response);
        return super.onResponseSuccess(gact, response, extras);
    }

    @Override
    public boolean onResponseError(int gact, String response, VolleyError error, Object... extras) {
        // Closes the dialog opened in goLoginNow, so a network failure does not leave the screen
        // blocked.
        dismissProgressDialog();
        return super.onResponseError(gact, response, error, extras);
    }

    @Override
    public void onUserListItemClick(SdcardUserEntity entity) {
        if (Helper.isNotNull(entity)) {
            fillUserText(entity);
        }
    }

    @Override
    public void onUserListItemDelete(SdcardUserEntity entity, int leftCount) {
        // Hides the drop-down arrow once the popup reports that no stored account is left.
        if (leftCount == 0) {
            mImvUserArrow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.evrelio_txv_go_login) {
            goLoginNowTask();
        } else if (viewId == R.id.evrelio_txv_register_mobile) {
            start(EvrelioRegisterMobileFragment.newInstance());
        } else if (viewId == R.id.evrelio_txv_register_quick) {
            start(EvrelioRegisterAutoFragment.newInstance());
        } else if (viewId == R.id.evrelio_txv_forget_passwd) {
            start(EvrelioForgetPasswdFragment.newInstance());
        } else if (viewId == R.id.evrelio_imv_user_arrow) {
            showUserList();
        }
    }

    /**
     * Toggles the account popup, creating it lazily on first use. At that point the input row has
     * been laid out, so its width is known and the popup matches it. The current account text is
     * passed in before showing, so the popup can tell which entry is in use.
     */
    private void showUserList() {
        if (Helper.isNull(mUserListPop)) {
            mUserListPop = new UserListPopupWindow(mActivity, findView(R.id.evrelio_lin_user_input).getWidth());
            mUserListPop.setOnUserListItemClickListener(this);
        }
        if (!mUserListPop.isShowing()) {
            String accout = mEdtUser.getText().toString();
            if (Helper.isNotEmpty(accout)) {
                mUserListPop.setCurrentAccout(accout);
            }
            mUserListPop.showOnAnchor(findView(R.id.evrelio_lin_user_input), RelativePopupWindow.VERTICAL_BELOW, RelativePopupWindow.HORIZONTAL_ALIGN_LEFT);
        } else {
            mUserListPop.dismiss();
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        // Reports the back press as consumed, so this screen cannot be left with the back key.
        return true;
    }

    /**
     * Runs from onViewCreated and again after the storage permission is granted. If permission is
     * denied, the form simply stays empty.
     */
    @AfterPermissionGranted(RC_WR_EXTERNAL_STORAGE_USER)
    public void initUserListTask() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), perms)) {
            initUserList();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_write_external_storge), RC_WR_EXTERNAL_STORAGE_USER, perms);
        }
    }

    private void initUserList() {
        mUserList.clear();
        // The helper returns accounts ordered by update time, and the first entry of that order is
        // the one filled in.
        mUserList.addAll(SdcardUserHelper.getInstance().getUserListOrderForUpdateTime());
        if (Helper.isEmpty(mUserList)) {
            // With no stored accounts, the arrow is hidden and the fields are left blank.
            mImvUserArrow.setVisibility(View.GONE);
            return;
        }
        SdcardUserEntity lastUserEntity = mUserList.get(0);
        fillUserText(lastUserEntity);
    }

    /**
     * Copies a stored account into the form. The remember box is checked only when the record
     * holds a non-empty password, and an empty one clears the password field. For example, a
     * record saved with remember off has no password, so it loads with a blank password and the
     * box unchecked.
     */
    private void fillUserText(SdcardUserEntity userEntity) {
        mEdtUser.setText(userEntity.getUser());
        String passwd = userEntity.getPasswd();
        if (Helper.isNotEmpty(passwd)) {
            mEdtPasswd.setText(passwd);
            mChRememberPasswd.setChecked(true);
        } else {
            mEdtPasswd.setText("");
            mChRememberPasswd.setChecked(false);
        }
        mChAutoLogin.setChecked(userEntity.isAutoLogin());
    }

    @AfterPermissionGranted(RC_WR_EXTERNAL_STORAGE)
    public void goLoginNowTask() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), perms)) {
            goLoginNow();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_write_external_storge), RC_WR_EXTERNAL_STORAGE, perms);
        }
    }

    @AfterPermissionGranted(RC_READ_PHONE_STATE_0)
    private void goLoginNow() {
        // Both fields are validated before the progress dialog appears, so a rejected form never
        // opens a dialog that would need closing.
        String accout = mEdtUser.getText().toString();
        String passwd = mEdtPasswd.getText().toString();
        if (Helper.isEmpty(accout)) {
            showShortToast(getString(R.string.evrelio_toast_account_cannot_empty));
            return;
        }
        if (Helper.isEmpty(passwd)) {
            showShortToast(getString(R.string.evrelio_toast_passwd_cannot_empty));
            return;
        }
        showProgressDialog();
        if (EvrelioHelper.isMobileNO(accout)) {
            //手机
            requestLoginTask("1", accout, MD5.md5(passwd));
        } else {
            // The type code is "1" when EvrelioHelper.isMobileNO accepts the account and "2"
            // otherwise. Either way, only the MD5 digest of the password is sent, never the typed
            // text.
            requestLoginTask("2", accout, MD5.md5(passwd));
        }
    }

    private void initUI() {
        mEdtUser = findView(R.id.evrelio_edt_user);
        mEdtPasswd = findView(R.id.evrelio_edt_passwd);
        mImvUserArrow = findView(R.id.evrelio_imv_user_arrow);
        mChRememberPasswd = findView(R.id.evrelio_cb_remenber_passwd);
        mChAutoLogin = findView(R.id.evrelio_cb_auto_login);
        mChRememberPasswd = findView(R.id.evrelio_cb_remenber_passwd);
        mChAutoLogin = findView(R.id.evrelio_cb_auto_login);

        mImvUserArrow.setOnClickListener(this);
        findView(R.id.evrelio_txv_go_login).setOnClickListener(this);
        findView(R.id.evrelio_txv_register_mobile).setOnClickListener(this);
        findView(R.id.evrelio_txv_register_quick).setOnClickListener(this);
        findView(R.id.evrelio_txv_forget_passwd).setOnClickListener(this);

        //更新checkbox的padding
        EvrelioHelper.checkBoxPadding(mChRememberPasswd);
        EvrelioHelper.checkBoxPadding(mChAutoLogin);
    }

    /**
     * A result code of "0" means success; any other code only shows the server message and keeps
     * the screen open. On success, the returned user is cached as the login session and a storage
     * record is built from the current form state.
     */
    private void responseLogin(String response) {
        dismissProgressDialog();
        BaseEntity<UserRegisterEntity> baseEntity = JsonHelper.fromJson(response, new TypeToken<BaseEntity<UserRegisterEntity>>() {
        }.getType());
        String resultCode = baseEntity.getResultCode();
        String resultMessage = baseEntity.getResultMessage();

        if ("0".equals(resultCode)) {
            UserRegisterEntity userRegisterEntity = baseEntity.getData();

            //保存登录缓存
            Evrelio.getInstance().saveLoginInfo(userRegisterEntity);

            //保存缓存到sdcard
            SdcardUserEntity sdcardUserEntity = new SdcardUserEntity();
            sdcardUserEntity.setUserId(userRegisterEntity.getUserID());
            sdcardUserEntity.setUser(mEdtUser.getText().toString());
            // The password is stored as typed, and only when remember is checked. Otherwise it
            // stays unset, which fillUserText later treats as "not remembered".
            if (mChRememberPasswd.isChecked()) {
                sdcardUserEntity.setPasswd(mEdtPasswd.getText().toString());
            }
            sdcardUserEntity.setAutoLogin(mChAutoLogin.isChecked());
            // The current time in milliseconds becomes the record's update time, which sets its
            // place in the update-time ordering used by initUserList.
            sdcardUserEntity.setUpdatetime(new Date().getTime());
            SdcardUserHelper.getInstance().saveUserListForStorage(sdcardUserEntity);

            showShortToast(resultMessage);

            //登录成功，通知外部
            Evrelio.getInstance().sendLoginSuccess();

            //关掉页面
            finish();
        } else {
            showShortToast(resultMessage);
        }
    }

    private void requestLogin(String userType, String accout, String passwd) {
        new DataRequestCreator().setRequestApi(new EvrelioLoginAccount(userType, accout, passwd)).setResponseListener(this).commit();
    }

    /**
     * Without phone-state permission, no request goes out. The dialog is therefore dismissed
     * before prompting, and after the grant goLoginNow runs again, re-reading the fields.
     */
    private void requestLoginTask(String userType, String accout, String passwd) {
        if (EasyPermissions.hasPermissions(EvrelioApplication.getInstance(), Manifest.permission.READ_PHONE_STATE)) {
            requestLogin(userType, accout, passwd);
        } else {
            dismissProgressDialog();
            EasyPermissions.requestPermissions(this, getString(R.string.evrelio_permission_read_phone_state), RC_READ_PHONE_STATE_0, Manifest.permission.READ_PHONE_STATE);
        }
    }
}
