// Stand-in for the platform's server, used by the tests and the example app; not the real server.
// It answers the SDK's requests on loopback from what it was sent and what it holds in memory.
package platform.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.tandy.android.fw2.utils.encrypt.MD5.md5;

/**
 * 平台服务端的替身：账号、验证码、凭证、订单都存在内存里。
 * 以 "/" 开头的地址(公告、用户中心、菜单)指向本服务器自己的页面。
 */
public class PlatformServer {

    /** 菜单项，字段同 MenuEntity */
    public static class Menu {
        public int ID;
        public String MenuCode;
        public int SortIndex;
        public String Title;
        public String NormalIcon;
        public String HoverIcon;
        public String ClickIcon;
        public String Url;
        public int ActionType;

        public Menu(int id, String menuCode, int sortIndex, String title, String url) {
            ID = id;
            MenuCode = menuCode;
            SortIndex = sortIndex;
            Title = title;
            Url = url;
        }
    }

    /** 版本信息，字段同 VersionEntity(Forceupdate: 1 强制, 0 推荐) */
    public static class Version {
        public int Forceupdate;
        public String Title;
        public String Content;
        public String Url;

        public Version(int forceupdate, String title, String content, String url) {
            Forceupdate = forceupdate;
            Title = title;
            Content = content;
            Url = url;
        }
    }

    /** 充值档位，字段同 RechargeInfoEntity */
    public static class Recharge {
        public int RechargeID;
        public int GoldValue;
        public double PayPrice;
        public int IsHot;

        public Recharge(int rechargeId, int goldValue, double payPrice, int isHot) {
            RechargeID = rechargeId;
            GoldValue = goldValue;
            PayPrice = payPrice;
            IsHot = isHot;
        }
    }

    /** 支付渠道，字段同 ChannelInfoEntity(ProviderID: 1 钱包, 4 收银台网页, 5 H5插件, 6 快捷支付) */
    public static class Channel {
        public int ChannelID;
        public String ChannelName;
        public int ChannelType;
        public int ProviderID;
        public String ProviderCode;

        public Channel(int channelId, String channelName, int channelType, int providerId, String providerCode) {
            ChannelID = channelId;
            ChannelName = channelName;
            ChannelType = channelType;
            ProviderID = providerId;
            ProviderCode = providerCode;
        }
    }

    /** 代金券，字段同 VoucherInfoEntity；RestrictValue 为 0 表示不限金额 */
    public static class Voucher {
        public long VoucherID;
        public String VoucherName;
        public double RestrictValue;
        public double VoucherValue;
        public transient boolean used;

        public Voucher(long voucherId, String voucherName, double restrictValue, double voucherValue) {
            VoucherID = voucherId;
            VoucherName = voucherName;
            RestrictValue = restrictValue;
            VoucherValue = voucherValue;
        }
    }

    /** 用户账号 */
    public static class Account {
        public final long id;
        public String account;
        public String phone = "";
        /** 密码的 MD5，与客户端发送的一致 */
        public String password;
        public String nickName;
        public String faceUrl = "";
        public double gold;
        public final List<Voucher> vouchers = new ArrayList<>();
        public String token = "";
        public String autoCode = "";
        /** 登录过此账号的游戏(PID)，即注册游戏数 */
        final List<String> games = new ArrayList<>();
        /** 已验证原手机号，可以换绑 */
        boolean phoneChecked;
        final long registerTime = System.currentTimeMillis();
        String registerIp = "";

        Account(long id, String account, String password) {
            this.id = id;
            this.account = account;
            this.password = password;
            this.nickName = account;
        }
    }

    /** 订单：充值订单到账乐币，游戏订单抵扣乐币和代金券；paid 为已支付 */
    public static class Order {
        public final String tradeNo;
        public final String merchantNo;
        public final long userId;
        public final boolean recharge;
        public final double payPrice;
        public int goldAdded;
        public double goldUsed;
        public long voucherId;
        public int channelId;
        public boolean paid;

        Order(String tradeNo, String merchantNo, long userId, boolean recharge, double payPrice) {
            this.tradeNo = tradeNo;
            this.merchantNo = merchantNo;
            this.userId = userId;
            this.recharge = recharge;
            this.payPrice = payPrice;
        }
    }

