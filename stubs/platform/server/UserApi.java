// Stand-in for the platform's server, used by the tests and the example app; not the real server.
// This part answers the account requests: register, login, SMS codes, phone, password, token, upload.
package platform.server;

import com.tandy.android.fw2.utils.encrypt.MD5;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static platform.server.PlatformServer.answer;

/**
 * 账号相关请求
 */
class UserApi {

    private final PlatformServer server;

    UserApi(PlatformServer server) {
        this.server = server;
    }

    /** 一个未被使用的账号名 */
    Object autoAccount() {
        String name;
        do {
            name = "ev" + (10000000 + server.random.nextInt(90000000));
        } while (null != server.findUser(name));
        return answer("0", "", name);
    }

    /** UserType 2: 账号+密码；1: 手机号+密码+验证码 */
    Object register(PlatformServer.Call call) {
        String type = call.get("UserType");
        String account = call.get("Account");
        String password = call.get("Password");
        if (account.isEmpty() || password.isEmpty()) {
            return answer("InputError", "账号和密码不能为空", null);
        }
        if (null != server.findUser(account)) {
            return answer("InputError", "1".equals(type) ? "该手机号已注册" : "该账号已存在", null);
        }
        if ("1".equals(type)) {
            if (!useSms(account, call.get("CaptchaNo"))) {
                return answer("InputError", "验证码错误", null);
            }
        } else if (!"2".equals(type)) {
            return answer("InputError", "注册类型错误", null);
        }
        PlatformServer.Account user = server.newAccount(account, password);
        user.registerIp = call.ip();
        if ("1".equals(type)) {
            user.phone = account;
        }
        return signIn(user, call, true, "注册成功");
    }

    /** UserType 2: 账号登录；1: 手机号登录 */
    Object login(PlatformServer.Call call) {
        String account = call.get("Account");
        PlatformServer.Account found = null;
        for (PlatformServer.Account user : server.accounts) {
            if ("1".equals(call.get("UserType")) ? user.phone.equals(account) : user.account.equals(account)) {
                found = user;
            }
        }
        if (null == found || account.isEmpty() || !found.password.equals(call.get("Password"))) {
            return answer("InputError", "账号或密码错误", null);
        }
        return signIn(found, call, true, "登录成功");
    }

    /** 自动登录：UserID 与 AutoCode 仍相符时发新凭证 */
    Object loginAuto(PlatformServer.Call call) {
        PlatformServer.Account user = server.byId(call.get("UserID"));
        if (null == user || user.autoCode.isEmpty() || !user.autoCode.equals(call.get("AutoCode"))) {
            return answer("ReLogin", "自动登录已失效，请重新登录", null);
        }
        return signIn(user, call, false, "登录成功");
    }

    Object userInfo(PlatformServer.Call call) {
        PlatformServer.Account user = call.user;
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("Account", user.account);
        info.put("Phone", user.phone);
        info.put("NickName", user.nickName);
        info.put("Sex", 0);
        info.put("GoldValue", user.gold);
        info.put("Email", "");
        info.put("Sign", "");
        info.put("FaceUrl", user.faceUrl);
        info.put("QQ", "");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("UserInfo", info);
        if (!server.menuHot.isEmpty()) { // no hot info when no menu has a time
            data.put("MenuHot", new HashMap<>(server.menuHot));
        }
        return answer("0", "", data);
    }

    /** 发送6位随机验证码 */
    Object phoneShort(PlatformServer.Call call) {
        String phone = call.get("Phone");
        if (!phone.matches("1\\d{10}")) {
            return answer("InputError", "手机号格式不正确", null);
        }
        String code = String.format("%06d", server.random.nextInt(1000000));
        server.smsSent.put(phone, code);
        server.smsValid.put(phone, code);
        return answer("0", "验证码已发送", null);
    }

    /** 绑定手机；已绑定时须先通过原手机验证(CheckChangePhone) */
    Object bindPhone(PlatformServer.Call call) {
        PlatformServer.Account user = call.user;
        String phone = call.get("Phone");
        if (!user.phone.isEmpty() && !user.phoneChecked) {
            return answer("InputError", "请先验证原手机号", null);
        }
        PlatformServer.Account other = server.findUser(phone);
        if (phone.isEmpty() || (null != other && other != user)) {
            return answer("InputError", "该手机号已被使用", null);
        }
        if (!useSms(phone, call.get("CaptchaNo"))) {
            return answer("InputError", "验证码错误", null);
        }
        user.phone = phone;
        user.phoneChecked = false;
        return answer("0", "绑定成功", null);
    }

