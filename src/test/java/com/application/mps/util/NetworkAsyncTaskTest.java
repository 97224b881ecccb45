/*
 * Tests NetworkAsyncTask.execJsonData against a local socket server that reads the request headers
 * and returns a fixed raw HTTP reply. The tests check the headers sent, the parsed results and the
 * code given to each kind of failure. Calls run synchronously on the test thread, so no AsyncTask
 * scheduling is involved.
 */
package com.application.mps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.application.mps.object.ApiResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkAsyncTaskTest {

    private ServerSocket mServer;
    /**
     * Volatile because it is written by the server thread and read by the test thread.
     */
    private volatile String mRequest = "";

    /** Answers every connection with the given raw reply; null holds it open, "" closes it at once. */
    private URL serve(final String reply) throws Exception {
        mServer = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            while (!mServer.isClosed()) {
                try {
                    Socket socket = mServer.accept();
                    // Accepting and never answering leaves the client waiting on an open
                    // connection.
                    if (reply == null) {
                        continue;
                    }
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    StringBuilder request = new StringBuilder();
                    // Reads header lines up to the blank line, and the body is not read. An empty
                    // reply ends the loop at once, so the socket closes with nothing read or
                    // written.
                    for (String line = in.readLine(); line != null && !line.isEmpty() && !reply.isEmpty(); line = in.readLine()) {
                        request.append(line).append('\n');
                    }
                    mRequest = request.toString();
                    socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                    socket.close();
                } catch (Exception e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return new URL("http://127.0.0.1:" + mServer.getLocalPort() + "/mobile/api/getVersion");
    }

    private static String reply(String status, String body) {
        // Content-Length counts characters, which equal bytes only for ASCII bodies like these.
        return "HTTP/1.1 " + status + "\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body;
    }

    private static ApiResult exec(String apiName, URL url, String version, String sessionId) {
        // Calls the worker method directly with GET, the JSON flag set and no body.
        return new NetworkAsyncTask().execJsonData(apiName, url, "GET", true, null, version, sessionId);
    }

    @After
    public void tearDown() throws Exception {
        if (mServer != null) {
            mServer.close();
        }
    }

    /**
     * Session id and version share one Cookie header, so version 1.58-nuebe gives
     * App-Name=Android-nuebe-1.58. The domain keeps the explicit port. A 500 status leaves the
     * JSON null even with a valid body.
     */
    @Test
    public void okAnswerIsParsedAndHeadersSent() throws Exception {
        URL url = serve(reply("200 OK", "{\"status\":\"200\"}"));
        ApiResult result = exec("get_version", url, "1.58-nuebe", "abc");
        assertEquals(200, result.getResponseCode());
        assertEquals("200", result.getJsonObj().getString("status"));
        assertEquals("http://127.0.0.1:" + url.getPort(), result.getDomain());
        assertTrue(mRequest.contains("Content-Type: application/json"));
        assertTrue(mRequest.contains("Version: 1.58-nuebe"));
        assertTrue(mRequest.contains("Cookie: JSESSIONID=abc; App-Name=Android-nuebe-1.58"));

        exec("get_version", url, null, "");
        assertFalse(mRequest.contains("Version:"));
        assertFalse(mRequest.contains("Cookie:"));
        // serve replaces mServer and tearDown closes only the last one, so each server is closed
        // before the next is started.
        mServer.close();

        result = exec("get_version", serve(reply("500 Server Error", "{\"status\":\"200\"}")), null, "");
        assertEquals(500, result.getResponseCode());
        assertNull(result.getJsonObj());
    }

    @Test
    public void failuresBecomeCodes995To999() throws Exception {
        URL closed = serve("");
        mServer.close();
        assertEquals(996, exec("keep_session", closed, null, "").getResponseCode());

        assertEquals(995, exec("test_cache_domain", serve(null), null, "").getResponseCode());
        mServer.close();
        assertEquals(997, exec("get_version", serve(""), null, "").getResponseCode());
        mServer.close();
        assertEquals(998, exec("get_version", new URL("http://nonexistent.invalid/"), null, "").getResponseCode());
        ApiResult result = exec("get_version", serve(reply("200 OK", "not json")), null, "");
        assertEquals(999, result.getResponseCode());
        assertNull(result.getJsonObj());
    }
}
