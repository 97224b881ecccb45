/*
 * Keeps app-wide session state in two places: static fields that live only for the current process
 * (version info, tokens, session key, the domain-probing counters) and values persisted in a
 * private SharedPreferences file named after the package. Beyond that it bundles stateless helpers
 * for logging, posting timestamped log messages to a Handler, probing API domains in batches,
 * applying the saved language to the resources configuration, number formatting, hashing,
 * decrypting Base64 AES text and querying installed packages. testApiServer and isNeedUpdate both
 * read the VersionInfo stored by setVersionInfo, so that must be set before either is called.
 */
package com.application.mps.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.application.mps.BuildConfig;
import com.application.mps.R;
import com.application.mps.object.VersionInfo;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Utility {

    /**
     * Held only in memory, so these values are gone after the process restarts, unlike the
     * SharedPreferences-backed settings below.
     */
    private static VersionInfo mVersionInfo;
    private static String mQuickToken;
    private static String mSessionKey;

    public static VersionInfo getVersionInfo() {
        return mVersionInfo;
    }

    public static void setVersionInfo(VersionInfo versionInfo) {
        mVersionInfo = versionInfo;
    }

    public static String getQuickToken() {
        return mQuickToken;
    }

    public static void setQuickToken(String quickToken) {
        mQuickToken = quickToken;
    }

    public static String getSessionKey() {
        return mSessionKey;
    }

    public static void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    public static String getApiServer(Context context) {
        // Every preference accessor opens the same private file named after the package, so all
        // keys share one namespace and must stay distinct.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPreferences.getString(ConstantValue.PREFERENCE_API_SERVER, "");
    }

    public static void setApiServer(Context context, String apiServer) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // commit() writes synchronously on the calling thread; its boolean success result is
        // ignored here and in the other setters.
        sharedPreferences.edit().putString(ConstantValue.PREFERENCE_API_SERVER, apiServer).commit();
    }

    public static String getLoginName(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPreferences.getString(ConstantValue.PREFERENCE_LOGIN_NAME, "");
    }

    public static void setLoginName(Context context, String loginName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(ConstantValue.PREFERENCE_LOGIN_NAME, loginName).commit();
    }

    public static boolean isEnableQuickLogin(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(ConstantValue.PREFERENCE_ENABLE_QUICK_LOGIN, false);
    }

    public static void setEnableQuickLogin(Context context, boolean isEnableQuickLogin) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(ConstantValue.PREFERENCE_ENABLE_QUICK_LOGIN, isEnableQuickLogin).commit();
    }

    public static String getQuickLoginToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPreferences.getString(ConstantValue.PREFERENCE_QUICK_LOGIN_TOKEN, "");
    }

    public static void setQuickLoginToken(Context context, String quickLoginToken) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(ConstantValue.PREFERENCE_QUICK_LOGIN_TOKEN, quickLoginToken).commit();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getLanguage(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return sharedPreferences.getString(ConstantValue.PREFERENCE_LANGUAGE, ConstantValue.LANGUAGE_EN);
    }

    public static void setLanguage(Context context, String language) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(ConstantValue.PREFERENCE_LANGUAGE, language).commit();
    }

    public static String getMpsSessionId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // A missing key yields the default "", so callers get an empty string rather than null
        // when no session id was stored.
        String mpsSessionId = sharedPreferences.getString(ConstantValue.PREFERENCE_MPS_SESSION_ID, "");
        if (mpsSessionId.isEmpty()) {
            return "";
        } else {
            return mpsSessionId;
        }
    }

    public static void setMpsSessionId(Context context, String mpsSessionId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(ConstantValue.PREFERENCE_MPS_SESSION_ID, mpsSessionId).commit();
    }

    public static String getUserName(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String userName = sharedPreferences.getString(ConstantValue.PREFERENCE_USER_NAME, "");
        if (userName.isEmpty()) {
            return "";
        } else {
            return userName;
        }
    }

    public static void setUserName(Context context, String userName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(ConstantValue.PREFERENCE_USER_NAME, userName).commit();
    }

    /**
     * Set to true by testApiServer.
     */
    private static boolean mTestApiState;

    public static boolean getTestApiState() {
        return mTestApiState;
    }

    public static void setTestApiState(boolean testApiState) {
        mTestApiState = testApiState;
    }

    /**
     * Splits long text into 4000-character pieces, since a single log entry has limited length;
     * for example a 9000-character string is logged as 4000, 4000 and then 1000 characters through
     * recursion.
     */
    public static void longInfo(String tag, String str) {
        if(str.length() > 4000) {
            Log.d(tag, str.substring(0, 4000));

            longInfo(tag, str.substring(4000));
        } else {
            Log.d(tag, str);
        }
    }

    public static void sendLog(String tag, String str) {
        Log.d(tag, str);
    }

    public static int mRunIndex;
    public static int mApiNumber;
    private static final int SHOW_LOG = 99;

    /**
     * Does nothing when the handler is null; otherwise posts a message with what = 99 whose bundle
     * carries the text prefixed with the current time, for the handler's thread to display.
     */
    public static void showLog(Handler mainHandler, String showLog) {
        if (mainHandler != null) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            String strLogTime = sdf.format(cal.getTime());
            // The message is sent, not handled here, so the showing happens later on the handler's
            // own thread.
            Message msg = new Message();
            msg.what = SHOW_LOG;
            Bundle bundle = new Bundle();
            bundle.putString(ConstantValue.SHOW_LOG, strLogTime + " --- " + showLog);

            msg.setData(bundle);

            mainHandler.sendMessage(msg);
        }
    }

    // Checks the domains in batches of up to three per run.
    public static void testApiServer(ApiManager apiManager, boolean isFirstRun) {
        // A first run resets both counters.
        if (isFirstRun) {
            mRunIndex = 0;
            mApiNumber = 0;
        }
        mTestApiState = true;
        mRunIndex++;
        // Requires setVersionInfo to have been called, since the domain list comes from the stored
        // VersionInfo.
        List<String> domainsList = Utility.getVersionInfo().getDomainsList();
        int apiCount = 3;
        // For the last batch the count shrinks to whatever remains; with 7 domains on run 3, 3 × 3
        // = 9 exceeds 7, so apiCount becomes 7 − 2 × 3 = 1.
        if (mRunIndex * apiCount > domainsList.size()) {
            apiCount = domainsList.size() - (mRunIndex - 1) * apiCount;
        }
        // The loop reads apiCount consecutive entries beginning at index mApiNumber and asks the
        // ApiManager to keep a session with each domain.
        for (int iApi=mApiNumber; iApi<mApiNumber + apiCount; iApi++) {
            apiManager.keepSession(domainsList.get(iApi));
        }
    }

    /**
     * Maps the stored language code to a Locale and pushes it into the context's resource
     * configuration; an unknown code falls back to English, as does the getLanguage default.
     */
    public static void checkLanguage(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        String language = getLanguage(context);
        if (language.equals(ConstantValue.LANGUAGE_EN)) {
            configuration.locale = Locale.ENGLISH;
        } else if (language.equals(ConstantValue.LANGUAGE_CN)) {
            configuration.locale = Locale.CHINA;
        } else if (language.equals(ConstantValue.LANGUAGE_VN)) {
            configuration.locale = new Locale("vi", "VN");
        } else if (language.equals(ConstantValue.LANGUAGE_TH)) {
            configuration.locale = new Locale("th", "TH");
        } else if (language.equals(ConstantValue.LANGUAGE_MA)) {
            configuration.locale = new Locale("ms", "MY");
        } else if (language.equals(ConstantValue.LANGUAGE_ID)) {
            configuration.locale = new Locale("in", "ID");
        } else if (language.equals(ConstantValue.LANGUAGE_MY)) {
            configuration.locale = new Locale("my", "MM");
        } else {
            configuration.locale = Locale.ENGLISH;
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Parses the string as a double, so non-numeric input throws NumberFormatException. Both
     * patterns group thousands with commas and drop trailing zeros: "1234567.891234" becomes
     * "1,234,567.8912" with isDecimal and "1,234,567.89" without.
     */
    public static String getNumberFormat(String data, boolean isDecimal) {
        DecimalFormat decimalFormat;
        if (isDecimal) {
            decimalFormat = new DecimalFormat("#,###.####");
            return decimalFormat.format(Double.valueOf(data));
        } else {
            decimalFormat = new DecimalFormat("#,###.##");
            return decimalFormat.format(Double.valueOf(data));
        }
    }

    private static final String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";

    private static final byte[] DEFAULT_IV = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * Base64-decodes the input and decrypts it with AES in CBC mode with PKCS5 padding, returning
     * the UTF-8 text; any failure, such as bad Base64, a wrong key or bad padding, is printed and
     * yields "".
     */
    public static String codeDecrypt(String strCode) {
        String strDecryption = "";
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // The AES key is the MD5 digest of the passphrase.
            byte[] key = Utility.hashToByteArray("MD5", ENCRYPTION_KEY);
            // An MD5 digest is 16 bytes, so the key is a 128-bit AES key.
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(DEFAULT_IV));
            byte[] bytesDecryption = cipher.doFinal(Base64.decode(strCode, Base64.DEFAULT));
            strDecryption = new String(bytesDecryption, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strDecryption;
    }

    /**
     * Returns the raw digest of the string's bytes in the ConstantValue.UTF8 charset, or null if
     * the algorithm or charset lookup fails.
     */
    public static byte[] hashToByteArray(String algorithm, String str) {
        byte[] bytes = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            bytes = md.digest(str.getBytes(ConstantValue.UTF8));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public static String hashToString(String algorithm, String str) {
        byte[] bytes = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            bytes = md.digest(str.getBytes(ConstantValue.UTF8));
        } catch (Exception e) {
            e.printStackTrace();
        }
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking turns the signed byte into 0 to 255, and values below 16 get a leading zero
            // so every byte becomes exactly two hex digits; for example 0x0A becomes "0a" rather
            // than "a".
            int element = b & 0xff;
            if (element < 0x10) {
                result.append("0");
            }
            result.append(Integer.toHexString(element));
        }
        return result.toString();
    }

    /**
     * Returns false when no VersionInfo has been loaded. Otherwise it removes the text of string
     * resource R.string.a from the online version, parses both versions as floats and reports an
     * update only when the online one is strictly greater, so "1.5" online against a local "1.4"
     * returns true.
     */
    public static boolean isNeedUpdate(Context context) {
        if (mVersionInfo == null) {
            return false;
        } else {
            String onlineVersion = mVersionInfo.getVersion().replace(context.getResources().getString(R.string.a), "");
            Float onlineVersionNumber = Float.valueOf(onlineVersion);
            Float localVersionNumber = Float.valueOf(BuildConfig.VERSION_NAME);
            if (onlineVersionNumber > localVersionNumber) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Asking for package info throws NameNotFoundException when the package is absent, which is
     * turned into false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean appInstalled = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
            e.printStackTrace();
        }
        return appInstalled ;
    }

    /**
     * Reports the package's enabled flag; a package that is not installed yields false.
     */
    public static boolean isAppEnabled(Context context, String packageName) {
        boolean appStatus = false;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (ai != null) {
                appStatus = ai.enabled;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appStatus;
    }
}
