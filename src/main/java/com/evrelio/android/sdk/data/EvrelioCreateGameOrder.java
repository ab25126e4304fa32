/*
 * Creates a game order from eleven values, which the constructor turns into string parameters sent
 * signed under "p" with gact 11.
 */
package com.evrelio.android.sdk.data;

import java.util.HashMap;
import java.util.Map;

public class EvrelioCreateGameOrder extends BaseApi {

	public EvrelioCreateGameOrder(String orderTitle, int channelType, int channelID, String gameOrderNo, String itemCode
			, String itemName, double unitPrice, double totalPrice, long voucherID, double goldValue, double payPrice) {
		mParamsMap.put("OrderTitle", orderTitle);
		mParamsMap.put("ChannelType", String.valueOf(channelType));
		mParamsMap.put("ChannelID", String.valueOf(channelID));
		mParamsMap.put("GameOrderNo", gameOrderNo);
		mParamsMap.put("ItemCode", itemCode);
		mParamsMap.put("ItemName", itemName);
		// String.valueOf keeps a trailing ".0" on whole doubles and uses exponent form from ten
		// million up, so 6 becomes "6.0" and 12000000 becomes "1.2E7". These are the exact strings
		// that get signed.
		mParamsMap.put("UnitPrice", String.valueOf(unitPrice));
		mParamsMap.put("TotalPrice", String.valueOf(totalPrice));
		mParamsMap.put("VoucherID", String.valueOf(voucherID));
		mParamsMap.put("GoldValue", String.valueOf(goldValue));
		mParamsMap.put("PayPrice", String.valueOf(payPrice));
	}

	@Override
	public String getRequestUrl() {
		return "https://api.gameservice.example/Order/CreateGameOrder";
	}

	@Override
	public Map<String, String> getRequestParams() {
		HashMap<String, String> requestParamsMap = new HashMap<String, String>();
		requestParamsMap.put("p", getParamsMapString());
		return requestParamsMap;
	}

	@Override
	public int getRequestGact() {
		return 11;
	}
}
