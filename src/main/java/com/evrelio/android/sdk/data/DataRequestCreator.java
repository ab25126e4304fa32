/*
 * Sends one BaseApi request: the caller chains setRequestApi, an optional listener and extras,
 * then calls commit. Commit takes the api's cached builder, swaps in its signed params and
 * dispatches a GET or a POST. Responses pass through wrapper listeners, which forward to the
 * caller's listener only while isListenerReady holds.
 */
package com.evrelio.android.sdk.data;

import android.view.View;

import com.android.volley.VolleyError;
import com.tandy.android.fw2.helper.RequestEntity;
import com.tandy.android.fw2.helper.RequestHelper;
import com.tandy.android.fw2.helper.ResponseListener;
import com.tandy.android.fw2.utils.Helper;
import com.evrelio.android.sdk.base.BaseFragment;
import com.evrelio.android.sdk.base.BaseFragmentActivity;

import java.util.Map;

/**
 * common creator for submit data.
 */

public class DataRequestCreator {

	private BaseApi mBaseApi;
	private ResponseListener mResponseListener;
	private Object[] mExtras;

	public DataRequestCreator() {
	}

	public DataRequestCreator setRequestApi(BaseApi api) {
		mBaseApi = api;
		return this;
	}

	public DataRequestCreator setResponseListener(ResponseListener responseListener) {
		mResponseListener = responseListener;
		return this;
	}

	/**
	 * The extras array is handed unchanged to the request helper on commit.
	 */
	public DataRequestCreator setExtras(Object ... extras) {
		mExtras = extras;
		return this;
	}

	public void commit() {
		if(Helper.isNull(mBaseApi)) {
			// Only the api is required; a null listener just makes both callbacks return false.
			throw new IllegalStateException("Request operate can not without params");
		}
		// This builder is cached in the api, so it was signed at its first use, and the
		// setRequestParams below changes that same cached builder.
		RequestEntity.Builder builder = mBaseApi.getRequestBuilder();
		// When the API gives its own params, the signed string under "p" is the one sent.
		Map<String, String> requestParamsMap = mBaseApi.getRequestParams();
		if(Helper.isNotNull(requestParamsMap)) {
			builder.setRequestParams(requestParamsMap.get("p"));
		}
		int requestType = mBaseApi.getRequestMethod();
		// Method 0 sends a GET and 1 a POST; any other value matches no case, and nothing is sent.
		switch (requestType) {
			case 0:
				RequestHelper.get(builder.getRequestEntity(), new ResponseListener() {
					@Override
					public boolean onResponseSuccess(int gact, String response, Object... extras) {
						// Checked when the response arrives, because the fragment or activity may
						// have gone away while the request was in flight; false drops the
						// response.
						if(isListenerReady()) {
							return mResponseListener.onResponseSuccess(gact, response, extras);
						}
						return false;
					}

					@Override
					public boolean onResponseError(int gact, String response, VolleyError error, Object... extras) {
						if(isListenerReady()) {
							return mResponseListener.onResponseError(gact, response, error, extras);
						}
						return false;
					}
				}, mExtras);
				break;
			case 1:
				RequestHelper.post(builder.getRequestEntity(), new ResponseListener() {
					@Override
					public boolean onResponseSuccess(int gact, String response, Object... extras) {
						if(isListenerReady()) {
							return mResponseListener.onResponseSuccess(gact, response, extras);
						}
						return false;
					}

					@Override
					public boolean onResponseError(int gact, String response, VolleyError error, Object... extras) {
						if(isListenerReady()) {
							return mResponseListener.onResponseError(gact, response, error, extras);
						}
						return false;
					}
				}, mExtras);
				break;
		}
	}

	/**
	 * Returns false for a null listener, for a fragment listener with no activity or no view, and
	 * for an activity listener that is finishing. Any other listener counts as ready.
	 */
	private boolean isListenerReady() {
		if(Helper.isNull(mResponseListener)) {
			return false;
		}
		if(mResponseListener instanceof BaseFragment) {
			if(Helper.isNull(((BaseFragment)mResponseListener).getActivity())) {
				return false;
			}
			View view = ((BaseFragment)mResponseListener).getView();
			if(Helper.isNull(view)) {
				return false;
			}
		}
		if(mResponseListener instanceof BaseFragmentActivity) {
			BaseFragmentActivity fragmentActivity = (BaseFragmentActivity) mResponseListener;
			if(fragmentActivity.isFinishing()) {
				return false;
			}
		}
		return true;
	}

}
