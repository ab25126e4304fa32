/*
 * Gives page fragments shared behaviour: once the view exists it fills in the title from
 * setPagerTitle, wires the back button and routes empty-view taps to retryRequest. Permission
 * results are passed to EasyPermissions, which calls back into this class; a permanently denied
 * permission brings up a settings dialog, and coming back from it shows a retry toast. Toasts and
 * the progress dialog run on the UI thread through the activity captured in onAttach.
 */
package com.evrelio.android.sdk.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.tandy.android.fw2.helper.ResponseListener;
import com.tandy.android.fw2.utils.Helper;
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.helper.SwitchHelper;

import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * <p>Description: fragment基类</p>
 */
public class BaseFragment extends SupportFragment implements ResponseListener, EasyPermissions.PermissionCallbacks {

	public static final String TAG = BaseFragment.class.getSimpleName();

	private Toast mToast;//Toast
	private Dialog mProgressDialog;//进度框
	/**
	 * Set in onAttach; showToast, showProgressDialog and dismissProgressDialog use it without a
	 * null check, so call them only while the fragment is attached.
	 */
	public Activity mActivity;

	public static final int RC_READ_PHONE_STATE_0 = 120;//获取设备信息，第1次
	public static final int RC_READ_PHONE_STATE_1 = 121;//获取设备信息，第2次
	public static final int RC_READ_PHONE_STATE_2 = 122;//获取设备信息，第3次
	public static final int RC_WR_EXTERNAL_STORAGE = 123;//读写SD卡
	/**
	 * Given to the settings dialog as its request code and matched in onActivityResult to detect
	 * the return from the settings screen.
	 */
	public static final int RC_SETTINGS_SCREEN = 125;//启动设置界面

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = (Activity) context;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initBaseData();
		initEmptyViewUI();
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {

	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {

		// （Optional） 检查是否用户拒绝过权限并且选择 "Never ask again.
		if (EasyPermissions.somePermissionPermanentlyDenied(BaseFragment.this, perms)) {
			// The dialog appears only when at least one denied permission was denied permanently;
			// for ordinary denials nothing happens here.
			new AppSettingsDialog.Builder(BaseFragment.this, getString(R.string.evrelio_permisssion_msg_settings_dialog))
					.setTitle(getString(R.string.evrelio_permisssion_title_settings_dialog))
					.setPositiveButton(getString(R.string.evrelio_permission_button_setting))
					.setNegativeButton(getString(R.string.evrelio_permission_button_cancle), null)
					.setRequestCode(RC_SETTINGS_SCREEN)
					.build()
					.show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		if (requestCode == RC_SETTINGS_SCREEN) {//从setting界面回来时，提示重试
			showShortToast(getString(R.string.evrelio_permission_retry));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// After the platform call, the raw result is passed to EasyPermissions, which maps it to
		// onPermissionsGranted or onPermissionsDenied on this fragment.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// 将请求结果传递EasyPermission库处理
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public boolean onResponseSuccess(int gact, String response, Object... extras) {
		// The base network response hooks return false; subclasses that issue requests override
		// them.
		return false;
	}

	@Override
	public boolean onResponseError(int gact, String response, VolleyError error, Object... extras) {
		return false;
	}

	private void initBaseData() {
		// The title is written only when setPagerTitle returns text and the layout contains the
		// title view, so pages without a header are skipped without error.
		if (Helper.isNotEmpty(setPagerTitle())) {
			TextView txvPagerTitle = findView(R.id.evrelio_txv_pager_title);
			if (Helper.isNotNull(txvPagerTitle)) {
				txvPagerTitle.setText(setPagerTitle());
			}
		}

		setPagerBack();
	}

	/**
	 * 初始化空页面相关UI、配置监听
	 */
	public void initEmptyViewUI() {
		// Both empty-view children are optional; mEmptyListener is initialised when the fragment
		// is constructed, so it is already set when this runs from onViewCreated.
		mTxvRetry = findView(R.id.emptyView_errorText);
		TextView txvEmpty = findView(R.id.emptyView_empty_error);
		if (Helper.isNotNull(mTxvRetry)) {
			mTxvRetry.setOnClickListener(mEmptyListener);
		}

		if (Helper.isNotNull(txvEmpty)) {
			txvEmpty.setOnClickListener(mEmptyListener);
		}
	}

	public String setPagerTitle() {
		return "";
	}

	/**
	 * 设置页面顶部返回键
	 */
	public void setPagerBack() {
		ImageView imvPagerBack = findView(R.id.evrelio_imv_pager_back);
		if (Helper.isNotNull(imvPagerBack)) {
			imvPagerBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The keyboard is hidden before navigating; with no previous fragment in the
					// stack the whole host activity is finished, otherwise only this fragment is
					// popped.
					hideKeyboard();
					SupportFragment supportFragment = getPreFragment();
					if (Helper.isNull(supportFragment)) {
						finish();
					} else {
						pop();
					}
				}
			});
		}
	}

	/**
	 * 隐藏键盘
	 */
	public void hideKeyboard() {
		if (Helper.isNotNull(mActivity)) {
			View view = mActivity.getCurrentFocus();
			if (Helper.isNotNull(view)) {
				if (Helper.isNotNull(view.getWindowToken())) {
					InputMethodManager imm = (InputMethodManager) EvrelioApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		}
	}


	/**
	 * 关闭页面
	 */
	public void finish() {
		if (Helper.isNull(mActivity)) {
			return;
		}
		mActivity.finish();
	}

	/**
	 * 长显示
	 *
	 * @param msg
	 */
	public void showLongToast(String msg) {
		showToast(msg, Toast.LENGTH_LONG);
	}

	/**
	 * 短显示
	 *
	 * @param msg
	 */
	public void showShortToast(String msg) {
		showToast(msg, Toast.LENGTH_SHORT);
	}

	public void showToast(final String msg, final int period) {

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A new Toast with the custom centred layout is built on each call, and mToast
				// keeps only the latest one.
				mToast = new Toast(mActivity);
				View view = LayoutInflater.from(mActivity).inflate(R.layout.evrelio_view_toast, null);
				TextView tv = (TextView) view.findViewById(R.id.evrelio_txv_toast_message);
				tv.setText(msg);
				mToast.setView(view);
				mToast.setDuration(period);
				mToast.setGravity(Gravity.CENTER, 0, 0);
				mToast.show();
			}
		});
	}


