// Small stand-in for the runtime-permission helper library's AppSettingsDialog (the library is not served); not the original code.
package pub.devrel.easypermissions;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 引导用户去应用详情设置页打开权限的对话框; 从设置页回来时 fragment 的 onActivityResult 收到 requestCode
 */
public class AppSettingsDialog {

    private final Builder mBuilder;

    private AppSettingsDialog(Builder builder) {
        mBuilder = builder;
    }

    public void show() {
        final Fragment fragment = mBuilder.mFragment;
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(mBuilder.mTitle)
                .setMessage(mBuilder.mRationale)
                .setCancelable(false)
                .setPositiveButton(mBuilder.mPositiveButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", fragment.getActivity().getPackageName(), null));
                        fragment.startActivityForResult(intent, mBuilder.mRequestCode);
                    }
                })
                .setNegativeButton(mBuilder.mNegativeButton, mBuilder.mNegativeListener)
                .show();
    }

    public static class Builder {

        private final Fragment mFragment;
        private final String mRationale;
        private String mTitle;
        private String mPositiveButton;
        private String mNegativeButton;
        private DialogInterface.OnClickListener mNegativeListener;
        /**
         * Unlike the library's builder, which falls back to a default request code and default
         * title and button texts, this stub leaves the request code at 0 and the title and button
         * texts null when their setters are not called.
         */
        private int mRequestCode;

        public Builder(Fragment fragment, String rationale) {
            mFragment = fragment;
            mRationale = rationale;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setPositiveButton(String text) {
            mPositiveButton = text;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            mNegativeListener = listener;
            mNegativeButton = text;
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            mRequestCode = requestCode;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(this);
        }
    }
}
