/*
 * The constructor arguments map one to one onto Phone, Password and CaptchaNo, which
 * getParamsMapString signs with VerNo into the "p" string. The request runs at gact 4 as a POST.
 */
package com.evrelio.android.sdk.data;

import java.util.HashMap;
import java.util.Map;

/**
 * 找回密码
 *
 */

public class EvrelioForgotPassword extends BaseApi {

	public EvrelioForgotPassword(String phone, String passwd, String smscode) {
		mParamsMap.put("Phone", phone);
		mParamsMap.put("Password", passwd);
		mParamsMap.put("CaptchaNo", smscode);
	}

	@Override
	public String getRequestUrl() {
		return "https://api.gameservice.example/User/ForgotPassword";
	}

	@Override
	public Map<String, String> getRequestParams() {
		HashMap<String, String> requestParamsMap = new HashMap<String, String>();
		requestParamsMap.put("p", getParamsMapString());
		return requestParamsMap;
	}

	@Override
	public int getRequestGact() {
		return 4;
	}

}
