/*
 * Robolectric tests that take real-name authentication from start to finish. A link in WebActivity
 * opens the ID-card input screen, two scans fill in the card, the confirm screen checks it with
 * the backend, the face screen runs a liveness check, and the end screen logs out. The helpers
 * chain together: inputFromWebPage, scanSide for each side, confirmScreen, faceScreen, then
 * liveness. Each opens the next screen from the intent the previous screen started, using open(),
 * which looks up the activity in the manifest when the intent carries only an action. setUp writes
 * the logged-in member keys the screens read and resets the backend stub and toasts, and gateway()
 * points ecp.server at a local HTTP server to force error answers.
 */
package com.symetor.ecpmobile.ecp.activity.author;

import static com.symetor.ecpmobile.ecp.activity.MainLaunchTest.idle;
import static com.symetor.ecpmobile.ecp.activity.MainLaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.utils.CommUtil;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;
import com.symetor.ecpmobilecore.json.JSONObject;
import com.symetor.stubs.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Real-name authentication, from a web page's link through the four author screens. */
@RunWith(RobolectricTestRunner.class)
public class MainAuthorTest {

    /**
     * The name and card number typed on the front scan, expected back in cardData, on the confirm
     * screen and in the encode request.
     */
    private static final String NAME = "张建国";
    private static final String CERT = "110101194601011234";
    /**
     * Tag and value pairs for the back scan; BACK[1] comes back as the card's org and BACK[3] as
     * its validity.
     */
    private static final String[] BACK = {"authority", "北京市公安局东城分局", "validity", "2016.01.01-长期"};
    /**
     * Holds controllers of several activity types, every screen opened through open().
     */
    private final List<ActivityController<?>> built = new ArrayList<>();

