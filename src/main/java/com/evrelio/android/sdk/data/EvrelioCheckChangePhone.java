package com.evrelio.android.sdk.data;

import java.util.HashMap;
import java.util.Map;

public class EvrelioCheckChangePhone extends BaseApi {

	/**
	 * The SMS code goes under CaptchaNo, the same key that EvrelioBindMobile and
	 * EvrelioForgotPassword use.
	 */
	public EvrelioCheckChangePhone(String smscode) {
		mParamsMap.put("CaptchaNo", smscode);
	}

	@Override
	public String getRequestUrl() {
		return "https://api.gameservice.example/User/CheckChangePhone";
	}

	@Override
	public Map<String, String> getRequestParams() {
		HashMap<String, String> requestParamsMap = new HashMap<String, String>();
		requestParamsMap.put("p", getParamsMapString());
		return requestParamsMap;
	}

	@Override
	public int getRequestGact() {
		return 9;
	}

}
