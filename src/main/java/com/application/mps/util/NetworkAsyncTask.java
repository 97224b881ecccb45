/*
 * Runs one HTTP request on a background thread, described by an ApiInfo, and hands an ApiResult to
 * that ApiInfo's callback on the main thread. doInBackground unpacks the first ApiInfo and calls
 * execJsonData. execJsonData sets timeouts chosen by API name, adds optional headers and a body,
 * and parses a 200 response as JSON. If anything throws, handleException maps the exception to a
 * code and message. The response fields are kept on the instance so that the success path and the
 * error path both build the result from the same state. Like any AsyncTask, an instance can be
 * executed only once.
 */
package com.application.mps.util;

import android.os.AsyncTask;
import android.os.Build;

import com.application.mps.BuildConfig;
import com.application.mps.object.ApiInfo;
import com.application.mps.object.ApiResult;

import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class NetworkAsyncTask extends AsyncTask<ApiInfo, Integer, ApiResult> {

    private final String TAG = getClass().getSimpleName();

    /**
     * Null unless the response was 200 and its body parsed.
     */
    private JSONObject mJsonObj;
    private Map<String, List<String>> mHeaderMap;
    private int mResponseCode;
    private String mResponseMsg;
    private Exception mException;

    private CustomCallBack mCustomCallBack;

    @Override
    protected ApiResult doInBackground(ApiInfo... params) {
        // Only the first ApiInfo is used; its callback is kept for onPostExecute, which runs on
        // the main thread.
        mCustomCallBack = params[0].getCustomCallBack();
        return execJsonData(
                params[0].getApiName(),
                params[0].getUrl(),
                params[0].getMethod(),
                params[0].isJsonData(),
                params[0].getData(),
                params[0].getVersion(),
                params[0].getSessionId()
        );
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

    }

    @Override
    protected void onPostExecute(ApiResult apiResult) {
        // The ApiInfo must have carried a non-null callback with a network callback set.
        mCustomCallBack.getNetworkCallback().onNetworkResult(apiResult);
    }

    /**
     * Always returns an ApiResult, even on failure; on error the code and message come from
     * handleException and the JSON is null.
     */
    public ApiResult execJsonData(String apiName, URL url, String method, boolean isJsonData, String data, String version, String sessionId) {
        String response = "";
        HttpURLConnection connection = null;

        disableConnectionReuseIfNecessary();
        try {
            // The protocol is lowercased before comparing; the cast only types the variable, and
            // openConnection decides the actual class.
            if (url.getProtocol().toLowerCase().equals(ConstantValue.HTTPS)) {
                connection = (HttpsURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            // Two named APIs get their own timeouts and every other API gets the default; each
            // value in milliseconds applies to both connecting and reading.
            if(apiName.equals(ConstantValue.API_TEST_CACHE_DOMAIN)) {
                connection.setReadTimeout(ConstantValue.API_TEST_CACHE_DOMAIN_TIMEOUT_MILLIS);
                connection.setConnectTimeout(ConstantValue.API_TEST_CACHE_DOMAIN_TIMEOUT_MILLIS);
            } else if(apiName.equals(ConstantValue.API_KEEP_SESSION)) {
                connection.setReadTimeout(ConstantValue.API_KEEP_SESSION_TIMEOUT_MILLIS);
                connection.setConnectTimeout(ConstantValue.API_KEEP_SESSION_TIMEOUT_MILLIS);
            } else {
                connection.setReadTimeout(ConstantValue.API_TIMEOUT_MILLIS);
                connection.setConnectTimeout(ConstantValue.API_TIMEOUT_MILLIS);
            }
            connection.setRequestMethod(method);

            if (isJsonData) {
                connection.setRequestProperty(ConstantValue.CONTENT_TYPE, ConstantValue.APP_JSON);
            }

            // User-Agent and version headers are sent only when a version is given, which only the
            // header variants of NetworkManager do.
            if (version != null) {
                connection.setRequestProperty(ConstantValue.USER_AGENT, System.getProperty("http.agent"));
                connection.setRequestProperty(ConstantValue.VERSION, version);
            }

            // sessionId must be non-null; an empty string skips the cookie, which otherwise
            // carries the session id and an app tag built from platform, flavor and version name.
            if (!sessionId.equals("")) {
                connection.setRequestProperty(ConstantValue.COOKIE, ConstantValue.JSESSIONID + "=" + sessionId + "; "
                        + ConstantValue.APP_NAME + "=" + ConstantValue.ANDROID + "-" + BuildConfig.FLAVOR + "-" + BuildConfig.VERSION_NAME);
                connection.setRequestProperty(ConstantValue.JSESSIONID, sessionId);
            }

            // The body is written before connect(); setDoOutput must come before getOutputStream.
            if (data != null) {
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(data.getBytes(ConstantValue.UTF8));
                os.flush();
                os.close();
            }

            connection.connect();
            mResponseCode = connection.getResponseCode();
            mResponseMsg = connection.getResponseMessage();
            mHeaderMap = connection.getHeaderFields();
            // Clears an exception left from an earlier run of this instance.
            mException = null;

            // Lines are joined without separators. If parsing fails, the catch sends the
            // JSONException to the generic branch, which replaces the 200 code with the generic
            // exception code.
            if (mResponseCode == HttpURLConnection.HTTP_OK) {
                Scanner scanner = new Scanner(connection.getInputStream());

                while (scanner.hasNextLine()) {
                    response += scanner.nextLine();
                }
                mJsonObj = new JSONObject(response);
            } else {
                mJsonObj = null;
            }
        } catch (Exception e) {
            handleException(e);
        } finally {
            // Runs on every path, including failures.
            if (connection != null)
                connection.disconnect();
        }

        String hostUrl = url.getProtocol() + "://" + url.getHost();

        int port = url.getPort();
        if (port != -1) {
            hostUrl += ":" + port;
        }
        return new ApiResult(mResponseCode, mResponseMsg, mHeaderMap, mException, mJsonObj, apiName, hostUrl);
    }

    private void disableConnectionReuseIfNecessary() {
        // Work around pre-Froyo bugs in HTTP connection reuse.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // Sets a system-wide property, so it affects every connection in the process on those
            // API levels.
            System.setProperty(ConstantValue.HTTP_KEEP_ALIVE, ConstantValue.FALSE);
        }
    }

    private void handleException(Exception e) {
        e.printStackTrace();

        if(e instanceof SocketTimeoutException) {
            mResponseCode = ConstantValue.SOCKET_TIMEOUT_CODE;
            mResponseMsg = ConstantValue.SOCKET_TIMEOUT_EXCEPTION;
        } else if(e instanceof ConnectException) {
            mResponseCode = ConstantValue.CONNECT_CODE;
            mResponseMsg = ConstantValue.CONNECT_EXCEPTION;
        } else if(e instanceof SocketException) {
            mResponseCode = ConstantValue.SOCKET_CODE;
            mResponseMsg = ConstantValue.SOCKET_EXCEPTION;
        } else if(e instanceof UnknownHostException) {
            mResponseCode = ConstantValue.UNKNOWN_HOST_CODE;
            mResponseMsg = ConstantValue.UNKNOWN_HOST_EXCEPTION;
        } else {
            mResponseCode = ConstantValue.EXCEPTION_CODE;
            mResponseMsg = ConstantValue.EXCEPTION;
        }

        mException = e;
        mJsonObj = null;
    }
}
