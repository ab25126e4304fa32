// Stand-in for the platform's server, used by the tests and the example app; not the real server.
// This part serves its small web pages: notice, menus, user centre, the cashier, payment notices and uploaded files.
package platform.server;

import com.sun.net.httpserver.HttpExchange;

import java.util.Locale;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 本服务器自己的网页
 */
class Pages {

    private static final String CLIENT = "evrelio://api/informationcg?client=";

    private final PlatformServer server;

    Pages(PlatformServer server) {
        this.server = server;
    }

    void handle(HttpExchange exchange, String path) throws IOException {
        Map<String, String> query = PlatformServer.formOf(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/files/")) {
            String index = path.substring(7);
            int i = index.matches("\\d{1,9}") ? Integer.parseInt(index) : -1;
            if (i >= 0 && i < server.files.size()) {
                PlatformServer.send(exchange, 200, server.fileTypes.get(i), server.files.get(i));
            } else {
                html(exchange, 404, "找不到网页", "<p>文件不存在</p>");
            }
        } else if ("/page/usercenter".equals(path)) {
            userCenter(exchange);
        } else if ("/page/usercenter/nickname".equals(path)) {
            changeNickname(exchange, query);
        } else if ("/pay/cashier".equals(path)) {
            PlatformServer.Order order = server.orderApi.orderOf(query.getOrDefault("TradeNo", ""));
            if (null == order) {
                html(exchange, 404, "收银台", "<p>订单不存在</p>");
            } else {
                html(exchange, 200, "收银台", "<p>订单号：" + escape(order.tradeNo) + "</p><p>应付金额：￥"
                        + String.format(Locale.US, "%.2f", order.payPrice) + "</p>"
                        + (order.paid ? "<p>订单已支付</p>"
                        : "<p><a href=\"/pay/notify?TradeNo=" + escape(order.tradeNo) + "\">确认支付</a></p>"));
            }
        } else if ("/pay/notify".equals(path)) {
            // 支付方的完成通知(收银台的确认支付也到这里)
            boolean done = server.orderApi.settle(query.getOrDefault("TradeNo", ""));
            html(exchange, 200, "支付结果", done ? "<p>支付成功</p>" : "<p>订单不存在或已支付</p>");
        } else {
            page(exchange, path);
        }
    }

    /** 公告和菜单页面 */
    private void page(HttpExchange exchange, String path) throws IOException {
        String url = server.baseUrl() + path;
        if (url.equals(server.url(server.noticeUrl))) {
            html(exchange, 200, "游戏公告", "<p>欢迎进入游戏，祝您游戏愉快！</p>");
            return;
        }
        for (PlatformServer.Menu menu : server.menus) {
            if (url.equals(server.url(menu.Url))) {
                html(exchange, 200, escape(menu.Title), "<p>" + escape(menu.Title) + "暂无新内容</p>");
                return;
            }
        }
        html(exchange, 404, "找不到网页", "<p>页面不存在</p>");
    }

    /** 用户中心：按 DeviceInfo 请求头认出用户 */
    private void userCenter(HttpExchange exchange) throws IOException {
        PlatformServer.Account user = server.userOf(server.deviceInfo(exchange));
        if (null == user) {
            html(exchange, 200, "用户中心", "<p>登录已失效</p><p><a href=\"" + CLIENT + "login\">重新登录</a></p>");
            return;
        }
        String face = user.faceUrl.isEmpty() ? "" : "<p><img src=\"" + escape(user.faceUrl) + "\" width=\"64\" height=\"64\"></p>";
        String body = face
                + "<p>账号：" + escape(user.account) + "</p>"
                + "<p>昵称：" + escape(user.nickName) + "</p>"
                + "<p>手机：" + (user.phone.isEmpty() ? "未绑定" : escape(user.phone)) + "</p>"
                + "<p>乐币：" + String.format(Locale.US, "%.2f", user.gold) + "</p>"
                + "<form action=\"/page/usercenter/nickname\" method=\"get\">"
                + "<input type=\"hidden\" name=\"UserID\" value=\"" + user.id + "\">"
                + "<input type=\"hidden\" name=\"UserToken\" value=\"" + escape(user.token) + "\">"
                + "<input name=\"NickName\" value=\"" + escape(user.nickName) + "\">"
                + "<button type=\"submit\">修改昵称</button></form>"
                + "<p><a href=\"" + CLIENT + "modifyicon\">更换头像</a></p>"
                + "<p><a href=\"" + CLIENT + "modifypassword\">修改密码</a></p>"
                + (user.phone.isEmpty() ? "<p><a href=\"" + CLIENT + "bindphone\">绑定手机</a></p>"
                : "<p><a href=\"" + CLIENT + "modifyphone\">更换手机</a></p>")
                + "<p><a href=\"" + CLIENT + "recharge\">充值</a></p>"
                + "<p><a href=\"" + CLIENT + "login\">切换账号</a></p>";
        html(exchange, 200, "用户中心", body);
    }

    /** 改昵称后转到 changenickname 链接，让客户端更新缓存 */
    private void changeNickname(HttpExchange exchange, Map<String, String> query) throws IOException {
        Map<String, String> device = Map.of("UserID", query.getOrDefault("UserID", ""),
                "UserToken", query.getOrDefault("UserToken", ""));
        PlatformServer.Account user = server.userOf(device);
        String nickName = query.getOrDefault("NickName", "").trim();
        if (null == user || nickName.isEmpty()) {
            html(exchange, 200, "用户中心", null == user ? "<p>登录已失效</p>" : "<p>昵称不能为空</p>");
            return;
        }
        user.nickName = nickName;
        exchange.getResponseHeaders().set("Location",
                CLIENT + "changenickname&NickName=" + URLEncoder.encode(nickName, StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
    }

    private static void html(HttpExchange exchange, int status, String title, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head>"
                + "<body><h3>" + title + "</h3>" + body + "</body></html>";
        PlatformServer.send(exchange, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return null == text ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
