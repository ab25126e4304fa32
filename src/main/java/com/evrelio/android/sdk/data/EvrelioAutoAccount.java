/*
 * Request at gact 1 with no parameters: the map stays empty, so getParamsMapString returns null
 * and the "p" value set on the builder is null.
 */
package com.evrelio.android.sdk.data;

import java.util.HashMap;
import java.util.Map;

public class EvrelioAutoAccount extends BaseApi {

	public EvrelioAutoAccount() {
	}

	@Override
	public String getRequestUrl() {
		return "https://api.gameservice.example/User/AutoAccount";
	}

	@Override
	public Map<String, String> getRequestParams() {
		HashMap<String, String> requestParamsMap = new HashMap<String, String>();
		requestParamsMap.put("p", getParamsMapString());
		return requestParamsMap;
	}

	@Override
	public int getRequestGact() {
		return 1;
	}

}
