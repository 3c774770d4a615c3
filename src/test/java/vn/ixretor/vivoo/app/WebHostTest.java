/*
 * Tests how MainActivity hosts its web view under Robolectric, mostly through what the logging
 * Rust and PluginManager classes record under their log tags. Helpers pull those log messages,
 * fetch JavaScript interfaces from the shadow web view, and build minimal GET requests for the web
 * view client. The tests cover the start page and registered bridges, IPC reaching Rust, ranged
 * file requests, lifecycle forwarding, the back key, and links from new intents.
 */
package vn.ixretor.vivoo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** The web view host: start page, IPC, the app's files, lifecycle and the back key. */
@RunWith(RobolectricTestRunner.class)
public class WebHostTest {
    static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        // Only the message text is kept, in the order logged; callers clear ShadowLog first when
        // earlier entries would get in the way.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T> T bridge(MainActivity activity, String name) {
        // The cast is unchecked, so the caller's type decides: a wrong type fails at the call
        // site, and an unregistered name gives null.
        return (T) shadowOf(activity.rustWebView).getJavascriptInterface(name);
    }

    static WebResourceRequest request(String url, Map<String, String> headers) {
        // A fixed GET that is not for the main frame, with no redirect or gesture; only the URL
        // and headers vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    @Test
    public void startShowsTheStartPageWithEveryBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.rustWebView);
        assertEquals(WryActivity.START_URL, web.getLastLoadedUrl());
        for (String name : new String[] {"VivooBars", "VivooLink", "VivooNative", "VivooScreen", "VivooPush",
                "VivooUpdate", "VivooWifi", "ipc"}) {
            assertNotNull(name, web.getJavascriptInterface(name));
        }
    }

    @Test
    public void ipcMessageReachesRustWithViewIdAndPageUrl() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onPageStarted is called by hand so the client records the page URL that IPC messages
        // carry.
        shadowOf(activity.rustWebView).getWebViewClient().onPageStarted(activity.rustWebView, WryActivity.START_URL, null);
        Ipc ipc = bridge(activity, "ipc");
        ShadowLog.clear();
        // A null message must not reach Rust at all.
        ipc.postMessage(null);
        assertEquals(Collections.emptyList(), logs("Rust"));
        ipc.postMessage("{\"cmd\":\"ping\"}");
        // The Rust log line is "ipc", the view id "main", the page URL and then the raw message.
        assertEquals(Arrays.asList("ipc main " + WryActivity.START_URL + " {\"cmd\":\"ping\"}"), logs("Rust"));
    }

    @Test
    public void rangedRequestIsServedFromItsStart() throws Exception {
        File www = Files.createTempDirectory("www").toFile();
        byte[] video = new byte[1000];
        // Byte i holds i mod 256, so any slice can be checked against its offset.
        for (int i = 0; i < video.length; i++) video[i] = (byte) i;
        Files.write(new File(www, "clip.bin").toPath(), video);
        // The property must be set before the activity starts; it names the folder that
        // Rust.handleRequest serves files from.
        System.setProperty("vivoo.www", www.getPath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RustWebViewClient client = (RustWebViewClient) shadowOf(activity.rustWebView).getWebViewClient();
        String url = WryActivity.START_URL + "clip.bin";

        WebResourceResponse ranged = client.shouldInterceptRequest(activity.rustWebView,
                request(url, Collections.singletonMap("Range", "bytes=100-")));
        assertEquals(206, ranged.getStatusCode());
        InputStream body = ranged.getData();
        // The data stream counts from the file's first byte: skipping 100 bytes leaves exactly
        // bytes 100 to 999.
        assertEquals(100, body.skip(100));
        assertArrayEquals(Arrays.copyOfRange(video, 100, 1000), body.readAllBytes());

        // A Range the client does not know, or an answer that is not 206: the body passes as it is.
        WebResourceResponse odd = client.shouldInterceptRequest(activity.rustWebView,
                request(url, Collections.singletonMap("Range", "bytes=-100")));
        // "bytes=-100" does not match the pattern in Rust.handleRequest, so the whole file comes
        // back with 200.
        assertFalse(odd.getData() instanceof SkippedPrefixInputStream);
        WebResourceResponse past = client.shouldInterceptRequest(activity.rustWebView,
                request(url, Collections.singletonMap("Range", "bytes=2000-")));
        // A start of 2000 is past the last byte, 999, so Rust.handleRequest answers 416 with an
        // empty body.
        assertFalse(past.getData() instanceof SkippedPrefixInputStream);
    }

    @Test
    public void firstActivityRunsRustHooksOnceAndPluginsSeeEveryLifecycleCall() {
        // The static flag is reset so this activity counts as the first, whatever test ran before.
        WryActivity.firstActivityCreated = false;
        ShadowLog.clear();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The second activity must not repeat the first-activity hooks.
        assertEquals(Arrays.asList("onFirstActivityCreate", "onFirstActivityCreateWry"), logs("Rust"));

        first.newIntent(new Intent()).pause().stop().restart().start().resume().pause().stop().destroy();
        List<String> calls = new ArrayList<>();
        // Each PluginManager log line is the call name, a space and its argument, so only the name
        // is kept.
        for (String line : logs("PluginManager")) calls.add(line.substring(0, line.indexOf(' ')));
        // PluginManager has no onStart method, so start() adds no entry; the first four entries
        // are onCreate and onResume for each of the two activities.
        assertEquals(Arrays.asList("onCreate", "onResume", "onCreate", "onResume", "onNewIntent", "onPause", "onStop", "onRestart", "onResume", "onPause", "onStop", "onDestroy"), calls);
    }

    @Test
    public void backKeyGoesBackInTheWebViewButNeverClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.rustWebView);
        web.setCanGoBack(true);
        // With history, the back key calls goBack once.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        // Without history, the back key does nothing: no goBack call, and the activity is not
        // finishing.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void linkFromNewIntentIsToldToThePageAndHandedOutOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.PushBridge push = bridge(activity, "VivooPush");
        // Drains any link left over from startup, so the next take sees only this intent's link.
        push.takeOpenUrl();
        activity.onNewIntent(new Intent().putExtra("url", "/#/canh-bao/7"));
        // Idling the main looper runs the posted script that tells the page.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity.rustWebView).getLastEvaluatedJavascript().contains("vivoo:open-url"));
        assertEquals("/#/canh-bao/7", push.takeOpenUrl());
        // The link is handed out once; the next call gives an empty string.
        assertEquals("", push.takeOpenUrl());
        // Not a hash route: nothing is stored or told.
        activity.onNewIntent(new Intent().putExtra("url", "https://example.org/"));
        assertEquals("", push.takeOpenUrl());
    }
}
