/*
 * Request at gact 8 that adds no parameters: getParamsMapString returns null for the empty map, so
 * the builder's params are null and no VerNo is added.
 */
package com.evrelio.android.sdk.data;

import java.util.HashMap;
import java.util.Map;

public class EvrelioGetUserPhone extends BaseApi {

	public EvrelioGetUserPhone() {
	}

	@Override
	public String getRequestUrl() {
		return "https://api.gameservice.example/User/GetUserPhone";
	}

	@Override
	public Map<String, String> getRequestParams() {
		HashMap<String, String> requestParamsMap = new HashMap<String, String>();
		requestParamsMap.put("p", getParamsMapString());
		return requestParamsMap;
	}

	@Override
	public int getRequestGact() {
		return 8;
	}

}