	/**
	 * 显示等待框
	 */
	public void showProgressDialog() {

		// Dismissing first keeps an older dialog from being left showing once mProgressDialog is
		// replaced; runOnUiThread runs both steps at once on the UI thread and otherwise queues
		// them in call order.
		dismissProgressDialog();
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mActivity == null || mActivity.isFinishing()) {
					return;
				}

				mProgressDialog = new Dialog(mActivity, R.style.evrelio_progress_dialog);
				mProgressDialog.setContentView(R.layout.evrelio_progress_dialog);
				// Not cancelable, so the dialog stays until dismissProgressDialog closes it.
				mProgressDialog.setCancelable(false);

				// 重新设定dialog布局
				Window dialogWindow = mProgressDialog.getWindow();
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();

				dialogWindow.setGravity(Gravity.CENTER);
				// The attributes are written back unchanged after the gravity is set, and the
				// transparent background leaves only the layout's own content visible.
				dialogWindow.setAttributes(lp);
				mProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
				// 展示dialog
				mProgressDialog.show();
			}
		});

	}

	/**
	 * 关闭等待框
	 */
	public void dismissProgressDialog() {

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					// Once the activity is destroyed its window is gone, so the dialog is left
					// alone and the reference is kept.
					if (!mActivity.isDestroyed()) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				}
			}
		});
	}

	/**
	 * 查找控件
	 *
	 * @param resId
	 * @param <T>
	 * @return
	 */
	public <T extends View> T findView(int resId) {

		// Goes through getView(), so call it only between onViewCreated and the view's
		// destruction; the cast is unchecked, so a wrong target type fails at the caller's
		// assignment.
		return (T) getView().findViewById(resId);
	}

	/**
	 * 跳转到登录界面
	 */
	public void goLogin() {
		SwitchHelper.switchToLogin(EvrelioApplication.getInstance());
		finish();
	}

	/**
	 * 空页面点击事件监听
	 */
	private View.OnClickListener mEmptyListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.emptyView_errorText:
				case R.id.emptyView_empty_error:
					retryRequest();
					break;
				default:
					break;
			}
		}
	};
	TextView mTxvRetry;

	/**
	 * 重试请求
	 */
	public void retryRequest() {

	}
}
