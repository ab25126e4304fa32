/*
 * Sends the old and new passwords as OldPassword and NewPassword in the signed "p" string. Gact
 * and method are not overridden, so they stay 0 and POST.
 */
package com.evrelio.android.sdk.data;

import java.util.HashMap;
import java.util.Map;

public class EvrelioChangePasswd extends BaseApi {

	public EvrelioChangePasswd(String passwd, String newPasswd) {
		mParamsMap.put("OldPassword", passwd);
		mParamsMap.put("NewPassword", newPasswd);
	}

	@Override
	public String getRequestUrl() {
		return "https://api.gameservice.example/User/ChangePassword";
	}

	@Override
	public Map<String, String> getRequestParams() {
		HashMap<String, String> requestParamsMap = new HashMap<String, String>();
		requestParamsMap.put("p", getParamsMapString());
		return requestParamsMap;
	}

}
