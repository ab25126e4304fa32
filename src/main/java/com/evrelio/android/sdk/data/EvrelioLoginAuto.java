/*
 * Logs in again from a user ID and an auto code, signed with VerNo into the "p" string at gact 5.
 */
package com.evrelio.android.sdk.data;

import java.util.HashMap;
import java.util.Map;

/**
 * 自动登录
 *
 */

public class EvrelioLoginAuto extends BaseApi {

	public EvrelioLoginAuto(String userID, String autoCode) {
		// Here the user ID is a String, while EvrelioTokenCheck takes a long.
		mParamsMap.put("UserID", userID);
		mParamsMap.put("AutoCode", autoCode);
	}

	@Override
	public String getRequestUrl() {
		return "https://api.gameservice.example/User/LoginAuto";
	}

	@Override
	public Map<String, String> getRequestParams() {
		HashMap<String, String> requestParamsMap = new HashMap<String, String>();
		requestParamsMap.put("p", getParamsMapString());
		return requestParamsMap;
	}

	@Override
	public int getRequestGact() {
		return 5;
	}
}
