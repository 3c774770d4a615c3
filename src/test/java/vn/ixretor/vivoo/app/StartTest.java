package vn.ixretor.vivoo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityShowsTheStartPageWithEveryBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("url", "/#/thiet-bi/42/xem")).setup().get();
        ShadowWebView web = shadowOf(activity.rustWebView);
        assertEquals(WryActivity.START_URL, web.getLastLoadedUrl());
        for (String name : new String[] {"VivooBars", "VivooLink", "VivooNative", "VivooScreen", "VivooPush",
                "VivooUpdate", "VivooWifi", "ipc"}) {
            assertNotNull(name, web.getJavascriptInterface(name));
        }
        MainActivity.PushBridge push = (MainActivity.PushBridge) web.getJavascriptInterface("VivooPush");
        assertEquals("/#/thiet-bi/42/xem", push.takeOpenUrl());
        assertEquals("", push.takeOpenUrl());
    }
}