    /** 用发到原手机的验证码确认换绑 */
    Object checkChangePhone(PlatformServer.Call call) {
        PlatformServer.Account user = call.user;
        if (user.phone.isEmpty()) {
            return answer("InputError", "尚未绑定手机号", null);
        }
        if (!useSms(user.phone, call.get("CaptchaNo"))) {
            return answer("InputError", "验证码错误", null);
        }
        user.phoneChecked = true;
        return answer("0", "验证成功", null);
    }

    Object forgotPassword(PlatformServer.Call call) {
        String phone = call.get("Phone");
        PlatformServer.Account user = null;
        for (PlatformServer.Account item : server.accounts) {
            if (!phone.isEmpty() && item.phone.equals(phone)) {
                user = item;
            }
        }
        if (null == user) {
            return answer("InputError", "该手机号未绑定账号", null);
        }
        if (call.get("Password").isEmpty() || !useSms(phone, call.get("CaptchaNo"))) {
            return answer("InputError", "验证码错误", null);
        }
        user.password = call.get("Password");
        // 密码变了，旧的凭证和自动登录都不再有效
        user.token = "";
        user.autoCode = "";
        return answer("0", "密码已重置，请重新登录", null);
    }

    Object changePassword(PlatformServer.Call call) {
        PlatformServer.Account user = call.user;
        if (!user.password.equals(call.get("OldPassword"))) {
            return answer("InputError", "原密码错误", null);
        }
        if (call.get("NewPassword").isEmpty()) {
            return answer("InputError", "新密码不能为空", null);
        }
        user.password = call.get("NewPassword");
        user.autoCode = "";
        return answer("0", "密码修改成功", null);
    }

    /** 游戏服务端验证凭证是否属于该用户 */
    Object tokenCheck(PlatformServer.Call call) {
        PlatformServer.Account user = server.byId(call.get("UserID"));
        if (null == user || user.token.isEmpty() || !user.token.equals(call.get("UserToken"))) {
            return answer("ReLogin", "登录凭证无效", null);
        }
        return answer("0", "凭证有效", user.id);
    }

    /** 上传文件(multipart: Type, File)，Type 0 为头像；Data 为文件地址 */
    Object upload(PlatformServer.Call call, String contentType) {
        Map<String, Part> parts = multipart(call.body, contentType);
        Part file = parts.get("File");
        if (null == file || file.data.length == 0) {
            return answer("InputError", "没有收到文件", null);
        }
        Matcher type = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(file.head);
        server.files.add(file.data);
        server.fileTypes.add(type.find() ? type.group(1) : "application/octet-stream");
        String url = server.baseUrl() + "/files/" + (server.files.size() - 1);
        Part kind = parts.get("Type");
        if (null != kind && "0".equals(new String(kind.data, StandardCharsets.UTF_8).trim())) {
            call.user.faceUrl = url;
        }
        return answer("0", "上传成功", url);
    }

    private Object signIn(PlatformServer.Account user, PlatformServer.Call call, boolean newAutoCode, String message) {
        String game = call.device.get("pid");
        if (null != game && !user.games.contains(game)) {
            user.games.add(game);
        }
        user.token = MD5.md5(user.id + ":" + server.random.nextLong());
        if (newAutoCode || user.autoCode.isEmpty()) {
            user.autoCode = MD5.md5(user.id + "#" + server.random.nextLong());
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("UserID", user.id);
        data.put("AutoCode", user.autoCode);
        data.put("UserToken", user.token);
        data.put("RegisterCount", user.games.size());
        return answer("0", message, data);
    }

    /** 验证码相符时用掉它 */
    private boolean useSms(String phone, String code) {
        if (code.isEmpty() || !code.equals(server.smsValid.get(phone))) {
            return false;
        }
        server.smsValid.remove(phone);
        return true;
    }

    private record Part(String head, byte[] data) {
    }

    private static Map<String, Part> multipart(byte[] body, String contentType) {
        Map<String, Part> parts = new HashMap<>();
        int at = null == contentType ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String boundary = contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, mark, 0);
        while (start >= 0 && start + mark.length + 2 <= body.length && body[start + mark.length] != '-') {
            int headStart = start + mark.length + 2;
            int headEnd = indexOf(body, blank, headStart);
            int next = headEnd < 0 ? -1 : indexOf(body, mark, headEnd + 4);
            if (next < 0) {
                break;
            }
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                parts.put(name.group(1), new Part(head, Arrays.copyOfRange(body, headEnd + 4, next - 2)));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        for (int i = Math.max(from, 0); i <= data.length - target.length; i++) {
            int j = 0;
            while (j < target.length && data[i + j] == target[j]) {
                j++;
            }
            if (j == target.length) {
                return i;
            }
        }
        return -1;
    }
}
