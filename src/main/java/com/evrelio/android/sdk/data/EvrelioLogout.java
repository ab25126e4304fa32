/*
 * POST at gact 0 with no parameters; the empty map makes getParamsMapString return null, so no
 * VerNo or signature is built.
 */
package com.evrelio.android.sdk.data;

import java.util.HashMap;
import java.util.Map;

public class EvrelioLogout extends BaseApi {

	public EvrelioLogout() {
	}

	@Override
	public String getRequestUrl() {
		return "https://api.gameservice.example/User/LoginOut";
	}

	@Override
	public Map<String, String> getRequestParams() {
		HashMap<String, String> requestParamsMap = new HashMap<String, String>();
		requestParamsMap.put("p", getParamsMapString());
		return requestParamsMap;
	}

}