    // ----- 设置(测试在使用前修改) -----
    public String noticeUrl = "/page/notice";
    public String userCenterUrl = "/page/usercenter";
    /** 公告更新时间，与客户端保存的不同时客户端打开公告；0 与客户端初始值相同，不打开 */
    public long noticeUdate = 0;
    /** 菜单更新时间，与客户端保存的不同时客户端保存新菜单 */
    public long menuUdate = System.currentTimeMillis() / 1000;
    /** 版本更新时间：客户端送来的 VerUdate 与它相同时(已提示过)不再下发版本 */
    public long verUdate = menuUdate;
    /** 可更新的版本，null 为没有 */
    public Version version;
    public final List<Menu> menus = new ArrayList<>(Arrays.asList(
            new Menu(1, "Message", 1, "消息", "/page/message"),
            new Menu(2, "Pack", 2, "礼包", "/page/pack"),
            new Menu(3, "Activity", 3, "活动", "/page/activity"),
            new Menu(4, "Service", 4, "客服", "/page/service")));
    /** 菜单热点时间，键为菜单编码 */
    public final Map<String, Long> menuHot = new HashMap<>();
    public final List<Recharge> recharges = new ArrayList<>(Arrays.asList(
            new Recharge(1, 6, 6, 0), new Recharge(2, 30, 30, 0), new Recharge(3, 68, 68, 1),
            new Recharge(4, 128, 128, 0), new Recharge(5, 328, 328, 0), new Recharge(6, 648, 648, 0)));
    public final List<Channel> channels = new ArrayList<>(Arrays.asList(
            new Channel(1, "钱包支付", 1, 1, "wallet"),
            new Channel(2, "H5支付", 2, 5, "h5pay"),
            new Channel(3, "网银支付", 3, 4, "cashier"),
            new Channel(4, "快捷支付", 3, 6, "quickpay")));

    // ----- 收到的内容 -----
    /** 启动推送：每次一份 DeviceInfo 请求头 */
    public final List<Map<String, String>> launches = new CopyOnWriteArrayList<>();
    /** 区服推送：DeviceInfo 请求头加上参数 */
    public final List<Map<String, String>> gameAreas = new CopyOnWriteArrayList<>();
    public final List<Order> orders = new CopyOnWriteArrayList<>();

    final String appKey;
    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final Random random = new Random();
    final List<Account> accounts = new ArrayList<>();
    final Map<String, String> smsSent = new HashMap<>();
    final Map<String, String> smsValid = new HashMap<>();
    final List<byte[]> files = new ArrayList<>();
    final List<String> fileTypes = new ArrayList<>();
    private final UserApi userApi = new UserApi(this);
    final OrderApi orderApi = new OrderApi(this);
    private final Pages pages = new Pages(this);
    private HttpServer httpServer;

    public PlatformServer(String appKey) {
        this.appKey = appKey;
    }

