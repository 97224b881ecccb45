package com.application.mps.object;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * The outcome of one request. The JSON is null unless the status was 200; the domain is the
 * scheme, host and any explicit port of the URL that was called.
 */
public class ApiResult {

    private int mResponseCode;
    private JSONObject mJsonObj;
    private String mApiName;
    private String mDomain;

    public ApiResult(int responseCode, String responseMsg, Map<String, List<String>> headerMap,
                     Exception exception, JSONObject jsonObj, String apiName, String domain) {
        mResponseCode = responseCode;
        mJsonObj = jsonObj;
        mApiName = apiName;
        mDomain = domain;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public JSONObject getJsonObj() {
        return mJsonObj;
    }

    public String getApiName() {
        return mApiName;
    }

    public String getDomain() {
        return mDomain;
    }
}
