/*
 * Sends one Phone value, signed with VerNo under "p", by POST at gact 3.
 */
package com.evrelio.android.sdk.data;

import java.util.HashMap;
import java.util.Map;

public class EvrelioPhoneShort extends BaseApi {

	public EvrelioPhoneShort(String phone) {
		mParamsMap.put("Phone", phone);
	}

	@Override
	public String getRequestUrl() {
		return "https://api.gameservice.example/User/PhoneShort";
	}

	@Override
	public Map<String, String> getRequestParams() {
		HashMap<String, String> requestParamsMap = new HashMap<String, String>();
		requestParamsMap.put("p", getParamsMapString());
		return requestParamsMap;
	}

	/**
	 * Same value as the inherited default, so the request is a POST whether or not this override
	 * stays.
	 */
	@Override
	public int getRequestMethod() {
		return 1;
	}

	/**
	 * This is the same gact 3 that EvrelioLoginAccount returns.
	 */
	@Override
	public int getRequestGact() {
		return 3;
	}

}
