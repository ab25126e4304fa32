// Stand-in for the platform's server, used by the tests and the example app; not the real server.
// This part answers the order requests: recharge presets, assets, game orders and recharge orders.
package platform.server;

import com.tandy.android.fw2.utils.encrypt.MD5;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static platform.server.PlatformServer.answer;

/**
 * 订单相关请求；乐币与元 1:1
 */
class OrderApi {

    private final PlatformServer server;

    OrderApi(PlatformServer server) {
        this.server = server;
    }

    Object rechargeInfo() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("RechargeInfo", server.recharges);
        data.put("ChannelInfo", server.channels);
        return answer("0", "", data);
    }

    /** 乐币余额、此价格可用的代金券和支付渠道 */
    Object gameAssetsInfo(PlatformServer.Call call) {
        double price;
        try {
            price = Double.parseDouble(call.get("PayPrice"));
        } catch (NumberFormatException e) {
            return answer("InputError", "参数错误", null);
        }
        List<PlatformServer.Voucher> usable = new ArrayList<>();
        for (PlatformServer.Voucher voucher : call.user.vouchers) {
            if (!voucher.used && voucher.RestrictValue <= price) {
                usable.add(voucher);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("GoldValue", (int) Math.floor(call.user.gold));
        data.put("VoucherInfo", usable);
        data.put("ChannelInfo", server.channels);
        return answer("0", "", data);
    }

    /** 乐币加代金券够付时直接扣除(PaySucess)，否则按所选渠道下单(PayBank) */
    Object createGameOrder(PlatformServer.Call call) {
        PlatformServer.Account user = call.user;
        double total;
        double gold;
        double payPrice;
        long voucherId;
        int channelId;
        try {
            total = Double.parseDouble(call.get("TotalPrice"));
            gold = Double.parseDouble(call.get("GoldValue"));
            payPrice = Double.parseDouble(call.get("PayPrice"));
            voucherId = Long.parseLong(call.get("VoucherID"));
            channelId = Integer.parseInt(call.get("ChannelID"));
        } catch (NumberFormatException e) {
            return answer("InputError", "参数错误", null);
        }
        String gameOrderNo = call.get("GameOrderNo");
        if (total <= 0 || gameOrderNo.isEmpty()) {
            return answer("InputError", "订单信息不完整", null);
        }
        if (gold < 0) {
            return answer("InputError", "参数错误", null);
        }
        for (PlatformServer.Order order : server.orders) {
            if (order.paid && !order.recharge && order.userId == user.id && order.merchantNo.equals(gameOrderNo)) {
                return answer("PayError", "该订单已支付", null);
            }
        }
        PlatformServer.Voucher voucher = null;
        for (PlatformServer.Voucher item : user.vouchers) {
            if (voucherId != 0 && item.VoucherID == voucherId && !item.used && item.RestrictValue <= total) {
                voucher = item;
            }
        }
        if ((voucherId != 0 && null == voucher) || gold > user.gold) {
            return answer("RefreshAssets", "乐币或代金券已变化，请刷新后重试", null);
        }
        // 先用代金券，再用乐币，剩下的由支付渠道付
        double afterVoucher = Math.max(0, total - (null == voucher ? 0 : voucher.VoucherValue));
        double goldUsed = Math.min(gold, afterVoucher);
        double needPay = afterVoucher - goldUsed;
        if (Math.abs(needPay - payPrice) > 0.005) {
            return answer("InputError", "支付金额有误", null);
        }
        PlatformServer.Channel channel = channelOf(channelId);
        if (needPay >= 0.005 && null == channel) {
            return answer("InputError", "支付渠道不存在", null);
        }
        PlatformServer.Order order = newOrder(gameOrderNo, user, false, needPay);
        order.goldUsed = goldUsed;
        order.voucherId = null == voucher ? 0 : voucher.VoucherID;
        if (needPay < 0.005) {
            settle(order.tradeNo);
            return answer("PaySucess", "支付成功", orderData(order, null, call, ""));
        }
        String title = call.get("ItemName").isEmpty() ? call.get("OrderTitle") : call.get("ItemName");
        return answer("PayBank", "订单已创建", orderData(order, channel, call, title));
    }

    /** 充值订单：RechargeID 为档位，或 PayPrice 为自填金额(元) */
    Object createAssetsOrder(PlatformServer.Call call) {
        int gold = 0;
        double price = 0;
        PlatformServer.Channel channel;
        try {
            channel = channelOf(Integer.parseInt(call.get("ChannelID")));
            if (call.params.containsKey("RechargeID")) {
                int rechargeId = Integer.parseInt(call.get("RechargeID"));
                for (PlatformServer.Recharge recharge : server.recharges) {
                    if (recharge.RechargeID == rechargeId) {
                        gold = recharge.GoldValue;
                        price = recharge.PayPrice;
                    }
                }
            } else {
                gold = Integer.parseInt(call.get("PayPrice"));
                price = gold;
            }
        } catch (NumberFormatException e) {
            return answer("InputError", "参数错误", null);
        }
        if (gold <= 0 || gold > 50000) {
            return answer("InputError", "充值金额有误", null);
        }
        if (null == channel) {
            return answer("InputError", "支付渠道不存在", null);
        }
        PlatformServer.Order order = newOrder("R" + System.currentTimeMillis(), call.user, true, price);
        order.goldAdded = gold;
        return answer("PayBank", "订单已创建", orderData(order, channel, call, "充值" + gold + "乐币"));
    }

    /** 订单支付完成：充值到账，或扣除游戏订单的乐币和代金券；@return 是否刚完成 */
    boolean settle(String tradeNo) {
        for (PlatformServer.Order order : server.orders) {
            if (order.tradeNo.equals(tradeNo) && !order.paid) {
                PlatformServer.Account user = server.byId(String.valueOf(order.userId));
                if (order.recharge) {
                    user.gold += order.goldAdded;
                } else {
                    user.gold -= order.goldUsed;
                    for (PlatformServer.Voucher voucher : user.vouchers) {
                        if (voucher.VoucherID == order.voucherId) {
                            voucher.used = true;
                        }
                    }
                }
                order.paid = true;
                return true;
            }
        }
        return false;
    }

    PlatformServer.Order orderOf(String tradeNo) {
        for (PlatformServer.Order order : server.orders) {
            if (order.tradeNo.equals(tradeNo)) {
                return order;
            }
        }
        return null;
    }

    private PlatformServer.Channel channelOf(int channelId) {
        for (PlatformServer.Channel channel : server.channels) {
            if (channel.ChannelID == channelId) {
                return channel;
            }
        }
        return null;
    }

    private PlatformServer.Order newOrder(String merchantNo, PlatformServer.Account user, boolean recharge, double payPrice) {
        String tradeNo = String.format("T%d%04d", System.currentTimeMillis(), server.orders.size());
        PlatformServer.Order order = new PlatformServer.Order(tradeNo, merchantNo, user.id, recharge, payPrice);
        server.orders.add(order);
        return order;
    }

    /** 订单结果，字段同 CreateOrderEntity / CreateGameOrder */
    private Map<String, Object> orderData(PlatformServer.Order order, PlatformServer.Channel channel,
                                          PlatformServer.Call call, String title) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ChannelID", null == channel ? 0 : channel.ChannelID);
        data.put("ChannelType", null == channel ? 0 : channel.ChannelType);
        data.put("TradeNo", order.tradeNo);
        data.put("MerchantNo", order.merchantNo);
        data.put("ProviderID", null == channel ? 0 : channel.ProviderID);
        data.put("ProviderCode", null == channel ? "" : channel.ProviderCode);
        if (null != channel) {
            order.channelId = channel.ChannelID;
            data.put("PayData", payData(order, channel.ProviderID, call, title));
        }
        return data;
    }

    /** 各支付方的支付数据：1、4 为字符串，5、6 为对象；完成通知都回到 /pay/notify */
    private Object payData(PlatformServer.Order order, int providerId, PlatformServer.Call call, String title) {
        String notifyUrl = server.baseUrl() + "/pay/notify?TradeNo=" + order.tradeNo;
        String amount = String.format(Locale.US, "%.2f", order.payPrice);
        switch (providerId) {
            case 1:
                return "out_trade_no=" + order.tradeNo + "&subject=" + encode(title) + "&total_amount=" + amount
                        + "&notify_url=" + encode(notifyUrl);
            case 4:
                return server.baseUrl() + "/pay/cashier?TradeNo=" + order.tradeNo;
            case 5: {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("TokenID", MD5.md5(order.tradeNo + server.appKey));
                data.put("Services", "pay.h5.native");
                data.put("TotalFee", Math.round(order.payPrice * 100));
                return data;
            }
            case 6: {
                PlatformServer.Account user = server.byId(String.valueOf(order.userId));
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                String merchantNo = call.device.getOrDefault("pid", "");
                Map<String, String> data = new LinkedHashMap<>();
                data.put("merchantNo", merchantNo);
                data.put("merchantOrderNo", order.tradeNo);
                data.put("amount", amount);
                data.put("productName", title);
                data.put("currency", "CNY");
                data.put("charset", "UTF-8");
                data.put("signType", "MD5");
                data.put("notifyUrl", notifyUrl);
                data.put("userIP", call.ip());
                data.put("requestTime", format.format(new Date()));
                data.put("outMemberId", String.valueOf(user.id));
                data.put("outMemberName", user.account);
                data.put("outMemberMobile", user.phone);
                data.put("outMemberVerifyStatus", user.phone.isEmpty() ? "0" : "1");
                data.put("outMemberRegistIP", user.registerIp);
                data.put("outMemberRegistTime", format.format(new Date(user.registerTime)));
                data.put("signMsg", MD5.md5(merchantNo + order.tradeNo + amount + server.appKey));
                return data;
            }
        }
        return null;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
