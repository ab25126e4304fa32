/*
 * Requests user info with one parameter per cached menu code. Each parameter carries the time
 * stored for that code, signed under "p" at gact 0.
 */
package com.evrelio.android.sdk.data;

import com.google.gson.reflect.TypeToken;
import com.tandy.android.fw2.utils.JsonHelper;
import com.tandy.android.fw2.utils.PreferencesHelper;
import com.evrelio.android.sdk.entity.MenuEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EvrelioUserInfo extends BaseApi {

	public EvrelioUserInfo() {
		String menu = PreferencesHelper.getInstance().getString("MAIN_MENU_INFO");
		ArrayList<MenuEntity> menuList = JsonHelper.fromJson(menu, new TypeToken<ArrayList<MenuEntity>>() {}.getType());
		// An empty menu list leaves the map empty, so the signed string is null.
		for (MenuEntity menuEntity : menuList) {
			String menuCode = menuEntity.getMenuCode();
			// A code with no stored time is sent as "0"; codes that are equal ignoring case share
			// one entry.
			String time = PreferencesHelper.getInstance().getString(menuCode, "0");
			mParamsMap.put(menuCode, time);
		}
	}

	@Override
	public String getRequestUrl() {
		return "https://api.gameservice.example/User/UserInfo";
	}

	@Override
	public Map<String, String> getRequestParams() {
		HashMap<String, String> requestParamsMap = new HashMap<String, String>();
		requestParamsMap.put("p", getParamsMapString());
		return requestParamsMap;
	}

}