    /**
     * Tag and value pairs for the front scan's input fields. The card JSON uses other keys for
     * some of them: nation becomes democracy, date becomes birthday and id becomes no.
     */
    private static String[] front(String name, String cert) {
        return new String[]{"name", name, "sex", "男", "nation", "汉", "date", "19460101", "address", "北京市东城区安定门外大街1号", "id", cert};
    }

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        // The member and session keys the author screens read; loginStatus is expected to read
        // false once the end screen has logged out.
        GlobalDataHelper g = GlobalDataHelper.getInstance();
        g.clearAll();
        g.put("pkMember", "101");
        g.put("usrId", "u101");
        g.put("platFlowNo", "PF0001");
        g.put("loginStatus", "true");
        // Cleared so getTextOfLatestToast stays null until one of this test's screens shows a
        // toast, which the waitFor conditions rely on.
        ShadowToast.reset();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : built) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // finished by the screen itself
            }
        }
    }

    /** Opens the screen the manifest registers for the intent. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws Exception {
        // An explicit component is used as it is; otherwise the package manager resolves the
        // intent's action, such as appccbecpmobileocc_authorIDCardInput. The unchecked cast means
        // the caller's T must match the resolved class, or a ClassCastException follows where the
        // result is used.
        String cls = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(cls), intent);
        built.add(c);
        c.setup();
        idle();
        return c.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A solid ARGB_8888 bitmap of the given size, returned as the camera's data extra.
     */
    private static Bitmap photo(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        return b;
    }

    /** A web page navigates to the authentication link: the ID-card input screen opens. */
    private AuthorIDCardInputVC inputFromWebPage() throws Exception {
        WebActivity web = open(new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtras(CommUtil.getWebParams("mine", "{}")));
        WebView webView = web.findViewById(R.id.webview);
        // A true result means WebActivity's client handled the link itself instead of loading it,
        // and it starts the input screen.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://authenticationforlogin?from=mine"));
        Intent next = shadowOf(web).getNextStartedActivity();
        assertEquals("appccbecpmobileocc_authorIDCardInput", next.getAction());
        return open(next);
    }

    /** The started scan stand-in: the card's fields keyed in, then the camera's photo; its result goes back. */
    private void scanSide(AuthorIDCardInputVC input, int expectedRequest, String... keyValues) throws Exception {
        // Request code 1 is the front side and 2 the back side. The scanner is opened from the
        // started intent and its fields are filled by view tag. Capture then starts an
        // image-capture request, which is answered with a 640x400 photo; the scanner finishes, and
        // its result code and intent are delivered to the input screen as the answer to the
        // original request.
        ShadowActivity.IntentForResult started = shadowOf(input).getNextStartedActivityForResult();
        assertEquals(expectedRequest, started.requestCode);
        Activity scanner = open(started.intent);
        for (int i = 0; i < keyValues.length; i += 2) {
            ((EditText) scanner.getWindow().getDecorView().findViewWithTag(keyValues[i])).setText(keyValues[i + 1]);
        }
        scanner.getWindow().getDecorView().findViewWithTag("capture").performClick();
        ShadowActivity ss = shadowOf(scanner);
        Intent camera = ss.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        ss.receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo(640, 400)));
        ss.clearNextStartedActivities();
        assertTrue(scanner.isFinishing());
        // Returns the scanner's result to the input screen under the started intent, as if the
        // scanner had closed.
        shadowOf(input).receiveResult(started.intent, ss.getResultCode(), ss.getResultIntent());
        idle();
    }

    private void grantCamera() {
        // Granted at application level so the screen's permission check passes without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Clicking idcard0 scans the front (request 1), clicking idcard1 scans the back (request 2),
     * and next then starts the confirm screen, which is opened and returned.
     */
    private AuthorIdCardConfireVC confirmScreen(String name, String cert) throws Exception {
        AuthorIDCardInputVC input = inputFromWebPage();
        grantCamera();
        input.findViewById(R.id.idcard0).performClick();
        scanSide(input, 1, front(name, cert));
        input.findViewById(R.id.idcard1).performClick();
        scanSide(input, 2, BACK);
        input.findViewById(R.id.next).performClick();
        return open(shadowOf(input).getNextStartedActivity());
    }

    private AuthorFaceVC faceScreen() throws Exception {
        AuthorIdCardConfireVC confirm = confirmScreen(NAME, CERT);
        // The ok click checks the card with the backend and may start the face screen later, so
        // waitFor polls for the started intent.
        confirm.findViewById(R.id.ok).performClick();
        waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        return open(shadowOf(confirm).getNextStartedActivity());
    }

    /** ready, then the liveness stand-in's camera returns a photo (or nothing). */
    private void liveness(AuthorFaceVC face, Bitmap photo) throws Exception {
        // The check intent's action extra must be one of four liveness actions. A null photo makes
        // the camera answer RESULT_CANCELED with no data. The wait ends when the face screen
        // either starts its next screen or shows a toast.
        face.findViewById(R.id.ready).performClick();
        Intent check = shadowOf(face).getNextStartedActivity();
        assertTrue(Arrays.asList("BLINK", "MOUTH", "NOD", "YAW").contains(check.getStringExtra("com.tendyron.facelib.action")));
        Activity checker = open(check);
        ShadowActivity sc = shadowOf(checker);
        Intent camera = sc.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        sc.clearNextStartedActivities();
        sc.receiveResult(camera, photo == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                photo == null ? null : new Intent().putExtra("data", photo));
        waitFor(() -> shadowOf(face).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
    }

    /** A gateway that answers every call with code and body (ecp.server points at it). */
    private static HttpServer gateway(int code, String body) throws Exception {
        // Port 0 makes the system pick a free port on the loopback address.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // For an empty body the length is 0, which makes the JDK server use chunked encoding
            // and send no bytes, as in the 503 case.
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        });
        s.start();
        // Calls that read ecp.server go to this server until the property is set again.
        System.setProperty("ecp.server", "http://127.0.0.1:" + s.getAddress().getPort());
        return s;
    }

    @Test
    public void idCardInputAsksPermissionsScansBothSidesAndPassesTheCardOn() throws Exception {
        AuthorIDCardInputVC input = inputFromWebPage();
        input.findViewById(R.id.idcard0).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(input).getLastRequestedPermission();
        // 19 is the request code the screen uses when asking for camera and storage permission.
        assertEquals(19, req.requestCode);
        assertTrue(Arrays.asList(req.requestedPermissions).containsAll(
                Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        // refused: the dialog leads to the settings
        input.onRequestPermissionsResult(19, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("未获取权限，拍照失败", ((TextView) refused.findViewById(R.id.tv_message)).getText().toString());
        refused.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(input).getNextStartedActivity().getAction());

        // granted: the front scan
        grantCamera();
        // Once granted, the result handler starts the front scan itself, so scanSide expects
        // request 1 without another click.
        input.onRequestPermissionsResult(19, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        scanSide(input, 1, front(NAME, CERT));
        assertNotNull(((ImageView) input.findViewById(R.id.idcard0_pic)).getDrawable());
        input.findViewById(R.id.next).performClick();
        // With only the front scanned, next shows this toast and starts nothing.
        assertEquals("请正确拍取身份证正反面信息", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(input).peekNextStartedActivity());

        input.findViewById(R.id.idcard1).performClick();
        scanSide(input, 2, BACK);
        assertNotNull(((ImageView) input.findViewById(R.id.idcard1_pic)).getDrawable());
        input.findViewById(R.id.next).performClick();
        Intent confirm = shadowOf(input).getNextStartedActivity();
        assertEquals("appccbecpmobileocc_authorIDCardConfire", confirm.getAction());
        JSONObject card = new JSONObject(confirm.getStringExtra("cardData"));
        // Key and value pairs expected in cardData, combining both scans under the card JSON's key
        // names.
        String[] expected = {"name", NAME, "sex", "男", "democracy", "汉", "birthday", "19460101",
                "address", "北京市东城区安定门外大街1号", "no", CERT, "org", BACK[1], "validity", BACK[3]};
        for (int i = 0; i < expected.length; i += 2) {
            assertEquals(expected[i + 1], card.getString(expected[i]));
        }
        File picture = new File(confirm.getStringExtra("bitmap0SavePath"));
        // The saved front picture must exist, be non-empty and be no more than 50 KiB, although
        // the raw 640x400 ARGB scan is 640*400*4 = 1,024,000 bytes.
        assertTrue(picture.isFile() && picture.length() > 0 && picture.length() <= 50 * 1024);
    }

    @Test
    public void confirmShowsTheCardChecksItWithTheBankAndToastsFailures() throws Exception {
        // a card the bank does not know: toast and close
        AuthorIdCardConfireVC unknown = confirmScreen("赵六", "110101190001010000");
        unknown.findViewById(R.id.ok).performClick();
        waitFor(unknown::isFinishing);
        assertEquals("身份信息校验失败，请重新录入", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(unknown).peekNextStartedActivity());

        AuthorIdCardConfireVC confirm = confirmScreen(NAME, CERT);
        assertEquals(NAME, text(confirm, R.id.name));
        assertEquals(CERT, text(confirm, R.id.no));
        assertEquals("男", text(confirm, R.id.sex));
        assertEquals(BACK[3], text(confirm, R.id.validity));
        assertNotNull(((ImageView) confirm.findViewById(R.id.idcard0_pic)).getDrawable());

        // the gateway's error text, no answer, a bad answer: each toasts, the screen stays
        String[][] cases = {
                {"200", "{\"SUCCESS\":false,\"ERRORMSG\":\"系统繁忙，请稍后再试\"}", "系统繁忙，请稍后再试"},
                {"503", "", "获取数据错误，请稍后重试"},
                {"200", "<html>bad gateway</html>", "交易错误，请稍后重试"},
        };
        for (String[] c : cases) {
            HttpServer s = gateway(Integer.parseInt(c[0]), c[1]);
            try {
                // Reset so that waitFor waits for this case's toast and not the previous one.
                ShadowToast.reset();
                confirm.findViewById(R.id.ok).performClick();
                waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
                assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            } finally {
                // Runs even when an assertion fails: the gateway stops and BackendServer is
                // started again before the next case.
                s.stop(0);
                BackendServer.start();
            }
        }
        assertNull(shadowOf(confirm).peekNextStartedActivity());

        // a known card: encoded, checked with EC2002, then the face screen
        BackendServer.reset();
        confirm.findViewById(R.id.ok).performClick();
        waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        Map<String, String> encode = BackendServer.requests("/security/encode").get(0);
        assertTrue(encode.get("names").contains("Cst_Nm") && encode.get("values").contains(NAME) && encode.get("values").contains(CERT));
        // The card check goes through LanHaiDedicatedService with transaction code EC2002 and
        // channel H7.
        Map<String, String> check = BackendServer.requests("/LanHaiDedicatedService").get(0);
        assertEquals("EC2002", check.get("TXCODE"));
        assertEquals("H7", check.get("Chnl_TpCd"));
        Intent face = shadowOf(confirm).getNextStartedActivity();
        assertEquals("appccbecpmobileocc_authorface", face.getAction());
        assertEquals(NAME, new JSONObject(face.getStringExtra("cardData")).getString("name"));
        // cancel only finishes the confirm screen.
        confirm.findViewById(R.id.cancel).performClick();
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void faceCheckWithAFacePassesAndWithoutOneToasts() throws Exception {
        AuthorFaceVC face = faceScreen();
        // The note begins with the name taken from cardData.
        assertTrue(text(face, R.id.note).startsWith("请" + NAME + "本人亲自完成本次刷脸实名认证"));
        liveness(face, null);
        assertEquals("人脸识别失败，请重试", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        liveness(face, photo(480, 640));
        List<Map<String, String>> checks = BackendServer.requests("/LanHaiDedicatedService");
        // The face check is the latest LanHaiDedicatedService request, with code EC2003. The
        // encode request at index 1 is the second one, the first having come from the confirm
        // screen's EC2002 step.
        assertEquals("EC2003", checks.get(checks.size() - 1).get("TXCODE"));
        String values = BackendServer.requests("/security/encode").get(1).get("values");
        assertTrue(values.contains(NAME) && values.length() > 200);
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
        assertEquals("appccbecpmobileocc_authorResult", shadowOf(face).getNextStartedActivity().getAction());
    }

    @Test
    public void endScreenLogsOutAndCloses() throws Exception {
        AuthorFaceVC face = faceScreen();
        liveness(face, photo(480, 640));
        AuthorEndVC end = open(shadowOf(face).getNextStartedActivity());
        end.findViewById(R.id.ok).performClick();
        waitFor(end::isFinishing);
        assertTrue(end.isFinishing());
        // Logging out on the end screen leaves loginStatus false.
        assertFalse(CommUtil.getStatus("loginStatus"));
    }
}
