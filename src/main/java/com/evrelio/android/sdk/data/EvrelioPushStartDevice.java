/*
 * POST at gact 0 with no parameters: the empty map makes getParamsMapString return null, so the
 * builder keeps null params.
 */
package com.evrelio.android.sdk.data;

import java.util.HashMap;
import java.util.Map;

public class EvrelioPushStartDevice extends BaseApi {

	public EvrelioPushStartDevice() {
	}

	@Override
	public String getRequestUrl() {
		return "https://api.gameservice.example/Push/PushStartDevice";
	}

	@Override
	public Map<String, String> getRequestParams() {
		HashMap<String, String> requestParamsMap = new HashMap<String, String>();
		requestParamsMap.put("p", getParamsMapString());
		return requestParamsMap;
	}

}
