/*
 * Drives the web bridge's device commands from a loaded page and checks what the page gets back:
 * dialogs, dialling, camera and album pictures, contact picking, the WebView file chooser, barcode
 * scanning, fingerprint checks and gesture screens. Each test opens a page, sends a command
 * through call or reply, then plays the system's part by answering permission requests and
 * activity results through Robolectric shadows. Answers reach the page as "flag|payload" strings,
 * read back with event or reply. The helpers started and grantAsked each consume an entry from
 * Robolectric's queues, so tests call them in the order the bridge starts things.
 */
package com.symetor.ecpmobilebase.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.symetor.ecpmobile.ecp.activity.AnyOrientationCaptureActivity;
import com.symetor.ecpmobile.ecp.activity.gesture.GestureActivity;
import com.symetor.ecpmobile.ecp.activity.gesture.GestureSetActivity;
import com.symetor.ecpmobile.ecp.utils.FingerUtil;
import com.symetor.ecpmobile.ynt.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

/** Dialogs, camera and album, scanning, fingerprint, gesture. */
@RunWith(RobolectricTestRunner.class)
public class WebDeviceTest extends WebTestBase {

    /**
     * Robolectric's application, whose shadow grants and denies runtime permissions for every test
     * here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Always reads the most recently shown dialog, so it must be called right after the command
     * that opens the wanted dialog; earlier dialogs can no longer be reached through it.
     */
    private static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Takes the next activity started for result off the activity shadow's queue; each call
     * consumes one entry, so two calls in a row see two different launches.
     */
    private IntentForResult started() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Plays the user accepting the last permission dialog: the shadow app grants the permission,
     * the activity gets a granted result for the recorded request code, and idle runs whatever the
     * callback posted before the caller looks for started activities. It returns the request so
     * the caller can check its code; the activity must have asked for a permission first, or asked
     * is null.
     */
    private PermissionsRequest grantAsked(String permission) {
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(permission);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        return asked;
    }

    @Test
    public void alertPopSendsTheChoiceBack() throws Exception {
        openPage("msg");
        // A cancel text makes a two-button dialog; pressing cancel should answer "true|false",
        // meaning the command ran and the user declined.
        call("showAlertPop", "{\"title\":\"提示\",\"message\":\"确定删除？\",\"cancelText\":\"取消\",\"confirmText\":\"确定\",\"eventId\":\"pop1\"}");
        dialogView(R.id.ccb_dialog_cancel).performClick();
        assertEquals("true|false", event("pop1"));
        // Without cancelText only the single dialog_btn button exists, and pressing it answers
        // "true|true".
        call("showAlertPop", "{\"title\":\"提示\",\"message\":\"已保存\",\"confirmText\":\"知道了\",\"eventId\":\"pop2\"}");
        dialogView(R.id.dialog_btn).performClick();
        assertEquals("true|true", event("pop2"));
    }

    @Test
    public void dialConfirmsAndAsksForCallPermissionFirst() {
        openPage("msg");
        // Denied first so the bridge has to ask before it may dial.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        call("openSysDail", "{\"telno\":\"95533\"}");
        dialogView(R.id.ccb_dialog_ok).performClick();
        // Robolectric records a permission request as a started intent with this action, so
        // finding it next proves no call intent was started ahead of the permission.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(activity).getAction());   // no call yet
        // Granting with request code 16 lets the bridge carry on and start the call it held back.
        assertEquals(16, grantAsked(Manifest.permission.CALL_PHONE).requestCode);
        Intent dial = nextStarted(activity);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:95533", dial.getDataString());
        // The permission is granted by now, so the confirm dialog is the only gate; cancelling it
        // must start nothing.
        call("openSysDail", "{\"telno\":\"95599\"}");
        dialogView(R.id.ccb_dialog_cancel).performClick();
        assertNull(nextStarted(activity));
    }

