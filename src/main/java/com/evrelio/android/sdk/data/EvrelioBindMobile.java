/*
 * Binds a phone number: the constructor stores Phone and CaptchaNo, getRequestParams signs them
 * with VerNo into the "p" string, and the request runs at gact 6 by the default POST.
 */
package com.evrelio.android.sdk.data;

import java.util.HashMap;
import java.util.Map;

/**
 * 绑定手机
 *
 */

public class EvrelioBindMobile extends BaseApi {

	public EvrelioBindMobile(String phone, String captchaNo) {
		mParamsMap.put("Phone", phone);
		mParamsMap.put("CaptchaNo", captchaNo);
	}

	@Override
	public String getRequestUrl() {
		return "https://api.gameservice.example/User/BindPhone";
	}

	@Override
	public Map<String, String> getRequestParams() {
		HashMap<String, String> requestParamsMap = new HashMap<String, String>();
		requestParamsMap.put("p", getParamsMapString());
		return requestParamsMap;
	}

	@Override
	public int getRequestGact() {
		return 6;
	}

}
