/*
 * Checks that OkHttpHelper carries GET parameters as a query and POST maps as a form to a stub
 * BackendServer, and that asynchronous answers and failures land exactly once on the main looper.
 * The stub records each request's fields by path, and it is reset before every test so request
 * counts start at zero. Robolectric does not run the main looper by itself, so asynchronous tests
 * wait through Recorder.await, which idles the looper while the network thread works. postForm is
 * the synchronous path and is checked without a Recorder.
 */
package com.symetor.ecpmobile.ecp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.symetor.stubs.server.BackendServer;
import com.zhy.http.okhttp.callback.StringCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/** OkHttpHelper: requests reach the server as sent (ecp.server in force), answers and failures come back on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class HttpOkHttpHelperTest {

    /**
     * The application context lives for the whole test, unlike the destroyed Activity in the last
     * test, so its answers are never dropped.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records the callback made, and on which thread. */
    private static class Recorder extends StringCallback {
        String response;
        Exception error;
        /**
         * Counts both kinds of callback together, so await can require exactly one of them.
         */
        int calls;
        Looper looper;

        @Override
        public void onError(Call call, Exception e, int id) {
            error = e;
            calls++;
            // Looper.myLooper() is null on a thread without a looper, so a callback run on a
            // worker thread fails the assertSame in await.
            looper = Looper.myLooper();
        }

        @Override
        public void onResponse(String response, int id) {
            this.response = response;
            calls++;
            looper = Looper.myLooper();
        }

        /**
         * Polls up to 1500 times 20 ms, about 30 s, and idles the main looper each turn so that
         * callbacks posted to it run.
         */
        Recorder await() throws InterruptedException {
            for (int i = 0; i < 1500 && calls == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // One more idle after the first callback lets a second, unwanted callback run, which
            // the exactly-one check then catches.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("exactly one callback", 1, calls);
            assertSame("callback on the main thread", Looper.getMainLooper(), looper);
            return this;
        }
    }

    @Before
    public void setUp() {
        BackendServer.start();
        // Clears the requests earlier tests recorded, which the size and get(0) checks below rely
        // on.
        BackendServer.reset();
    }

    @Test
    public void getSendsParamsAsQueryKeepingPathAndQueryOfTheWrittenUrl() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("name", "app.showFinanceFlag");
        // The ampersand and non-ASCII text check encoding: an unencoded '&' would split the value
        // into another parameter.
        params.put("note", "养老 & more");
        // A null value is expected to arrive as an empty string, not be left out.
        params.put("empty", null);
        Recorder r = new Recorder();
        // The URL already has ?lang=zh. It must survive next to the added parameters, as the last
        // assert checks.
        OkHttpHelper.getHelper().get(context, "https://config.example/home/api/systemconfig/getValue?lang=zh", params, r);

        assertEquals("1", r.await().response);
        List<Map<String, String>> got = BackendServer.requests("/home/api/systemconfig/getValue");
        assertEquals(1, got.size());
        assertEquals("app.showFinanceFlag", got.get(0).get("name"));
        assertEquals("养老 & more", got.get(0).get("note"));
        assertEquals("", got.get(0).get("empty"));
        assertEquals("zh", got.get(0).get("lang"));
    }

    @Test
    public void postSendsFormAndReturnsBody() throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("target", "101");
        form.put("title", "吃药-降压药");
        form.put("remindTime", "1797379200000");
        Recorder r = new Recorder();
        OkHttpHelper.getHelper().post(context, "https://app.example/home/api/remindsettings/save", form, r);

        assertTrue(r.await().response, r.response.contains("\"title\":\"吃药-降压药\""));
        // The whole recorded form must equal the sent map, so the helper adds no fields of its
        // own.
        assertEquals(form, BackendServer.requests("/remindsettings/save").get(0));
    }

    @Test
    public void postFormIsSynchronousAndReturnsBodyOrNullOnFailure() throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("pkMember", "101");
        // The call returns the body on the calling thread, so no looper idling is needed.
        String body = OkHttpHelper.getHelper().postForm(
                "https://health-api.example/home/api/complexiondata/queryComplexionDataByMember", form);
        assertTrue(body, body.contains("气色偏黄"));
        assertEquals(form, BackendServer.requests("/queryComplexionDataByMember").get(0));

        // An unknown service gives null rather than an exception.
        assertNull(OkHttpHelper.getHelper().postForm("https://gateway.example/no/such/service", form));
    }

    /** An empty url, an error status and a refused connection each call onError. */
    @Test
    public void failuresCallOnError() throws Exception {
        Recorder empty = new Recorder();
        OkHttpHelper.getHelper().get(context, "", null, empty);
        assertNotNull(empty.await().error);

        Recorder notFound = new Recorder();
        OkHttpHelper.getHelper().post(context, "https://service.example/home/api/no/such/call", null, notFound);
        assertNotNull(notFound.await().error);

        int port;
        // Binding port 0 yields a free port. Closing the socket leaves nothing listening there, so
        // a connection to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("ecp.server", "http://127.0.0.1:" + port);
        Recorder refused = new Recorder();
        OkHttpHelper.getHelper().get(context, "https://service.example/home/api/version/check", null, refused);
        assertNotNull(refused.await().error);
        assertNull(refused.response);
    }

    /** The answer reaches the main thread after its screen has been destroyed: it is dropped. */
    @Test
    public void answerForADestroyedScreenIsDropped() throws Exception {
        // setup() takes the Activity through create, start and resume.
        org.robolectric.android.controller.ActivityController<android.app.Activity> screen =
                org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup();
        // Flushes the startup messages, so isIdle below changes only when the answer is posted.
        shadowOf(Looper.getMainLooper()).idle();
        Recorder r = new Recorder();
        OkHttpHelper.getHelper().get(screen.get(), "https://service.example/home/api/version/check", null, r);
        // Waits until something is queued on the main looper, which is the answer waiting to be
        // delivered, without running it.
        for (int i = 0; i < 1500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        assertFalse("the answer is waiting on the main thread", shadowOf(Looper.getMainLooper()).isIdle());
        // The screen is destroyed while the answer is still queued, so the answer runs only after
        // the destroy.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The request did reach the server, so the missing callback means the answer was dropped,
        // not that the request failed.
        assertEquals(1, BackendServer.requests("/version/check").size());
        assertEquals(0, r.calls);
    }
}