    public void start() {
        try {
            httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
    }

    /** 加一个用户(password 为明文，保存其 MD5) */
    public synchronized Account addUser(String account, String password, double gold, Voucher... vouchers) {
        Account user = newAccount(account, md5(password));
        user.gold = gold;
        user.vouchers.addAll(Arrays.asList(vouchers));
        return user;
    }

    /** 按账号名或手机号找用户 */
    public synchronized Account findUser(String accountOrPhone) {
        for (Account user : accounts) {
            if (user.account.equals(accountOrPhone) || user.phone.equals(accountOrPhone)) {
                return user;
            }
        }
        return null;
    }

    /** @return 最后发到该手机的验证码(像用户读短信一样)，没有为 null */
    public synchronized String smsCode(String phone) {
        return smsSent.get(phone);
    }

    // ----- 内部 -----

    /** 一次 API 请求：p 中的参数、DeviceInfo 请求头、凭证有效的用户 */
    static final class Call {
        final HttpExchange exchange;
        final byte[] body;
        final Map<String, String> params;
        final Map<String, String> device;
        final Account user;

        Call(HttpExchange exchange, byte[] body, Map<String, String> params, Map<String, String> device, Account user) {
            this.exchange = exchange;
            this.body = body;
            this.params = params;
            this.device = device;
            this.user = user;
        }

        String get(String key) {
            String value = params.get(key);
            return null == value ? "" : value;
        }

        String ip() {
            return exchange.getRemoteAddress().getAddress().getHostAddress();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                if (path.startsWith("/page/") || path.startsWith("/pay/") || path.startsWith("/files/")) {
                    pages.handle(exchange, path);
                    return;
                }
                Object answer = api(path, exchange, body);
                if (null == answer) {
                    send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private Object api(String path, HttpExchange exchange, byte[] body) {
        Map<String, String> form = formOf(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (null == contentType || !contentType.startsWith("multipart/")) {
            form.putAll(formOf(new String(body, StandardCharsets.UTF_8)));
        }
        // 参数按键名忽略大小写排序，与客户端签名时的顺序一致
        Map<String, String> params = new TreeMap<>((a, b) -> a.toLowerCase().compareTo(b.toLowerCase()));
        String sign = null;
        if (form.containsKey("p")) {
            params.putAll(formOf(form.get("p")));
            sign = params.remove("Sign");
            if (!signOk(params, sign, "/Game/TokenCheck".equals(path))) {
                return answer("InputError", "签名错误", null);
            }
        }
        Map<String, String> device = deviceInfo(exchange);
        Call call = new Call(exchange, body, params, device, userOf(device));
        switch (path) {
            case "/Version/Update":
                return versionUpdate(call);
            case "/Push/PushStartDevice":
                launches.add(device);
                return answer("0", "", null);
            case "/Push/PushGameArea":
                Map<String, String> area = new LinkedHashMap<>(device);
                area.putAll(params);
                gameAreas.add(area);
                return answer("0", "", null);
            case "/User/AutoAccount":
                return userApi.autoAccount();
            case "/User/RegisterAccount":
                return userApi.register(call);
            case "/User/LoginAccount":
                return userApi.login(call);
            case "/User/LoginAuto":
                return userApi.loginAuto(call);
            case "/User/PhoneShort":
                return userApi.phoneShort(call);
            case "/User/ForgotPassword":
                return userApi.forgotPassword(call);
            case "/Game/TokenCheck":
                return userApi.tokenCheck(call);
        }
        // 其余请求都要已登录的用户
        if (null == call.user && (path.startsWith("/User/") || path.startsWith("/Order/"))) {
            return answer("ReLogin", "登录已失效，请重新登录", null);
        }
        switch (path) {
            case "/User/LoginOut":
                call.user.token = "";
                return answer("0", "已退出登录", null);
            case "/User/UserInfo":
                return userApi.userInfo(call);
            case "/User/BindPhone":
                return userApi.bindPhone(call);
            case "/User/CheckChangePhone":
                return userApi.checkChangePhone(call);
            case "/User/GetUserPhone":
                return answer("0", "", call.user.phone);
            case "/User/ChangePassword":
                return userApi.changePassword(call);
            case "/User/UploadFile":
                return userApi.upload(call, contentType);
            case "/Order/RechargeInfo":
                return orderApi.rechargeInfo();
            case "/Order/GameAssetsInfo":
                return orderApi.gameAssetsInfo(call);
            case "/Order/CreateGameOrder":
                return orderApi.createGameOrder(call);
            case "/Order/CreateAssetsOrder":
                return orderApi.createAssetsOrder(call);
        }
        return null;
    }

    private Object versionUpdate(Call call) {
        List<JsonElement> menuList = new ArrayList<>();
        for (Menu menu : menus) {
            JsonObject item = gson.toJsonTree(menu).getAsJsonObject();
            item.addProperty("Url", url(menu.Url));
            menuList.add(item);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("NoticeUrl", url(noticeUrl));
        data.put("UserCenterUrl", url(userCenterUrl));
        data.put("NoticeUdate", noticeUdate);
        data.put("VerUdate", verUdate);
        data.put("MenuUdate", menuUdate);
        data.put("Menus", menuList);
        if (null != version && !String.valueOf(verUdate).equals(call.get("VerUdate"))) {
            data.put("Version", version);
        }
        return answer("0", "", data);
    }

    /** 签名：K1=v1&...&AppKey=appKey 的 MD5；TokenCheck 只接受各值依次相连再加 appKey 的 MD5 */
    private boolean signOk(Map<String, String> params, String sign, boolean valuesOnly) {
        StringBuilder pairs = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            pairs.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            values.append(entry.getValue());
        }
        pairs.append("AppKey=").append(appKey);
        values.append(appKey);
        return md5((valuesOnly ? values : pairs).toString()).equals(sign);
    }

    /** DeviceInfo 请求头(URL编码的JSON)，没有时为空 */
    Map<String, String> deviceInfo(HttpExchange exchange) {
        Map<String, String> device = new LinkedHashMap<>();
        String header = exchange.getRequestHeaders().getFirst("DeviceInfo");
        if (null != header) {
            JsonObject json = JsonParser.parseString(URLDecoder.decode(header, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                device.put(entry.getKey(), entry.getValue().isJsonNull() ? "" : entry.getValue().getAsString());
            }
        }
        return device;
    }

    /** @return 请求头中 UserID 和 UserToken 相符的用户，没有为 null */
    Account userOf(Map<String, String> device) {
        Account user = byId(device.get("UserID"));
        return null != user && !user.token.isEmpty() && user.token.equals(device.get("UserToken")) ? user : null;
    }

    Account byId(String id) {
        for (Account user : accounts) {
            if (String.valueOf(user.id).equals(id)) {
                return user;
            }
        }
        return null;
    }

    Account newAccount(String account, String password) {
        Account user = new Account(10001 + accounts.size(), account, password);
        accounts.add(user);
        return user;
    }

    /** 以 "/" 开头的地址指向本服务器 */
    String url(String url) {
        return null != url && url.startsWith("/") ? baseUrl() + url : url;
    }

    static Map<String, Object> answer(String code, String message, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ResultCode", code);
        answer.put("ResultMessage", message);
        answer.put("Data", data);
        return answer;
    }

    static Map<String, String> formOf(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        if (null == form || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
