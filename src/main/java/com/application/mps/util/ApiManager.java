/*
 * Builds JSON POST requests for the version check, keep-session, quick-login token and quick-login
 * endpoints, hands them to NetworkManager, and interprets the replies in onNetworkResult. The
 * CustomCallBack given to the constructor links both directions: NetworkManager reports to this
 * object, and this object passes a final success or failure to whatever ApiCallback is set on it
 * when the reply arrives. The version check fails over once from the first build-time server to
 * the second. Keep-session and cache-domain replies also advance static counters on Utility that
 * drive testing of the domain list in batches of three.
 */
package com.application.mps.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.application.mps.BuildConfig;
import com.application.mps.R;
import com.application.mps.object.ApiResult;
import com.application.mps.object.VersionInfo;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager implements CustomCallBack.NetworkCallback{

    private Context mContext;
    private Handler mHandler;
    private CustomCallBack mCustomCallBack;
    private NetworkManager mNetworkManager;

    private final String TAG = this.getClass().getSimpleName();
    private final String API_URL_PATH = "/mobile/api";
    private final String GET_VERSION = "/getVersion";
    private final String KEEP_SESSION = "/keepSession";
    private final String GET_QUICK_LOGIN_TOKEN = "/getQuickLoginToken";
    private final String QUICK_LOGIN = "/quickLogin";

    /**
     * Set after the first version-check failure and cleared on the next result, so a later call
     * starts again from the first server.
     */
    private boolean isLoginAgain = false;
    private boolean isSendLogAgain = false;

    /**
     * Holds the argument of the last getVersion call, so the retry on the second server repeats it
     * and a successful reply knows whether to start server selection.
     */
    private boolean isCreate = false;


    /**
     * Set the ApiCallback on customCallBack before any reply can arrive: onNetworkResult reads it
     * at reply time and drops the whole reply when it is null.
     */
    public ApiManager(Context context, CustomCallBack customCallBack){
        mContext = context;
        mCustomCallBack = customCallBack;
        mCustomCallBack.setNetworkCallback(this);
        mNetworkManager = new NetworkManager(mCustomCallBack);
    }

    public void setHandler(Handler mHandler){
        this.mHandler = mHandler;
    }

    /**
     * Sends the brand and a version made of VERSION_NAME followed by the string resource a. A
     * malformed URL or a JSON error is only printed, so no request goes out and no callback fires.
     */
    public void getVersion(boolean isCreate) {
        this.isCreate = isCreate;
        try {
            // After a failed attempt the second server is used
            String urlStr;
            if (isLoginAgain) {
                urlStr = BuildConfig.API_SERVER_2 + API_URL_PATH + GET_VERSION;
            } else {
                urlStr = BuildConfig.API_SERVER_1 + API_URL_PATH + GET_VERSION;
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("brand", BuildConfig.BRAND_NAME);
            jsonObject.put("version", BuildConfig.VERSION_NAME + mContext.getResources().getString(R.string.a));

            URL url = new URL(urlStr);
            mNetworkManager.postRestfulWithDataHeader(ConstantValue.API_GET_VERSION,
                    url, true, jsonObject.toString(), mContext);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the stored server the keep-session path under the cache-domain API name, so
     * onNetworkResult can tell this probe from a real keep-session call.
     */
    public void testCacheDomain() {
        try {
            String urlStr = Utility.getApiServer(mContext) + API_URL_PATH + KEEP_SESSION;

            URL url = new URL(urlStr);
            mNetworkManager.postRestfulWithHeader(ConstantValue.API_TEST_CACHE_DOMAIN, url, mContext);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public void keepSession(String domain) {
        try {
            String urlStr;
            // An empty domain selects the server stored through Utility. Any other value is used
            // as the base, e.g. API_SERVER_1 gives API_SERVER_1 + /mobile/api/keepSession.
            if (domain.equals("")) {
                urlStr = Utility.getApiServer(mContext) + API_URL_PATH + KEEP_SESSION;
            } else {
                urlStr = domain + API_URL_PATH + KEEP_SESSION;
            }

            URL url = new URL(urlStr);
            mNetworkManager.postRestfulWithHeader(ConstantValue.API_KEEP_SESSION, url, mContext);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * onNetworkResult stores the reply's token field with Utility.setQuickLoginToken, which
     * quickLogin later reads.
     */
    public void getQuickLoginToken() {
        try {
            String urlStr = Utility.getApiServer(mContext) + API_URL_PATH + GET_QUICK_LOGIN_TOKEN;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("loginName", Utility.getLoginName(mContext));
            jsonObject.put("brand", BuildConfig.BRAND_NAME);

            URL url = new URL(urlStr);
            mNetworkManager.postRestfulWithDataHeader(ConstantValue.API_GET_QUICK_LOGIN_TOKEN,
                    url, true, jsonObject.toString(), mContext);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void quickLogin() {
        try {
            String urlStr = Utility.getApiServer(mContext) + API_URL_PATH + QUICK_LOGIN;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("loginName", Utility.getLoginName(mContext));
            jsonObject.put("brand", BuildConfig.BRAND_NAME);
            jsonObject.put("lang", Utility.getLanguage(mContext));

            // The stored token is not sent as is: the SHA1 hash of the token concatenated with the
            // session key goes instead.
            jsonObject.put("token", Utility.hashToString(ConstantValue.SHA1,
                    Utility.getQuickLoginToken(mContext) + Utility.getSessionKey()));

            URL url = new URL(urlStr);
            mNetworkManager.postRestfulWithDataHeader(ConstantValue.API_QUICK_LOGIN,
                    url, true, jsonObject.toString(), mContext);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onNetworkResult(ApiResult apiResult) {
        // Without an ApiCallback the reply is ignored completely, including counter updates and
        // stored domains.
        CustomCallBack.ApiCallback apiCallback = mCustomCallBack.getApiCallback();

        if (apiCallback != null) {
            int responseCode = apiResult.getResponseCode();
            String apiName = apiResult.getApiName();
            JSONObject jsonObj = apiResult.getJsonObj();

            try {
                if(responseCode != HttpURLConnection.HTTP_OK){
                    // && binds tighter than ||, so this matches a 301 or 302 on either the
                    // cache-domain probe or keep-session. Such a redirect counts as a reachable
                    // server and is reported as success, with the code as text.
                    if((responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                            responseCode == HttpURLConnection.HTTP_MOVED_TEMP) &&
                            apiName.equals(ConstantValue.API_TEST_CACHE_DOMAIN) ||
                            (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP) &&
                                    apiName.equals(ConstantValue.API_KEEP_SESSION)){

                        Utility.mApiNumber++;
                        if(isLoginAgain)
                            isLoginAgain = false;

                        // The responding domain becomes the stored API server only while domain
                        // testing is active.
                        if(Utility.getTestApiState())
                            Utility.setApiServer(mContext, apiResult.getDomain());

                        apiCallback.onApiResult(true, apiName, String.valueOf(responseCode));
                    }else if(responseCode != HttpURLConnection.HTTP_MOVED_PERM &&
                            responseCode != HttpURLConnection.HTTP_MOVED_TEMP){
                        // The first failure retries on the second server and returns early. A
                        // failure on the retry clears the flag and is reported.
                        if(apiName.equals(ConstantValue.API_GET_VERSION)){
                            if(isLoginAgain){
                                isLoginAgain = false;

                                apiCallback.onApiResult(false, apiName, String.valueOf(responseCode));
                            }else{
                                isLoginAgain = true;
                                isSendLogAgain = true;

                                getVersion(isCreate);
                                // The retry on the second server reports the result
                                return;
                            }
                        }else if(apiName.equals(ConstantValue.API_TEST_CACHE_DOMAIN)){

                             // A failed probe of the stored server hands over to
                             // Utility.testApiServer with true, the same call made when no server
                             // is stored.
                             Utility.testApiServer(this, true);
                        }else if(apiName.equals(ConstantValue.API_KEEP_SESSION)){
                            Utility.mApiNumber++;

                            VersionInfo versionInfo = Utility.getVersionInfo();
                            List<String> domainList = versionInfo.getDomainsList();
                            // Integer division runs before the ceiling, so 7 domains give runIndex
                            // 2, and 6 domains also give 2.
                            int runIndex = (int) Math.ceil(domainList.size() / 3);

                            // Domains are tested in batches of three
                            if(Utility.getTestApiState()) {
                                // mRunIndex is the batch in progress and mApiNumber the count of
                                // keep-session replies so far. With mRunIndex 1 the check fires
                                // once 3 replies are in.
                                if (Utility.mRunIndex <= runIndex) {
                                    int runNumber = Utility.mRunIndex * 3;
                                    if(Utility.mApiNumber >= runNumber){
                                        // When every domain has replied, the maintenance message
                                        // is shown; otherwise Utility.testApiServer is called with
                                        // false.
                                        if(Utility.mApiNumber == domainList.size()){

                                            Toast.makeText(mContext,
                                                    mContext.getResources().getString(R.string.server_maintenance),
                                                    Toast.LENGTH_SHORT).show();
                                        }else{

                                            Utility.testApiServer(this, false);
                                        }
                                    }
                                } else {
                                    // Beyond the last counted batch the message appears only when
                                    // the reply count reaches the list size, e.g. at the 7th reply
                                    // for 7 domains.
                                    if (Utility.mApiNumber >= domainList.size()) {
                                        Toast.makeText(mContext,
                                                mContext.getResources().getString(R.string.server_maintenance),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                        }

                        // Reports the failure with the HTTP code as the error text.
                        apiCallback.onApiResult(false, apiName, String.valueOf(responseCode));
                    }
                }else if(jsonObj != null){
                    String status = "";
                    // When a status field is present, only the string 200 means success. A reply
                    // without one is handled further down as a success.
                    if(jsonObj.has("status")){

                        status = jsonObj.getString("status");
                        if(status.equals(String.valueOf(HttpURLConnection.HTTP_OK))){

                            if(apiName.equals(ConstantValue.API_GET_VERSION)){
                                JSONObject androidObj = jsonObj.getJSONObject("android");
                                JSONArray domainArray = jsonObj.getJSONArray("domains");
                                // Stores the android block and domain list before domain testing
                                // begins, because the keep-session branch reads them back through
                                // Utility.getVersionInfo.
                                JsonParser.setVersionData(androidObj, domainArray);

                                // Only getVersion(true) starts server selection: with no stored
                                // server the full domain test runs, otherwise the stored server is
                                // probed first.
                                if(isCreate){
                                    if(Utility.getApiServer(mContext).equals("")){
                                        Utility.testApiServer(this, true);
                                    }else{
                                        testCacheDomain();
                                    }
                                }

                                if(isLoginAgain)
                                    isLoginAgain = false;

                            }else if(apiName.equals(ConstantValue.API_GET_QUICK_LOGIN_TOKEN)){

                                Utility.setQuickLoginToken(mContext, jsonObj.getString("token"));
                            }else if(apiName.equals(ConstantValue.API_QUICK_LOGIN)){

                            }

                            // Reached for every API whose status is 200, including quick login,
                            // with an empty error code.
                            apiCallback.onApiResult(true, apiName, "");
                        }else{
                            // The version check gets the same single retry on the second server as
                            // for HTTP errors, but here the status text is what gets reported.
                            if(apiName.equals(ConstantValue.API_GET_VERSION)){
                                if(isLoginAgain){

                                    isLoginAgain = false;

                                    apiCallback.onApiResult(false, apiName, status);
                                }else{
                                    isLoginAgain = true;
                                    isSendLogAgain = true;

                                    getVersion(isCreate);
                                }
                            }else if(apiName.equals(ConstantValue.API_QUICK_LOGIN)){
                                // The server's error text is shown to the user unchanged.
                                String error = jsonObj.getString("error");
                                Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();

                                apiCallback.onApiResult(false, apiName, status);
                            }else
                                apiCallback.onApiResult(false, apiName, status);
                        }
                    }else{
                        // A probe or keep-session reply without a status counts as success, like a
                        // redirect: it advances the counter and, during testing, stores the
                        // domain.
                        if(apiName.equals(ConstantValue.API_TEST_CACHE_DOMAIN) ||
                                apiName.equals(ConstantValue.API_KEEP_SESSION)){

                            Utility.mApiNumber++;
                            if(isLoginAgain)
                                isLoginAgain = false;

                            // The result field, when present, becomes the reported code.
                            // KeepSessionService keeps polling only when that code is 0 or 200.
                            if(jsonObj.has("result"))
                                status = jsonObj.getString("result");

                            if(Utility.getTestApiState())
                                Utility.setApiServer(mContext, apiResult.getDomain());
                        }

                        // Any other API whose reply has no status is reported as a success with an
                        // empty code.
                        apiCallback.onApiResult(true, apiName, status);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
