/*
 * Shows the screen that follows a successful registration: onCreate reads the account and the
 * registered-game count from the arguments, and onViewCreated puts them into two text views. The
 * save button takes a screenshot of the root view and writes it as a PNG into DCIM on external
 * storage on a background thread. It then adds the file to the media store and asks for a gallery
 * rescan. The other button reports login success through Evrelio and closes the screen, and the
 * back key is consumed so it cannot leave the screen.
 */
package com.evrelio.android.sdk.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tandy.android.fw2.utils.Helper;
import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.Evrelio;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.base.BaseFragment;
import com.evrelio.android.sdk.helper.EvrelioHelper;
import com.evrelio.android.sdk.text.SimpleText;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class EvrelioRegisterSuccessFragment extends BaseFragment
        implements View.OnClickListener {

    private String mAccout;
    private int mRegisterCount;

    /**
     * @param registerCount 注册了多少游戏
     */
    public static EvrelioRegisterSuccessFragment newInstance(String accout, int registerCount) {
        // These keys must match the ones obtainParams reads back.
        Bundle args = new Bundle();
        args.putString("KEY_ACCOUT", accout);
        args.putInt("KEY_REGISTER_COUNT", registerCount);
        EvrelioRegisterSuccessFragment fragment = new EvrelioRegisterSuccessFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onViewCreated, so initUI already sees the account and count.
        obtainParams();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.evrelio_frag_register_success, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // findView needs the inflated layout, so the UI is set up here and not in onCreate.
        initUI();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.evrelio_txv_register_save) {
            saveToPhoto();
        } else if (viewId == R.id.evrelio_txv_register_i_know) {
            // Login success is reported before finish, while the fragment is still attached.
            Evrelio.getInstance().sendLoginSuccess();
            finish();
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        // Returning true marks the back press as handled, so only the button closes this screen.
        return true;
    }

    private class SavePicToFileTask extends AsyncTask<Bitmap, Void, String> {

        @Override
        protected String doInBackground(Bitmap... params) {
            // Only the first bitmap passed to execute is saved.
            Bitmap picToSave = params[0];
            // The empty string is the failure result; the absolute file path is the success
            // result.
            String path = "";

            String filePath = null;
            String fileName = null;

            if (Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED)) {
                filePath = Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + File.separator + Environment.DIRECTORY_DCIM;
                // A random UUID name means repeated saves never overwrite an earlier picture.
                fileName = UUID.randomUUID().toString() + ".png";
                File file = null;
                FileOutputStream fos = null;
                boolean written = false;
                try {
                    file = new File(filePath, fileName);

                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }

                    fos = new FileOutputStream(file);
                    // PNG is lossless, so the quality of 100 has no effect; compress returns false
                    // if encoding fails.
                    written = picToSave.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while opening or writing clears the flag, so the finally block
                    // returns the empty path.
                    written = false;
                } finally {
                    try {
                        // fos stays null when the file could not be opened, so there is nothing to
                        // close.
                        if (Helper.isNotNull(fos)) {
                            fos.close();
                        }
                        // Nothing was written, so the picture is not registered and no success
                        // is shown.
                        if (!written) {
                            return path;
                        }
                        // Save the image file information in the database, the general gallery application will automatically search for the added image file.
                        try {
                            // A FileNotFoundException here is only logged, so the rescan and the
                            // toast still happen.
                            MediaStore.Images.Media.insertImage(mActivity.getContentResolver(),
                                    file.getAbsolutePath(), fileName, null);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        // To send a broadcast, to trigger a scan of the album application external storage, to make sure you can see the images in the gallery appeared later.
                        EvrelioHelper.refreshGallery(new String[]{file.getAbsolutePath()});
                        showShortToast(getString(R.string.evrelio_toast_view_save_to_photo));
                        return file.getAbsolutePath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Without mounted storage nothing is written and the user gets a toast instead.
                showShortToast(getString(R.string.evrelio_toast_not_media_mounted));
            }
            return path;
        }
    }

    private void saveToPhoto() {
        // The screenshot shows the root view as it looks at the moment of the tap.
        Bitmap bitmap = EvrelioHelper.getScreenShot(findView(R.id.evrelio_register_success_root));
        // An AsyncTask can run only once, so each tap creates a new task.
        new SavePicToFileTask().execute(bitmap);
    }

    private void initUI() {

        TextView txvRegisterCount = findView(R.id.evrelio_txv_register_count);
        // 您成功注册了**款游戏
        txvRegisterCount.setText(String.format(getString(R.string.evrelio_lable_register_success_register), mRegisterCount));

        TextView txvAccout = findView(R.id.evrelio_txv_register_accout);
        // 您的**账号是您远在世界各地的好友找到您的唯一方式，请牢记！
        String autoAccoutTipstext = String.format(getString(R.string.evrelio_lable_register_success_accout), mAccout);
        // The whole text is first coloured with the default black, then only the first occurrence
        // of the account is turned blue.
        SimpleText accoutText = SimpleText.create(EvrelioApplication.getInstance(), autoAccoutTipstext)
                .textColor(R.color.evrelio_balck_text_default).first(mAccout).textColor(R.color.evrelio_blue);
        accoutText.linkify(txvAccout);
        txvAccout.setText(accoutText);

        findView(R.id.evrelio_txv_register_save).setOnClickListener(this);
        findView(R.id.evrelio_txv_register_i_know).setOnClickListener(this);
    }

    private void obtainParams() {
        Bundle bundle = getArguments();
        // Without arguments the account stays null and the count stays 0.
        if (Helper.isNotNull(bundle)) {
            mAccout = bundle.getString("KEY_ACCOUT");
            mRegisterCount = bundle.getInt("KEY_REGISTER_COUNT");
        }
    }

}
