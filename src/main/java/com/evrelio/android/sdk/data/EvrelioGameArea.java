/*
 * Sends the role level, already passed in as a string, under RoleLevel in the signed "p" string at
 * gact 12, by the default POST.
 */
package com.evrelio.android.sdk.data;

import java.util.HashMap;
import java.util.Map;

public class EvrelioGameArea extends BaseApi {

	public EvrelioGameArea(String roleLevel) {
		mParamsMap.put("RoleLevel", roleLevel);
	}

	@Override
	public String getRequestUrl() {
		return "https://api.gameservice.example/Push/PushGameArea";
	}

	@Override
	public Map<String, String> getRequestParams() {
		HashMap<String, String> requestParamsMap = new HashMap<String, String>();
		requestParamsMap.put("p", getParamsMapString());
		return requestParamsMap;
	}

	@Override
	public int getRequestGact() {
		return 12;
	}

}
