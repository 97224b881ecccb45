/*
 * Builds an ApiInfo for a GET or POST request, with or without a body and with or without session
 * headers, and runs it on a new NetworkAsyncTask. Each request goes to the shared thread pool
 * executor, so requests can overlap. The callback given to the constructor receives every result.
 * The header variants add a version string and the stored session id. The plain variants pass a
 * null version and an empty session id, which execJsonData treats as no extra headers.
 */
package com.application.mps.util;

import android.content.Context;
import android.os.AsyncTask;

import com.application.mps.BuildConfig;
import com.application.mps.R;
import com.application.mps.object.ApiInfo;

import java.net.URL;

public class NetworkManager {

    private final String TAG = getClass().getSimpleName();
    private CustomCallBack mCustomCallBack;
    /**
     * Holds only the latest request; each call overwrites it.
     */
    private ApiInfo mApiInfo;

    public NetworkManager(CustomCallBack customCallBack) {
        mCustomCallBack = customCallBack;
    }

    public void getRestful(String apiName, URL url) {
        mApiInfo = new ApiInfo(apiName, url, ConstantValue.GET, false, null, null, "", mCustomCallBack);
        // A new task is needed per call because a task runs once; THREAD_POOL_EXECUTOR lets
        // requests run in parallel instead of queueing on the serial default.
        new NetworkAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mApiInfo);
    }

    public void getRestfulWithData(String apiName, URL url, boolean isJsonData, String data) {
        // The data, when non-null, is written as the request body even though the method is GET.
        mApiInfo = new ApiInfo(apiName, url, ConstantValue.GET, isJsonData, data, null, "", mCustomCallBack);
        new NetworkAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mApiInfo);
    }

    public void getRestfulWithHeader(String apiName, URL url, Context context) {
        // The version is the build's version name with a string resource appended.
        String version = BuildConfig.VERSION_NAME + context.getResources().getString(R.string.a);
        // Must not return null, since execJsonData calls equals on the session id.
        String sessionId = Utility.getMpsSessionId(context);

        mApiInfo = new ApiInfo(apiName, url, ConstantValue.GET, false, null, version, sessionId, mCustomCallBack);
        new NetworkAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mApiInfo);
    }

    public void postRestful(String apiName, URL url) {
        mApiInfo = new ApiInfo(apiName, url, ConstantValue.POST, false, null, null, "", mCustomCallBack);
        new NetworkAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mApiInfo);
    }

    /**
     * isJsonData only controls whether the JSON content type header is set; the data is sent as
     * given.
     */
    public void postRestfulWithData(String apiName, URL url, boolean isJsonData, String data) {
        mApiInfo = new ApiInfo(apiName, url, ConstantValue.POST, isJsonData, data, null, "", mCustomCallBack);
        new NetworkAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mApiInfo);
    }

    public void postRestfulWithHeader(String apiName, URL url, Context context) {
        String version = BuildConfig.VERSION_NAME + context.getResources().getString(R.string.a);
        String sessionId = Utility.getMpsSessionId(context);

        mApiInfo = new ApiInfo(apiName, url, ConstantValue.POST, false, null, version, sessionId, mCustomCallBack);
        new NetworkAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mApiInfo);
    }

    /**
     * Combines a body with the version and session headers.
     */
    public void postRestfulWithDataHeader(String apiName, URL url, boolean isJsonData, String data, Context context) {
        String version = BuildConfig.VERSION_NAME + context.getResources().getString(R.string.a);
        String sessionId = Utility.getMpsSessionId(context);

        mApiInfo = new ApiInfo(apiName, url, ConstantValue.POST, isJsonData, data, version, sessionId, mCustomCallBack);
        new NetworkAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mApiInfo);
    }
}
