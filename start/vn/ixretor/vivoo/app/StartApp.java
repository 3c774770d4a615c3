package vn.ixretor.vivoo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start on this machine: Robolectric stands in for the phone. Launches MainActivity
 * (with the link in -Durl=..., if given) and prints what the app did. Not part of the test suite:
 * it lives in start/, a test source root of its own, and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String url = System.getProperty("url");
        if (url != null) intent.putExtra("url", url);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (int i = 0; i < 50 && activity.getSharedPreferences("vivoo_push", 0).getString("token", null) == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(2000);
        ShadowWebView web = shadowOf(activity.rustWebView);
        System.out.println("MainActivity resumed: " + !activity.isFinishing());
        System.out.println("page loaded: " + web.getLastLoadedUrl());
        StringBuilder bridges = new StringBuilder();
        for (String name : new String[] {"VivooBars", "VivooLink", "VivooNative", "VivooScreen", "VivooPush",
                "VivooUpdate", "VivooWifi", "ipc"}) {
            if (web.getJavascriptInterface(name) != null) bridges.append(' ').append(name);
        }
        System.out.println("bridges:" + bridges);
        System.out.println("push token saved: " + activity.getSharedPreferences("vivoo_push", 0).getString("token", null));
        System.out.println("VivooPush.takeOpenUrl(): \"" + ((MainActivity.PushBridge) web.getJavascriptInterface("VivooPush")).takeOpenUrl() + "\"");
        System.out.println("VivooUpdate.status(): " + ((MainActivity.UpdateBridge) web.getJavascriptInterface("VivooUpdate")).status());
    }
}
