/*
 * Checks a user token for a game, signs its four parameters with getValuesSignatureMD5 instead of
 * the shared signing path, and sends the result under "p" at gact 0.
 */
package com.evrelio.android.sdk.data;

import com.evrelio.android.sdk.helper.ParamsHelper;

import java.util.HashMap;
import java.util.Map;

public class EvrelioTokenCheck extends BaseApi {

    public EvrelioTokenCheck(long userId, String GameID, String UserToken) {
        // Whole seconds by integer division: 12345678 ms gives 12345.
        long time = System.currentTimeMillis() / 1000;
        mParamsMap.put("UserID", String.valueOf(userId));
        mParamsMap.put("GameID", GameID);
        mParamsMap.put("UserToken", UserToken);
        mParamsMap.put("SignatureStamp", String.valueOf(time));
    }

    @Override
    public String getRequestUrl() {
        return "https://api.gameservice.example/Game/TokenCheck";
    }

    @Override
    public Map<String, String> getRequestParams() {
        HashMap<String, String> requestParamsMap = new HashMap<String, String>();
        requestParamsMap.put("p", getTokenCheckParamsString());
        return requestParamsMap;
    }

    /**
     * This signs with getValuesSignatureMD5 and, unlike getParamsMapString(), adds no VerNo.
     */
    public  String getTokenCheckParamsString() {
        // Through DataRequestCreator.commit, getRequestBuilder has already run getParamsMapString,
        // which put VerNo into this same map. So VerNo is among the values signed here.
        if(mParamsMap.isEmpty()) {
            return null;
        }
        // 签名
        String sign = ParamsHelper.getValuesSignatureMD5(mParamsMap);
        return ParamsHelper.getRequestParams(mParamsMap, sign);
    }
}