    /**
     * Puts a real decodable picture where the camera would have saved one: a 400 by 300 dark grey
     * bitmap written as JPEG at quality 95.
     */
    private static void writeJpeg(File f) throws Exception {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.DKGRAY);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    @Test
    public void photosComeBackToThePageAndTakePhoto3IsWatermarked() throws Exception {
        openPage("msg");
        // The shots directory is never created here, so writeJpeg can only open its file if the
        // takePhoto call has made the directory.
        File dir = new File(app.getCacheDir(), "shots");
        File shot = new File(dir, "a.jpg");
        call("takePhoto", "{\"eventId\":\"cam1\",\"path\":\"" + shot + "\"}");
        IntentForResult cam = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        assertEquals(235, cam.requestCode);
        // The camera is told to save straight to the path the page gave, as a file Uri.
        assertEquals(Uri.fromFile(shot), cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        writeJpeg(shot);
        // The result is delivered only after the file exists, matching the order on a device.
        shadowOf(activity).receiveResult(cam.intent, Activity.RESULT_OK, new Intent());
        assertEquals("true|" + shot, event("cam1"));
        // Without a path the command is refused at once in the reply, and no camera is started.
        assertEquals("false|路径为空", reply("takePhoto", "{\"eventId\":\"cam0\"}"));

        File marked = new File(dir, "b.jpg");
        // takePhoto3 carries two extra text lines for the watermark and uses request code 238
        // rather than 235.
        call("takePhoto3", "{\"eventId\":\"cam3\",\"path\":\"" + marked + "\",\"msg1\":\"2026-12-15 08:00\",\"msg2\":\"昆明市\"}");
        cam = started();
        assertEquals(238, cam.requestCode);
        writeJpeg(marked);
        // The bytes are captured before the result arrives, so the comparison below shows the
        // bridge rewrote the file after drawing on it.
        byte[] taken = Files.readAllBytes(marked.toPath());
        shadowOf(activity).receiveResult(cam.intent, Activity.RESULT_OK, new Intent());
        assertEquals("true|" + marked, event("cam3"));
        assertFalse("saved again with its watermark", Arrays.equals(taken, Files.readAllBytes(marked.toPath())));

        // With no path takePhoto2 still starts the camera under 235; a cancelled result gives
        // "false|" with an empty payload.
        call("takePhoto2", "{\"eventId\":\"cam2\"}");
        cam = started();
        assertEquals(235, cam.requestCode);
        shadowOf(activity).receiveResult(cam.intent, Activity.RESULT_CANCELED, null);
        assertEquals("false|", event("cam2"));
    }

    @Test
    public void takePicsHandsTheAlbumPictureToThePage() throws Exception {
        openPage("msg");
        // The reply is immediate, but the album is started from posted work, so idle must run
        // before started() can find it.
        assertEquals("true|", reply("takePics", "{\"eventId\":\"pics\"}"));
        idle();
        IntentForResult album = started();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        assertEquals(236, album.requestCode);
        File pic = new File(app.getCacheDir(), "album.jpg");
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        // The picked file Uri comes back as its path inside a JSON array, so a single picture
        // gives a one-element array.
        assertEquals("true|" + new JSONArray().put(pic.getPath()), event("pics"));
        call("takePics", "{\"eventId\":\"pics2\"}");
        idle();
        shadowOf(activity).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick still answers the page, with false and an empty array.
        assertEquals("false|[]", event("pics2"));
    }

    /** The device's contacts: one person with one number. */
    public static class Contacts extends MediaScanner {
        /**
         * Answers every query on the contacts authority, ignoring projection, selection and sort:
         * paths under /data/phones get one mobile number written with spaces, and anything else
         * gets the one person row with id 7 and a phone-number flag of 1.
         */
        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            if (u.getPath().startsWith("/data/phones")) {
                MatrixCursor phones = new MatrixCursor(new String[]{Phone.NUMBER, Phone.TYPE});
                phones.addRow(new Object[]{"138 0000 0001", Phone.TYPE_MOBILE});
                return phones;
            }
            MatrixCursor person = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            person.addRow(new Object[]{7, "张建国", 1});
            return person;
        }
    }

