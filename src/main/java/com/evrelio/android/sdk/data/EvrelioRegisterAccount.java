/*
 * Registers an account by POST at gact 2, in one of two forms chosen by which constructor is
 * called.
 */
package com.evrelio.android.sdk.data;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册用户
 * 
 * 
 */

public class EvrelioRegisterAccount extends BaseApi {
	
	/**
	 * Phone form: UserType "1", the phone number as Account, and the SMS code as CaptchaNo.
	 */
	public EvrelioRegisterAccount(String phone, String passwd, String smscode) {
		mParamsMap.put("UserType", "1");
		mParamsMap.put("Account", phone);
		mParamsMap.put("Password", passwd);
		mParamsMap.put("CaptchaNo", smscode);
	}

	/**
	 * Plain form: UserType "2" with only the account and password, so no CaptchaNo is signed.
	 */
	public EvrelioRegisterAccount(String accout, String passwd) {
		mParamsMap.put("UserType", "2");
		mParamsMap.put("Account", accout);
		mParamsMap.put("Password", passwd);
	}

	@Override
	public String getRequestUrl() {
		return "https://api.gameservice.example/User/RegisterAccount";
	}

	@Override
	public Map<String, String> getRequestParams() {
		HashMap<String, String> requestParamsMap = new HashMap<String, String>();
		requestParamsMap.put("p", getParamsMapString());
		return requestParamsMap;
	}

	@Override
	public int getRequestMethod() {
		return 1;
	}

	@Override
	public int getRequestGact() {
		return 2;
	}
}
