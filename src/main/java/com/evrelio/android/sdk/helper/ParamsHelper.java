/*
 * Turns the SDK singleton's state and a parameter map into the parts of a signed request: a
 * URL-encoded JSON DeviceInfo header, two MD5 signatures that append the app key to the map's
 * contents, and the final parameter string with a Sign field. Each method walks the map in its
 * iteration order, so callers need an ordered map and must use the same one for signing and for
 * getRequestParams, or the signature will not match the string. Null values count as empty strings
 * throughout.
 */
package com.evrelio.android.sdk.helper;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tandy.android.fw2.utils.encrypt.MD5;
import com.evrelio.android.sdk.Evrelio;
import com.evrelio.android.sdk.entity.EvrelioInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 请求参数、签名及请求头
 */
public class ParamsHelper {

    /**
     * @return DeviceInfo请求头：游戏、角色、用户及设备信息(JSON,经URL编码)
     */
    public static String getHttpHeader() {
        Evrelio evrelio = Evrelio.getInstance();
        // The base fields come from EvrelioInfo's builder; Gson turns that object into a JSON tree
        // so further properties can be added alongside them.
        EvrelioInfo info = new EvrelioInfo.Builder(evrelio.getPID()).chid(evrelio.getCHID())
                .roleCode(evrelio.getRoleCode()).roleName(evrelio.getRoleName())
                .areaName(evrelio.getAreaName()).areaCode(evrelio.getAreaCode())
                .promoteID(evrelio.getPromoteID()).appKey(evrelio.getAppKey()).build();
        JsonObject json = new Gson().toJsonTree(info).getAsJsonObject();
        // addProperty with a null value stores JSON null, so unset user or token fields still
        // appear as keys.
        json.addProperty("UserID", evrelio.getUserId());
        json.addProperty("UserToken", evrelio.getUserToken());
        json.addProperty("SignID", evrelio.getSignId());
        json.addProperty("AppVer", evrelio.getAppVer());
        json.addProperty("AppVerNo", evrelio.getAppVerNo());
        json.addProperty("GameVer", evrelio.getmGameVer());
        json.addProperty("GameVerNo", evrelio.getmGameVerNo());
        json.addProperty("PackageName", evrelio.getPackageName());
        json.addProperty("Model", Build.MODEL);
        json.addProperty("OsVer", Build.VERSION.RELEASE);
        // URL-encoded as UTF-8 so the JSON fits in a header value; spaces become '+'.
        return encode(json.toString());
    }

    /**
     * @return 签名：按参数顺序拼接的 key=value&... 加上 &AppKey=游戏标识 的MD5
     */
    public static String getSignatureMD5(Map<String, String> paramsMap) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            // Values are signed raw, before URL encoding, e.g. {a=1, b=null} with app key K hashes
            // "a=1&b=&AppKey=K".
            sb.append(entry.getKey()).append('=').append(valueOf(entry.getValue())).append('&');
        }
        sb.append("AppKey=").append(valueOf(Evrelio.getInstance().getAppKey()));
        return MD5.md5(sb.toString());
    }

    /**
     * @return 游戏服务端签名：按参数顺序拼接的值加上游戏标识的MD5
     */
    public static String getValuesSignatureMD5(Map<String, String> paramsMap) {
        StringBuilder sb = new StringBuilder();
        for (String value : paramsMap.values()) {
            // Only the values are joined, with no keys or separators, e.g. {a=1, b=2} with app key
            // K hashes "12K".
            sb.append(valueOf(value));
        }
        sb.append(valueOf(Evrelio.getInstance().getAppKey()));
        return MD5.md5(sb.toString());
    }

    /**
     * @return 请求参数串 key=value&...&Sign=签名，值经URL编码
     */
    public static String getRequestParams(Map<String, String> paramsMap, String sign) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            // Values are encoded and keys are not, and the sign is appended as given, e.g. {name=a
            // b} gives "name=a+b&Sign=" followed by the sign.
            sb.append(entry.getKey()).append('=').append(encode(valueOf(entry.getValue()))).append('&');
        }
        sb.append("Sign=").append(sign);
        return sb.toString();
    }

    private static String valueOf(String value) {
        // Maps null to an empty string, so a null value signs and encodes the same way as an empty
        // one.
        return null == value ? "" : value;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this fallback to the raw value is not expected to
            // run.
            return value;
        }
    }
}
