/*
 * Runs app code against a stub API server started as a separate Java process from
 * stubs/ApiServerStub.java. HTTPS reaches it through JVM-wide proxy properties. A reader thread
 * collects each line the stub prints into mRequests, so tests can assert the exact order of
 * requests. Tests drive MainActivity, KeepSessionService or an ApiManager and wait on the main
 * looper for requests, stored preferences, toasts or recorded results.
 */
package com.application.mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.application.mps.util.ApiManager;
import com.application.mps.util.CustomCallBack;
import com.application.mps.util.KeepSessionService;
import com.application.mps.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The server jobs, with the app reaching the API server stand-in of stubs/ through the JVM's proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private static final String SESSION_KEY = "session-key";
    /**
     * These are lines as the stub prints them: method, host and path for a host it serves, and a
     * CONNECT line for a host it does not serve.
     */
    private static final String VERSION_ONE = "POST https://server-one.example /mobile/api/getVersion";
    private static final String VERSION_ONE_DOWN = "CONNECT server-one.example:443";
    private static final String VERSION_TWO = "POST https://server-two.example /mobile/api/getVersion";
    private static final String KEEP_D1 = "POST https://d1.example /mobile/api/keepSession";
    private static final String FOUR_DOMAINS = "https://d1.example,https://d2.example,https://d3.example,https://d4.example";

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Written by the reader thread while the test thread reads it, hence a copy-on-write list.
     */
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private final List<String> mResults = new CopyOnWriteArrayList<>();
    private Process mStub;

    /**
     * These static setters hold state that outlives a test in the same JVM; clearing it stops one
     * test's version, session key or domain-test flag leaking into the next.
     */
    @Before
    public void resetStaticState() {
        Utility.setTestApiState(false);
        Utility.setVersionInfo(null);
        Utility.setSessionKey(null);
    }

    /**
     * Draining first lets requests in flight finish against the running stub before it is killed
     * and the proxy properties are cleared.
     */
    @After
    public void stopStub() throws Exception {
        drain();
        mStub.destroy();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** Lets every request in flight reach the app, without moving the clock on. */
    private static void drain() throws Exception {
        // A zero step runs only tasks already due, so timers such as the ten-minute keep-session
        // do not fire while waiting.
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle(), Duration.ZERO);
    }

    private void startStub(String serve, String domains) throws Exception {
        File keystore = File.createTempFile("stand-in", ".p12");
        keystore.deleteOnExit();
        // The stub writes its certificate key store into the temporary file, which is loaded
        // below. Standard error is merged into the same stream, so anything the stub prints ends
        // up in mRequests.
        mStub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiServerStub.java", "0",
                "keystore=" + keystore,
                "serve=" + serve, "brand=" + BuildConfig.BRAND_NAME, "version=1.59-nuebe", "domains=" + domains,
                "sessionKey=" + SESSION_KEY).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(mStub.getInputStream()));
        // The first line carries the port after "listening "; each later line is a request record.
        String port = out.readLine().replace("listening ", "");
        Thread reader = new Thread(() -> {
            try {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    mRequests.add(line);
                }
            } catch (Exception e) {
                // the stand-in has stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        // These properties are JVM-wide, so every HttpsURLConnection in the app tunnels through
        // the stub by CONNECT.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        // The app trusts the stand-in's certificate
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust managers come only from the stub's key store, so the handshake accepts the
        // certificate the stub presents.
        trust.init(KeyStore.getInstance(keystore, "stand-in".toCharArray()));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** Runs the main looper, moving its clock on by the step each round, until the condition holds. */
    private static void waitFor(BooleanSupplier condition, Duration step) throws Exception {
        // Gives up after 15 seconds of wall-clock time. Each round moves the looper clock on by
        // step, then sleeps 10 ms so background threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(10);
        }
    }

    /**
     * Waits for at least count matches, then asserts exactly count, so a request already seen
     * beyond the expected number fails the test.
     */
    private void waitForCount(final String request, final int count, Duration step) throws Exception {
        waitFor(() -> mRequests.stream().filter(request::equals).count() >= count, step);
        assertEquals(count, mRequests.stream().filter(request::equals).count());
    }

    private void waitForResult(String result) throws Exception {
        waitFor(() -> mResults.contains(result), Duration.ZERO);
    }

    /** Starts the stand-in and the app, with the given API server stored beforehand ("" for none). */
    private ActivityController<MainActivity> startApp(String serve, String domains, String storedServer) throws Exception {
        startStub(serve, domains);
        // Stored before the activity is built, since onCreate starts the version request; setup()
        // runs create, start and resume and makes the activity visible.
        Utility.setApiServer(mContext, storedServer);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * isNeedUpdate must be true for the offered 1.59-nuebe, and the request log must then equal
     * the given lines exactly and in order.
     */
    private void assertVersionFetched(String... requests) throws Exception {
        waitFor(() -> Utility.getVersionInfo() != null, Duration.ZERO);
        assertEquals("1.59-nuebe", Utility.getVersionInfo().getVersion());
        assertTrue(Utility.isNeedUpdate(mContext));
        waitFor(() -> mRequests.size() >= requests.length, Duration.ZERO);
        assertEquals(List.of(requests), mRequests);
    }

    /**
     * Serves only the first listed domain and stores it as the API server, along with a login name
     * and the same session key the stub was started with.
     */
    private ApiManager signInOnD1() throws Exception {
        startStub("d1.example", "");
        Utility.setApiServer(mContext, "https://d1.example");
        Utility.setLoginName(mContext, "alice");
        Utility.setSessionKey(SESSION_KEY);
        return recordingApiManager();
    }

    /** An ApiManager whose results are recorded as "apiName isSucceed errorCode". */
    private ApiManager recordingApiManager() {
        CustomCallBack customCallBack = new CustomCallBack();
        // An empty error code still leaves a trailing space, as in "get_version true ".
        customCallBack.setApiCallback((isSucceed, apiName, errorCode) -> mResults.add(apiName + " " + isSucceed + " " + errorCode));
        return new ApiManager(mContext, customCallBack);
    }

    @Test
    public void versionComesFromServerOne() throws Exception {
        startApp("server-one.example", "", "");
        assertVersionFetched(VERSION_ONE);
    }

    /**
     * The first version server is not served, so its attempt shows only as a CONNECT line before
     * the second server's request.
     */
    @Test
    public void versionComesFromServerTwoWhenServerOneIsDown() throws Exception {
        startApp("server-two.example", "", "");
        assertVersionFetched(VERSION_ONE_DOWN, VERSION_TWO);
    }

    /**
     * Draining after the first result gives any late callback time to arrive; exactly one recorded
     * result shows that server one's failure never reached the callback.
     */
    @Test
    public void serverOnesFailureIsNotReportedWhenServerTwoAnswers() throws Exception {
        startStub("server-two.example", "");
        recordingApiManager().getVersion(false);
        waitForResult("get_version true ");
        drain();
        assertEquals(List.of("get_version true "), mResults);
    }

    /**
     * Of the four domains only the fourth is served, so it is the one stored, and the domain-test
     * flag ends false.
     */
    @Test
    public void firstAnsweringDomainIsStoredAfterAFailedBatch() throws Exception {
        startApp("server-one.example,d4.example", FOUR_DOMAINS, "");
        waitFor(() -> !Utility.getApiServer(mContext).isEmpty(), Duration.ZERO);

        assertEquals("https://d4.example", Utility.getApiServer(mContext));
        assertFalse(Utility.getTestApiState());
    }

    /**
     * The stored server and all four domains fail while the version server answers. The
     * maintenance toast appears, exactly six request lines arrive with one of them a CONNECT to
     * the fourth domain, and the stored server stays as it was.
     */
    @Test
    public void failedStoredServerAndAllDomainsDownShowMaintenance() throws Exception {
        startApp("server-one.example", FOUR_DOMAINS, "https://d0.example");
        final String maintenance = mContext.getString(R.string.server_maintenance);
        waitFor(() -> maintenance.equals(ShadowToast.getTextOfLatestToast()), Duration.ZERO);

        waitFor(() -> mRequests.size() >= 6, Duration.ZERO);
        assertEquals(6, mRequests.size());
        assertTrue(mRequests.contains("CONNECT d4.example:443"));
        assertEquals("https://d0.example", Utility.getApiServer(mContext));
    }

    /**
     * The second wait steps the clock a minute per round until a third keep-session appears, which
     * happens after the ten-minute interval. After the session id is cleared, the fourth answer
     * stops the service, and thirty more minutes bring no fifth request.
     */
    @Test
    public void boundServiceKeepsSessionEveryTenMinutesWhileAnswered0() throws Exception {
        Utility.setMpsSessionId(mContext, "session-id");
        startApp("server-one.example,d1.example", "https://d1.example", "https://d1.example");
        // The stored server's test, then the service bound on its success
        waitForCount(KEEP_D1, 2, Duration.ZERO);
        waitForCount(KEEP_D1, 3, Duration.ofMinutes(1));

        // Without a session the server answers "1", and the service stops
        Utility.setMpsSessionId(mContext, "");
        waitForCount(KEEP_D1, 4, Duration.ofMinutes(1));
        drain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        drain();
        assertEquals(4, mRequests.stream().filter(KEEP_D1::equals).count());
    }

    @Test
    public void destroyedServiceStopsKeepingSession() throws Exception {
        startStub("d1.example", "");
        Utility.setApiServer(mContext, "https://d1.example");
        Utility.setMpsSessionId(mContext, "session-id");
        // Built and bound directly, without the activity; binding alone triggers the first
        // keep-session.
        ServiceController<KeepSessionService> service = Robolectric.buildService(KeepSessionService.class).create().bind();
        waitForCount(KEEP_D1, 1, Duration.ZERO);
        drain();
        service.unbind().destroy();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        drain();
        // A later request's line shows that the stand-in has printed all before it
        recordingApiManager().getQuickLoginToken();
        waitForCount("POST https://d1.example /mobile/api/getQuickLoginToken", 1, Duration.ZERO);
        assertEquals(1, mRequests.stream().filter(KEEP_D1::equals).count());
    }

    @Test
    public void alarmInTheBackgroundKeepsSession() throws Exception {
        ActivityController<MainActivity> controller = startApp("server-one.example,d1.example", "https://d1.example", "https://d1.example");
        waitForCount(KEEP_D1, 2, Duration.ZERO);
        // Pause and stop run onStop with the service connected, which schedules the alarm.
        controller.pause().stop();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(Duration.ofMinutes(10).toMillis(), alarm.getIntervalMs());
        // Sending the PendingIntent fires AlarmReceiver at once, without moving the clock to the
        // alarm time.
        alarm.operation.send();
        waitForCount(KEEP_D1, 3, Duration.ZERO);
    }

    /**
     * The token stored by getQuickLoginToken must be the one quickLogin sends, or the stub refuses
     * it as in the next test.
     */
    @Test
    public void quickLoginTokenIsStoredWhereQuickLoginReadsIt() throws Exception {
        ApiManager apiManager = signInOnD1();
        apiManager.getQuickLoginToken();
        waitForResult("get_quick_login_token true ");
        apiManager.quickLogin();
        waitForResult("quick_login true ");
    }

    /**
     * With a token the stub does not know, error code 1009 reaches the callback and the server's
     * message is shown as a toast.
     */
    @Test
    public void wrongQuickLoginTokenIsRefusedWithTheServersError() throws Exception {
        ApiManager apiManager = signInOnD1();
        Utility.setQuickLoginToken(mContext, "wrong");
        apiManager.quickLogin();
        waitForResult("quick_login false 1009");
        assertEquals("Quick login token is invalid", ShadowToast.getTextOfLatestToast());
    }
}
