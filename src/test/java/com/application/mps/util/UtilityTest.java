/*
 * Tests Utility's helpers one by one: number formatting, hex hashes, the update check, package
 * lookups, the log message sent to a handler and where preferences are stored.
 */
package com.application.mps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.application.mps.object.VersionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void numberFormatKeepsFourOrTwoDecimals() {
        // true keeps four decimals and false keeps two, both with commas grouping the thousands.
        assertEquals("1,234,567.8912", Utility.getNumberFormat("1234567.89123", true));
        assertEquals("1,234,567.89", Utility.getNumberFormat("1234567.89123", false));
    }

    @Test
    public void hashesAreLowerCaseHexWithLeadingZeros() {
        // The strings must be 32 and 40 hex characters long; a digest byte below 0x10 has to keep
        // its leading zero, or the string would come out short.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utility.hashToString(ConstantValue.MD5, "abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utility.hashToString(ConstantValue.SHA1, "abc"));
    }

    /**
     * With no version info there is nothing to update to. The results require the installed
     * version to be at least 1.58-nuebe and below 1.59-nuebe.
     */
    @Test
    public void updateIsNeededOnlyForANewerOnlineVersion() {
        Utility.setVersionInfo(null);
        assertFalse(Utility.isNeedUpdate(mContext));
        List<String> domains = Collections.emptyList();
        Utility.setVersionInfo(new VersionInfo("0", "1.59-nuebe", "", domains));
        assertTrue(Utility.isNeedUpdate(mContext));
        Utility.setVersionInfo(new VersionInfo("0", "1.58-nuebe", "", domains));
        assertFalse(Utility.isNeedUpdate(mContext));
    }

    /**
     * The package is installed but disabled, so isAppInstalled and isAppEnabled answer differently
     * for it. An absent package is not installed, and the app's own package is enabled.
     */
    @Test
    public void installedAndEnabledApps() {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = ConstantValue.LINE_PACKAGE_NAME;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = ConstantValue.LINE_PACKAGE_NAME;
        packageInfo.applicationInfo.enabled = false;
        shadowOf(mContext.getPackageManager()).installPackage(packageInfo);

        assertTrue(Utility.isAppInstalled(mContext, ConstantValue.LINE_PACKAGE_NAME));
        assertFalse(Utility.isAppInstalled(mContext, ConstantValue.WECHAT_PACKAGE_NAME));
        assertFalse(Utility.isAppEnabled(mContext, ConstantValue.LINE_PACKAGE_NAME));
        assertTrue(Utility.isAppEnabled(mContext, mContext.getPackageName()));
    }

    @Test
    public void showLogSendsTimedTextToTheHandler() {
        final List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Copied because the looper recycles the message once handleMessage returns.
                messages.add(Message.obtain(msg));
                return true;
            }
        });
        // A null handler sends nothing and must not throw.
        Utility.showLog(null, "ignored");
        Utility.showLog(handler, "hello");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, messages.size());
        assertEquals(99, messages.get(0).what);
        // The expected text is the time as year/month/day hours:minutes:seconds.milliseconds, then
        // " --- " and the message.
        assertTrue(messages.get(0).getData().getString(ConstantValue.SHOW_LOG)
                .matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} --- hello"));
    }

    /**
     * Defaults are "" for the server and "en" for the language. Values land in the shared
     * preferences file named after the package, opened in private mode.
     */
    @Test
    public void preferencesPersistInThePackagesFile() {
        assertEquals("", Utility.getApiServer(mContext));
        assertEquals("en", Utility.getLanguage(mContext));
        Utility.setApiServer(mContext, "http://d1.example");
        assertEquals("http://d1.example", mContext.getSharedPreferences(mContext.getPackageName(),
                Context.MODE_PRIVATE).getString(ConstantValue.PREFERENCE_API_SERVER, ""));
    }
}
