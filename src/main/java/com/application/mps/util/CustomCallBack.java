package com.application.mps.util;

import com.application.mps.object.ApiResult;

/**
 * Carries the two callbacks of a request: the network result reaches ApiManager, which reports
 * the API result to the screen or service that started it.
 */
public class CustomCallBack {

    private ApiCallback mApiCallback;
    private NetworkCallback mNetworkCallback;

    public interface ApiCallback {
        void onApiResult(boolean isSucceed, String apiName, String errorCode);
    }

    public interface NetworkCallback {
        void onNetworkResult(ApiResult apiResult);
    }

    public ApiCallback getApiCallback() {
        return mApiCallback;
    }

    public void setApiCallback(ApiCallback apiCallback) {
        mApiCallback = apiCallback;
    }

    public NetworkCallback getNetworkCallback() {
        return mNetworkCallback;
    }

    public void setNetworkCallback(NetworkCallback networkCallback) {
        mNetworkCallback = networkCallback;
    }
}
