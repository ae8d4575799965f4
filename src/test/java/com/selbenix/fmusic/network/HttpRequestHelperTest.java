/*
 * Drives the HttpRequestHelper singleton against the test server from AppTestCase. Each test calls
 * helper(), which re-inits the helper with a listener that turns every reply into an entry in
 * answers. It then makes one request and blocks in answer() until a reply is queued. Assertions
 * compare the replies with the server's data file and the toast text with the app's error strings.
 */
package com.selbenix.fmusic.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.google.firebase.iid.FirebaseInstanceId;
import com.selbenix.fmusic.R;
import com.selbenix.fmusic.common.GlobalValues;
import com.selbenix.fmusic.fragment.AppTestCase;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class HttpRequestHelperTest extends AppTestCase {
    static final String PACKAGE = "com.selbenix.fmusic";
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * A FIFO of listener results: parsed replies as JSONObject, failures as the string "failed "
     * plus the response. Each answer() call takes exactly one entry, so a reply left behind would
     * shift every later assertion.
     */
    final List<Object> answers = new ArrayList<>();
    /**
     * When set, onSuccessResponse throws before recording anything, so a successful reply leaves
     * answers empty and only the helper's parse-error handling is visible.
     */
    boolean throwJsonException;

    /**
     * init runs on every use, so each request reports to this test's listener, flag and queue even
     * though getInstance hands back a shared instance.
     */
    HttpRequestHelper helper() {
        HttpRequestHelper helper = HttpRequestHelper.getInstance();
        helper.init(context, new HttpRequestHelper.OnParseResponseListener() {
            public void onSuccessResponse(JSONObject response) throws JSONException {
                if (throwJsonException) throw new JSONException("unreadable");
                answers.add(response);
            }

            public void onFailResponse(JSONObject response) {
                answers.add("failed " + response);
            }

            public boolean onError(int errorCode) {
                return true;
            }
        });
        return helper;
    }

    /**
     * Requests finish on another thread, so this waits until at least one result is queued and
     * then removes the oldest.
     */
    Object answer() {
        waitFor(() -> answers.size() > 0);
        return answers.remove(0);
    }

    /**
     * The cast fails with ClassCastException if the oldest result is a failure string, so only use
     * this where a successful reply is expected.
     */
    JSONObject retdata() throws JSONException {
        return ((JSONObject) answer()).getJSONObject("retdata");
    }

    @Test
    public void registerDeviceSendsPackageAndPushToken() {
        helper().registerDevice(PACKAGE);
        // The reply is awaited only to be sure the server has stored the token before the map is
        // read; the expected token is the one the FirebaseInstanceId singleton hands out.
        answer();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.devices.get(PACKAGE));
    }

    @Test
    public void callsHandTheServersAnswerToTheListener() throws JSONException {
        helper().getAppInfo(PACKAGE);
        assertEquals("official", retdata().getString("f_keyword"));
        helper().getVideoByDivision(PACKAGE, "Rock", 1);
        assertEquals("https://youtu.be/rck0000001a", retdata().getJSONArray("video").getJSONObject(0).getString("f_link"));
        helper().getVideoByRank(PACKAGE);
        assertEquals("Dance", retdata().getJSONArray("video").getJSONObject(0).getString("f_division"));
        helper().getYoutubeContent("wildfire", 1);
        assertEquals(2, retdata().getInt("total_count"));
    }

    @Test
    public void bodiesThatAreNotJsonObjectsHttpErrorsAndNoServerFail() throws Exception {
        String base = GlobalValues.server_url;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so requests to it are refused.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        closed.close();
        String none = "http://localhost:" + closed.getLocalPort() + "/api/";
        // The cases are, in order: a context that answers with PNG bytes instead of a JSON object,
        // a path with no server context (404), and no server at all. Each must end in
        // onFailResponse(null) and the data-fetch toast.
        for (String url : new String[] {base.replace("/api/", "/thumb/"), base.replace("/api/", "/none/"), none}) {
            GlobalValues.server_url = url;
            // The toast is cleared on each pass so the later check sees only this pass's toast.
            ShadowToast.reset();
            long start = SystemClock.uptimeMillis();
            helper().getAppInfo(PACKAGE);
            assertEquals("failed null", answer());
            assertEquals(context.getString(R.string.data_fetch_error), ShadowToast.getTextOfLatestToast());
            // Retries of an unreachable server are seconds apart on the app's clock.
            assertTrue(SystemClock.uptimeMillis() - start < 60000);
        }
    }

    @Test
    public void listenerJsonExceptionShowsParseError() {
        throwJsonException = true;
        helper().getAppInfo(PACKAGE);
        // No reply reaches answers on this path, so the wait is on the toast instead of answer().
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.data_parse_error), ShadowToast.getTextOfLatestToast());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void networkIsAvailableOnWifiOrMobileOnly() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both connection types are set as the connected active network, and each must count as
        // available without any toast.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
            assertTrue(helper().checkNetworkAvailable(context));
        }
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // With no active network the check fails and shows the connection-error toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(helper().checkNetworkAvailable(context));
        assertEquals(context.getString(R.string.network_connect_error), ShadowToast.getTextOfLatestToast());
    }
}
