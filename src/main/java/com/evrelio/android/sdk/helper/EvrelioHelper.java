/*
 * Static helpers with no shared state. Most wrap a single platform call or regex: package-scoped
 * broadcasts, input checks, dp-based view tweaks, money formatting, screenshots, JSON lists and
 * media-scanner requests. requestUploadFile builds an entire multipart body in memory from the
 * file's bytes, adds the DeviceInfo header from ParamsHelper and passes everything to
 * RequestHelper.send. If the file cannot be read, the same listener gets an error callback with
 * gact 7 instead of an exception.
 */
package com.evrelio.android.sdk.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.tandy.android.fw2.helper.RequestHelper;
import com.tandy.android.fw2.helper.ResponseListener;
import com.tandy.android.fw2.utils.NetworkHelper;
import com.evrelio.android.sdk.EvrelioApplication;
import com.evrelio.android.sdk.widget.BadgeView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SDK 通用工具：广播、校验、格式化、截图及文件上传
 */
public class EvrelioHelper {

    // 上传文件的请求标识
    private static final int GACT_UPLOAD_FILE = 7;
    /**
     * The upload always posts to this fixed address.
     */
    private static final String UPLOAD_FILE_URL = "https://api.gameservice.example/User/UploadFile";


    /**
     * 发送本应用内的广播，action 码放在 KEY_ACTION_CODE 中
     */
    public static void sendBroadcast(String action, int code, Context ctx) {
        sendBroadcast(action, code, ctx, null);
    }

    /**
     * 发送本应用内的广播，bundle 中的数据一并带上，action 码放在 KEY_ACTION_CODE 中
     */
    public static void sendBroadcast(String action, int code, Context ctx, Bundle bundle) {
        Intent intent = new Intent(action);
        if (null != bundle) {
            intent.putExtras(bundle);
        }
        // KEY_ACTION_CODE is written after the bundle, so it overrides any key of the same name
        // that the bundle carries.
        intent.putExtra("KEY_ACTION_CODE", code);
        // 接收器以 RECEIVER_NOT_EXPORTED 注册，广播需指定本应用包名
        intent.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(intent);
    }

    public static boolean isNetworkAvailable(Context ctx) {
        return NetworkHelper.isNetworkAvailable(ctx);
    }

    /**
     * @return 1开头的11位手机号时为 true
     */
    public static boolean isMobileNO(String mobile) {
        // matches needs the whole string to fit: a 1 followed by exactly ten digits passes, while
        // a 10-digit string or one with spaces fails.
        return null != mobile && mobile.matches("1\\d{10}");
    }

    /**
     * @return 字母开头、由字母数字下划线组成的6-20位账号时为 true
     */
    public static boolean isLegalAccount(String account) {
        // A letter first, then 5 to 19 word characters, 6 to 20 in total; \w also allows digits
        // and underscores, e.g. "a_1234" passes and "1abcde" fails.
        return null != account && account.matches("[a-zA-Z]\\w{5,19}");
    }

    /**
     * @return 由不含空格的可见字符组成的6-20位密码时为 true
     */
    public static boolean isLegalPasswd(String passwd) {
        // 0x21 to 0x7e is printable ASCII without the space, so spaces and non-ASCII characters
        // fail, e.g. "abc 123" is rejected.
        return null != passwd && passwd.matches("[\\x21-\\x7e]{6,20}");
    }

    /**
     * 在勾选框与文字之间留出5dp的间距
     */
    public static void checkBoxPadding(CheckBox checkBox) {
        int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                checkBox.getResources().getDisplayMetrics());
        // Only the left padding grows, by 5dp, so calling this twice adds 10dp.
        checkBox.setPadding(checkBox.getPaddingLeft() + space, checkBox.getPaddingTop(),
                checkBox.getPaddingRight(), checkBox.getPaddingBottom());
    }

    /**
     * @return 用于菜单图标上的8dp红点：不显示数字，只表示有更新
     */
    public static BadgeView createDot(Context ctx) {
        BadgeView dot = new BadgeView(ctx);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                ctx.getResources().getDisplayMetrics());
        // Zero text size leaves no readable count, and the minimum width and height make the 8dp
        // dot, e.g. 24px at density 3.0.
        dot.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0);
        dot.setMinWidth(size);
        dot.setMinHeight(size);
        return dot;
    }

    /**
     * @return 保留两位小数，如 5 为 "5.00"
     */
    public static String doubleFormat(double value) {
        // The pattern keeps exactly two decimals and at least one integer digit, e.g. 0.5 gives
        // "0.50" and 1234.567 gives "1234.57"; DecimalFormat rounds HALF_EVEN and uses the default
        // locale's decimal separator.
        return new DecimalFormat("######0.00").format(value);
    }

    /**
     * 用浏览器打开下载地址
     */
    public static void downApkWithBrowse(String url, Context ctx) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK allows starting from a non-Activity context such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * @return 控件当前内容的截图
     */
    public static Bitmap getScreenShot(View view) {
        // Width and height come from the last layout pass; a view that has not been laid out has
        // size 0, and createBitmap throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * @return 列表的JSON串
     */
    public static String listToString(List<?> list) {
        return new Gson().toJson(list);
    }

    /**
     * 通知媒体库扫描文件，使图库中能看到
     */
    public static void refreshGallery(String[] paths) {
        Context ctx = EvrelioApplication.getInstance();
        for (String path : paths) {
            // Each path gets its own scan broadcast through the application context; an empty
            // array sends nothing.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path)));
            ctx.sendBroadcast(intent);
        }
    }

    /**
     * 上传文件(multipart表单：Type 及文件 File)，返回内容的 Data 为文件地址；结果以 gact 7 回调
     *
     * @param type 文件类型：0-头像，1-网页选取的图片
     */
    public static void requestUploadFile(int type, File file, ResponseListener listener) {
        // The boundary includes the current time, which makes a clash with the file's bytes
        // unlikely.
        String boundary = "----EvrelioBoundary" + System.currentTimeMillis();
        byte[] body;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Part order is the Type field, then File with the file's own name and a generic
            // octet-stream type; each header block ends with the blank line that multipart
            // requires.
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"Type\"\r\n\r\n"
                    + type + "\r\n"
                    + "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"File\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // The whole file is copied into memory in 8 KB chunks, so memory use grows with file
            // size; try-with-resources closes the stream even on error.
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // The closing delimiter carries the trailing "--" that ends the form.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            body = out.toByteArray();
        } catch (IOException e) {
            // A missing or unreadable file becomes an error callback with gact 7 and a null
            // response, and no request is sent.
            listener.onResponseError(GACT_UPLOAD_FILE, null, new VolleyError(e));
            return;
        }

        Map<String, String> headers = new HashMap<String, String>();
        // Built from the SDK singleton's state at the moment of the call.
        headers.put("DeviceInfo", ParamsHelper.getHttpHeader());
        // 上传不重试，超时与其它请求相同(5分钟)
        RequestHelper.send(Request.Method.POST, UPLOAD_FILE_URL, "multipart/form-data; boundary=" + boundary,
                body, headers, 300000, GACT_UPLOAD_FILE, listener);
    }
}