    @Test
    public void chooseContactSendsTheNameAndNumbersToThePage() throws Exception {
        // Registered before the page opens so the bridge's contact queries reach the Contacts
        // class above instead of an empty provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        openPage("msg");
        assertEquals("true|", reply("chooseContact", "{\"eventId\":\"who\"}"));
        IntentForResult pick = started();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(123087, pick.requestCode);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        // The number's spaces are stripped: "138 0000 0001" reaches the page as "13800000001",
        // inside a one-element phone array.
        assertEquals("true|{\"name\":\"张建国\",\"phone\":[\"13800000001\"]}", event("who"));
    }

    @Test
    public void fileChooserHandsAlbumOrCameraPictureToThePage() throws Exception {
        openPage("msg");
        // The lambda may only capture effectively final locals, so a one-element array holds
        // whatever the chooser delivers.
        final Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = value -> got[0] = value;
        // With storage granted, choosing the album needs no permission step and goes straight to
        // the picker.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge.onShowFileChooser(webView, cb, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // 从相册选取
        IntentForResult album = started();
        // The album picker is wrapped in a chooser and started under request code 123088.
        assertEquals(Intent.ACTION_CHOOSER, album.intent.getAction());
        assertEquals(123088, album.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/9");
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked content Uri is handed to the WebView callback unchanged, as the first
        // element.
        assertEquals(picked, got[0][0]);

        // The camera is denied so that choosing to take a photo must first ask, under request code
        // 21.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        bridge.onShowFileChooser(webView, cb, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // 拍照
        assertEquals(21, grantAsked(Manifest.permission.CAMERA).requestCode);
        IntentForResult cam = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        // The test writes the picture to the output Uri the bridge chose, because the callback
        // only gets that Uri when a readable photo is there.
        Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(out.getPath()));
        shadowOf(activity).receiveResult(cam.intent, Activity.RESULT_OK, new Intent());
        assertEquals(out, got[0][0]);
    }

