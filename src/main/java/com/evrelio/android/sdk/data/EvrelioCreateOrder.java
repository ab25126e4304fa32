/*
 * Creates an assets order by POST at gact 0, and the key that holds the amount depends on method.
 */
package com.evrelio.android.sdk.data;

import java.util.HashMap;
import java.util.Map;

public class EvrelioCreateOrder extends BaseApi {

	public EvrelioCreateOrder(int method, int rechargeID, int channelType, int ChannelID) {
		// Method 0 sends rechargeID as RechargeID, and method 1 sends the same int as PayPrice (30
		// gives PayPrice "30"). Any other method sends neither, leaving only the channel keys.
		if(method == 0) {
			mParamsMap.put("RechargeID", String.valueOf(rechargeID));
		} else if(method == 1) {
			mParamsMap.put("PayPrice", String.valueOf(rechargeID));
		}
		mParamsMap.put("ChannelType", String.valueOf(channelType));
		mParamsMap.put("ChannelID", String.valueOf(ChannelID));
	}

	@Override
	public String getRequestUrl() {
		return "https://api.gameservice.example/Order/CreateAssetsOrder";
	}

	@Override
	public Map<String, String> getRequestParams() {
		HashMap<String, String> requestParamsMap = new HashMap<String, String>();
		requestParamsMap.put("p", getParamsMapString());
		return requestParamsMap;
	}

}
