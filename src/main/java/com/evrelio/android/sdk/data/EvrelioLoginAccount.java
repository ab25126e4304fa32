/*
 * Logs in with UserType, Account and Password signed with VerNo into the "p" string.
 */
package com.evrelio.android.sdk.data;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户登录
 * 
 * 
 */

public class EvrelioLoginAccount extends BaseApi {

	/**
	 * userType goes through unchanged; EvrelioRegisterAccount uses "1" and "2" for the same key.
	 */
	public EvrelioLoginAccount(String userType, String accout, String passwd) {
		mParamsMap.put("UserType", userType);
		mParamsMap.put("Account", accout);
		mParamsMap.put("Password", passwd);
	}

	@Override
	public String getRequestUrl() {
		return "https://api.gameservice.example/User/LoginAccount";
	}

	@Override
	public Map<String, String> getRequestParams() {
		HashMap<String, String> requestParamsMap = new HashMap<String, String>();
		requestParamsMap.put("p", getParamsMapString());
		return requestParamsMap;
	}

	/**
	 * Returns 1, the same POST as the inherited default, so the method stays POST with or without
	 * this override.
	 */
	@Override
	public int getRequestMethod() {
		return 1;
	}

	/**
	 * EvrelioPhoneShort returns the same gact 3, so the two requests share one gact value.
	 */
	@Override
	public int getRequestGact() {
		return 3;
	}
}