    @Test
    public void fileChooserAnswersThePageWhenNoPhotoWasSaved() {
        // With invalid data disallowed, decoding a file that was never written fails instead of
        // giving a blank bitmap, which is the case under test.
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // a missing photo does not decode
        openPage("msg");
        final boolean[] answered = new boolean[1];
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The callback records only whether it was handed null.
        bridge.onShowFileChooser(webView, value -> answered[0] = value == null, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // 拍照
        // Nothing is written at the output path before this OK result.
        shadowOf(activity).receiveResult(started().intent, Activity.RESULT_OK, new Intent());   // closed without saving
        assertTrue("the page's upload still waits", answered[0]);
    }

    @Test
    public void barcodeScanAsksForCameraAndSendsTheText() throws Exception {
        openPage("msg");
        // The reply is true at once even though the camera is denied; the scan itself waits for
        // the permission, asked under code 17.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        assertEquals("true|", reply("barcodeScan", "{\"eventId\":\"scan1\"}"));
        assertEquals(17, grantAsked(Manifest.permission.CAMERA).requestCode);
        IntentForResult scan = started();
        assertEquals(AnyOrientationCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner is started under the zxing integrator's own request code, so its result is
        // routed through that library's parsing.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        // While the first scan is open a second request is refused at once, and the open scan
        // keeps its event id.
        assertEquals("false|不可重复调用", reply("barcodeScan", "{\"eventId\":\"scan2\"}"));
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "ORG-42").putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        assertEquals("true|ORG-42", event("scan1"));

        call("barcodeScan", "{\"eventId\":\"scan3\"}");
        // A cancelled scan still answers its event, with "false|Cancelled".
        shadowOf(activity).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
        assertEquals("false|Cancelled", event("scan3"));
    }

    @Test
    public void captureScreenShowsItsOwnLayout() {
        // The capture screen is built on its own here, outside the bridge, to check its layout and
        // back button.
        AnyOrientationCaptureActivity capture = Robolectric.buildActivity(AnyOrientationCaptureActivity.class,
                new Intent(app, AnyOrientationCaptureActivity.class)).create().get();
        assertEquals("扫一扫", ((TextView) capture.findViewById(R.id.view_title)).getText().toString());
        capture.findViewById(R.id.view_back).performClick();
        assertTrue(capture.isFinishing());
    }

    @Test
    public void fingerprintCommandsUseTheSensor() throws Exception {
        // The package manager must report the feature, or the fingerprint commands would see no
        // support at all.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // FingerUtil holds a static instance; clearing it makes the next use build a new one that
        // sees the feature and sensor set up in this test, not one left from an earlier test.
        Field single = FingerUtil.class.getDeclaredField("fingerUtil");
        single.setAccessible(true);
        single.set(null, null);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        // One enrolled fingerprint makes HasFinger true.
        sensor.setDefaultFingerprints(1);
        openPage("msg");
        assertEquals("true|true", reply("SupportFinger", "{}"));
        assertEquals("true|true", reply("HasFinger", "{}"));

        // CheckFinger shows a dialog while it waits; a success closes it and sends success to fp1.
        call("CheckFinger", "{\"eventId\":\"fp1\"}");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        sensor.authenticationSucceeds();
        assertFalse(d.isShowing());
        assertEquals("true|{\"success\":\"true\"}", event("fp1"));
        call("CheckFinger", "{\"eventId\":\"fp2\"}");
        d = ShadowDialog.getLatestDialog();
        sensor.authenticationFails();   // wrong finger: the dialog stays for another try
        assertTrue(d.isShowing());
        // Only the cancel button closes the dialog after a failed try.
        d.findViewById(R.id.ccb_dialog_cancel).performClick();
        assertFalse(d.isShowing());

        // openFingerprintUI reads its event id from the key "eventID", spelled differently from
        // the other commands.
        call("openFingerprintUI", "{\"eventID\":\"fp3\"}");
        sensor.authenticationSucceeds();
        assertEquals("true|指纹验证成功", event("fp3"));
        call("openFingerprintUI", "{\"eventID\":\"fp4\"}");
        sensor.authenticationFails();
        assertEquals("false|指纹验证失败", event("fp4"));
        call("openFingerprintUI", "{\"eventID\":\"fp5\"}");
        // After closeFingerprintUI no check should be pending; the test treats an
        // IllegalStateException from the shadow sensor as that proof.
        assertEquals("true|", reply("closeFingerprintUI", "{}"));
        boolean listening = true;
        try {
            sensor.authenticationSucceeds();
        } catch (IllegalStateException noRequest) {
            listening = false;
        }
        assertFalse("closeFingerprintUI stops the check", listening);
    }

    @Test
    public void gestureOpensTheScreenAndSendsTheResult() throws Exception {
        openPage("settings");
        // Status 1 opens the gesture set screen under request code 239.
        call("Gesture", "{\"status\":1,\"eventId\":\"g1\"}");
        IntentForResult set = started();
        assertEquals(GestureSetActivity.class.getName(), set.intent.getComponent().getClassName());
        assertEquals(239, set.requestCode);
        // The result code passed here is 239, and the page is expected to get success for it.
        shadowOf(activity).receiveResult(set.intent, 239, new Intent());
        assertEquals("true|{\"success\":\"true\"}", event("g1"));

        // Status 2 opens the gesture check screen instead and passes the status on as an int
        // extra.
        call("Gesture", "{\"status\":2,\"eventId\":\"g2\"}");
        IntentForResult verify = started();
        assertEquals(GestureActivity.class.getName(), verify.intent.getComponent().getClassName());
        assertEquals(2, verify.intent.getIntExtra("status", 0));
        // A cancelled check answers the page with false and a success field of "false".
        shadowOf(activity).receiveResult(verify.intent, Activity.RESULT_CANCELED, null);
        assertEquals("false|{\"success\":\"false\"}", event("g2"));
    }
}
