/*
 * Fetches recharge info by POST at gact 0 with no parameters; the empty map makes the signed
 * string null, and VerNo is never added.
 */
package com.evrelio.android.sdk.data;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取充值信息
 *
 */

public class EvrelioRechargeInfo extends BaseApi {

	public EvrelioRechargeInfo() {
	}

	@Override
	public String getRequestUrl() {
		return "https://api.gameservice.example/Order/RechargeInfo";
	}

	@Override
	public Map<String, String> getRequestParams() {
		HashMap<String, String> requestParamsMap = new HashMap<String, String>();
		requestParamsMap.put("p", getParamsMapString());
		return requestParamsMap;
	}

}
