/*
 * Queries game assets for one pay price by POST at gact 10, signed under "p".
 */
package com.evrelio.android.sdk.data;

import java.util.HashMap;
import java.util.Map;

public class EvrelioGameAssetsInfo extends BaseApi {

	public EvrelioGameAssetsInfo(double payPrice) {
		// The double goes through String.valueOf, so 12 is stored and signed as "12.0".
		mParamsMap.put("PayPrice", String.valueOf(payPrice));
	}

	@Override
	public String getRequestUrl() {
		return "https://api.gameservice.example/Order/GameAssetsInfo";
	}

	@Override
	public Map<String, String> getRequestParams() {
		HashMap<String, String> requestParamsMap = new HashMap<String, String>();
		requestParamsMap.put("p", getParamsMapString());
		return requestParamsMap;
	}

	@Override
	public  int getRequestGact() {
		return 10;
	}

}
