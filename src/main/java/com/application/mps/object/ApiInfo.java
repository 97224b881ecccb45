/*
 * Bundles everything one request needs into one object: API name, URL, HTTP method, body and
 * whether it is JSON, version and session headers, and the callback pair. All fields are set once
 * in the constructor and read only through getters.
 */
package com.application.mps.object;

import com.application.mps.util.CustomCallBack;

import java.net.URL;

/**
 * One request for NetworkAsyncTask. A null version and an empty session id leave out the version
 * and session headers.
 */
public class ApiInfo {

    private String mApiName;
    private URL mUrl;
    private String mMethod;
    private boolean isJsonData;
    private String mData;
    private String mVersion;
    private String mSessionId;
    private CustomCallBack mCustomCallBack;

    public ApiInfo(String apiName, URL url, String method, boolean isJsonData, String data,
                   String version, String sessionId, CustomCallBack customCallBack) {
        mApiName = apiName;
        mUrl = url;
        mMethod = method;
        // The field shares the parameter's name, so this. is needed; without it the parameter
        // would be assigned to itself and the field would stay false.
        this.isJsonData = isJsonData;
        mData = data;
        mVersion = version;
        mSessionId = sessionId;
        mCustomCallBack = customCallBack;
    }

    public String getApiName() {
        return mApiName;
    }

    public URL getUrl() {
        return mUrl;
    }

    public String getMethod() {
        return mMethod;
    }

    public boolean isJsonData() {
        return isJsonData;
    }

    public String getData() {
        return mData;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public CustomCallBack getCustomCallBack() {
        return mCustomCallBack;
    }
}
