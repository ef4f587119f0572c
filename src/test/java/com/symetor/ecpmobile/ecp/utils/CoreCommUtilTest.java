package com.symetor.ecpmobile.ecp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.baidu.location.BDLocation;
import com.symetor.ecpmobile.ecp.activity.WebActivity;
import com.symetor.ecpmobile.ecp.view.CCBCallBack;
import com.symetor.ecpmobile.ynt.R;
import com.symetor.ecpmobilecore.cache.GlobalDataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLDecoder;

/** CommUtil as the screens use it: pages for WebActivity, the logged-in user's fields, location. */
@RunWith(RobolectricTestRunner.class)
public class CoreCommUtilTest {

    @Before
    public void setUp() {
        GlobalDataHelper.getInstance().clearAll();
    }

    private static String loadedUrl(Bundle params) {
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtras(params)).setup();
        WebView web = c.get().findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        c.pause().stop().destroy();
        return url;
    }

    /** A named page with its params opens in WebActivity under the app's page base. */
    @Test
    public void webParamsOpenTheNamedPage() throws Exception {
        String url = loadedUrl(CommUtil.getWebParams("orgDetail", "{\"pkOrganization\":\"12\"}"));
        assertTrue(url, url.startsWith("https://mhealth.portal.example/home/orgDetail?params="));
        assertEquals("{\"pkOrganization\":\"12\"}",
                URLDecoder.decode(url.substring(url.indexOf("params=") + 7), "UTF-8"));

        assertEquals("https://mhealth.portal.example/home/msg", loadedUrl(CommUtil.getWebParams("msg", "")));

        String login = loadedUrl(CommUtil.getWebParams("transfer", false, "login", "{\"firstLoginFlag\":\"1\"}", 1));
        assertTrue(login, login.startsWith("https://mhealth.portal.example/home/transfer?target=login"));
    }

    /** Login state is read from GlobalDataHelper: absent fields are "" and absent flags false; logout's clearAll resets them. */
    @Test
    public void loginStateComesFromGlobalData() {
        assertEquals("", CommUtil.getString("pkMember"));
        assertFalse(CommUtil.getStatus("loginStatus"));
        GlobalDataHelper.getInstance().put("pkMember", "1001");
        GlobalDataHelper.getInstance().put("loginStatus", true);
        GlobalDataHelper.getInstance().put("certificateStatus", "1");
        assertEquals("1001", CommUtil.getString("pkMember"));
        assertTrue(CommUtil.getStatus("loginStatus"));
        assertTrue(CommUtil.getStatus("certificateStatus"));
        GlobalDataHelper.getInstance().clearAll();
        assertFalse(CommUtil.getStatus("loginStatus"));
    }

    /** The position comes from Android's location service; no fix gives Double.MIN_VALUE coordinates. */
    @Test
    public void locationComesFromTheLocationService() {
        final BDLocation[] got = new BDLocation[1];
        CCBCallBack cb = new CCBCallBack() {
            @Override
            public void callback(Object obj) {
                got[0] = (BDLocation) obj;
            }
        };
        CommUtil.getLocation(RuntimeEnvironment.getApplication(), cb);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Double.MIN_VALUE, got[0].getLatitude(), 0);

        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.04);
        fix.setLongitude(102.71);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        CommUtil.getLocation(RuntimeEnvironment.getApplication(), cb);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(25.04, got[0].getLatitude(), 1e-9);
        assertEquals(102.71, got[0].getLongitude(), 1e-9);
    }
}
