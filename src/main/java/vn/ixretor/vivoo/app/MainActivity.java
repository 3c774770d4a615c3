/*
 * Hosts the app's web UI and exposes native calls to its JavaScript through seven bridge objects
 * registered in setUpWebView: VivooBars, VivooLink, VivooNative, VivooScreen, VivooPush,
 * VivooUpdate and VivooWifi. onCreate sets up edge-to-edge drawing by API level, starts one
 * background update thread per process and starts a push token fetch. Intents whose "url" extra
 * starts with "/#/" are parked in VivooMessagingServiceKt.pendingOpenUrl, and the page collects
 * that value once through VivooPush.takeOpenUrl. Lifecycle callbacks keep AppUpdater.activity
 * pointing at the resumed instance and trigger the install on a real stop. The WiFi bridge's
 * network request is released when the web view is replaced or the activity is destroyed.
 */
package vn.ixretor.vivoo.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PatternMatcher;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityFlagRunnable;
import unnamed.ActivityRunnable;
import unnamed.ActivityStringRunnable;
import unnamed.BarStyle;
import unnamed.Closeables;
import unnamed.CompletionListener;
import unnamed.DarkModeDetector;
import unnamed.EdgeToEdgeApi26;
import unnamed.EdgeToEdgeApi28;
import unnamed.EdgeToEdgeApi29;
import unnamed.EdgeToEdgeApi30;
import unnamed.EdgeToEdgeBase;
import unnamed.EdgeToEdgeImpl;
import unnamed.FirebaseApps;
import unnamed.PendingTask;
import unnamed.PermissionCompat;
import unnamed.ScrimColors;
import unnamed.TaskSource;
import unnamed.Threads;
import unnamed.TokenFetchRunnable;
import unnamed.TokenHandler;
import unnamed.UiExecutors;
import unnamed.UpdateRunner;
import unnamed.WebViewRunnable;

public final class MainActivity extends TauriActivity {

    /**
     * Set in setUpWebView; onNewIntent uses it and skips the web view refresh while it is still
     * null.
     */
    public RustWebView rustWebView;
    /**
     * Current WiFi bridge; each setUpWebView call replaces it after releasing the previous
     * bridge's request, and onDestroy releases it again.
     */
    public WifiBridge wifiBridge;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public final boolean enabled = true;

    @Override
    public void onCreate(Bundle bundle) {
        BarStyle navigationBarStyle = new BarStyle(ScrimColors.lightScrim, ScrimColors.darkScrim, DarkModeDetector.INSTANCE);
        BarStyle statusBarStyle = new BarStyle(0, 0, DarkModeDetector.INSTANCE);
        
        View decorView = getWindow().getDecorView();
        boolean isDarkMode = DarkModeDetector.INSTANCE.detect(decorView.getResources());

        // Picks the edge-to-edge implementation by API level, newest first: API 29 gets
        // EdgeToEdgeApi29, API 27 gets EdgeToEdgeApi26, and anything below 26 gets EdgeToEdgeBase.
        EdgeToEdgeImpl impl;
        if (Build.VERSION.SDK_INT >= 30) {
            impl = new EdgeToEdgeApi30();
        } else if (Build.VERSION.SDK_INT >= 29) {
            impl = new EdgeToEdgeApi29();
        } else if (Build.VERSION.SDK_INT >= 28) {
            impl = new EdgeToEdgeApi28();
        } else if (Build.VERSION.SDK_INT >= 26) {
            impl = new EdgeToEdgeApi26();
        } else {
            impl = new EdgeToEdgeBase();
        }

        // Window setup and layout adjustment both run before super.onCreate, using the dark-mode
        // result read from the decor view's resources.
        impl.setUp(statusBarStyle, navigationBarStyle, getWindow(), decorView, isDarkMode, DarkModeDetector.INSTANCE.detect(decorView.getResources()));
        impl.adjustLayout(getWindow());

        super.onCreate(bundle);
        // After super.onCreate, the launching intent is checked for a call to dismiss and a url to
        // park.
        VivooMessagingServiceKt.ensureAlertChannel(this);
        handleIntent(getIntent());
        // checkingUpdate is static, so the update thread starts only once per process even when
        // the activity is re-created; the flag is set before the thread starts.
        if (!AppUpdater.checkingUpdate) {
            AppUpdater.checkingUpdate = true;
            Threads.start("vivoo-update", new UpdateRunner(0, getApplicationContext()), 21);
        }
        FirebaseMessaging messaging;
        // The FirebaseMessaging instance is fetched under a lock on its class; PushBridge.token
        // does the same.
        synchronized (FirebaseMessaging.class) {
            messaging = FirebaseMessaging.getInstance(FirebaseApps.getDefault());
        }
        // Token chain: TokenFetchRunnable runs on the messaging token executor and completes
        // tokenSource, and the task's listener then runs TokenHandler with mode 0 on the main
        // executor. PushBridge.token builds the same chain with mode 1.
        TaskSource tokenSource = new TaskSource();
        messaging.tokenExecutor.execute(new TokenFetchRunnable(26, messaging, tokenSource));
        PendingTask tokenTask = tokenSource.task;
        TokenHandler saveToken = new TokenHandler(this, 0);
        CompletionListener listener = new CompletionListener(9, saveToken);
        tokenTask.addListener(UiExecutors.MAIN, listener);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Throws NullPointerException on a null intent before anything else runs.
        intent.getClass();
        super.onNewIntent(intent);
        // A WebViewRunnable is posted only when handleIntent parked a url; with no web view yet,
        // the url stays parked for takeOpenUrl.
        if (handleIntent(intent)) {
            RustWebView webView = rustWebView;
            if (webView != null) {
                runOnUiThread(new WebViewRunnable(23, webView));
            }
        }
    }

     @Override
    public void onPause() {
        // Cleared only while it still points here, so a newer instance that has already resumed
        // keeps its registration.
        if (AppUpdater.activity == this) {
            AppUpdater.activity = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before showInstallPrompt runs, so AppUpdater sees this resumed activity.
        AppUpdater.activity = this;
        AppUpdater.INSTANCE.showInstallPrompt(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A configuration change such as rotation also stops the activity; the install is
        // triggered only when the stop is not part of such a re-creation.
        if (!isChangingConfigurations()) {
            AppUpdater.triggerInstall(this);
        }
    }

    @Override
    public void onDestroy() {
        WifiBridge bridge = wifiBridge;
        if (bridge != null) {
            // Releases any pending or joined setup network request held by the WiFi bridge.
            bridge.leaveSetup();
        }
        super.onDestroy();
    }

    @Override
    public void setUpWebView(RustWebView webView) {
        // Each bridge is exposed to the page's JavaScript under the given name, and only methods
        // marked @JavascriptInterface are callable from it.
        webView.addJavascriptInterface(new BarsBridge(), "VivooBars");
        webView.addJavascriptInterface(new LinkBridge(), "VivooLink");
        webView.addJavascriptInterface(new PhotoBridge(), "VivooNative");
        webView.addJavascriptInterface(new ScreenBridge(), "VivooScreen");
        webView.addJavascriptInterface(new PushBridge(), "VivooPush");
        webView.addJavascriptInterface(new UpdateBridge(), "VivooUpdate");
        // The old bridge's network callback is detached before the new bridge takes its place;
        // otherwise it would stay registered with no reference left to release it.
        WifiBridge oldBridge = wifiBridge;
        if (oldBridge != null) {
            oldBridge.leaveSetup();
        }
        WifiBridge newBridge = new WifiBridge();
        wifiBridge = newBridge;
        webView.addJavascriptInterface(newBridge, "VivooWifi");
        rustWebView = webView;
    }

    public final boolean handleIntent(Intent intent) {
        CallNotify.Call call = CallNotify.parseCall(intent);
        if (call != null) {
            CallNotify.dismissCall(this, call);
        }
        String url = intent != null ? intent.getStringExtra("url") : null;
        if (url != null && url.startsWith("/#/") && url.length() <= 200) {
            VivooMessagingServiceKt.pendingOpenUrl = url;
            intent.removeExtra("url");
            return true;
        }
        return false;
    }

    /**
     * Calls on a JavaScript interface arrive off the UI thread, so the dark flag is handed to
     * ActivityFlagRunnable through runOnUiThread.
     */
    public final class BarsBridge {

        @JavascriptInterface
        public final void setDark(boolean isDark) {
            Activity act = MainActivity.this;
            act.runOnUiThread(new ActivityFlagRunnable(act, isDark, 2));
        }
    }

    // Mở liên kết ngoài (chỉ nhận https://)
    public final class LinkBridge {

        @JavascriptInterface
        public final void open(String url) {
            if (!url.startsWith("https://")) {
                return;
            }
            MainActivity activity = MainActivity.this;
            activity.runOnUiThread(new ActivityStringRunnable(activity, url, 0));
        }
    }

    // Cầu dùng riêng cho chức năng lưu ảnh chấm.
    public final class PhotoBridge {

        /**
         * Returns true only after the image is fully written and published. Requires API 29 or
         * higher, since relative_path and is_pending are MediaStore columns from that level, so
         * earlier devices get false for any input.
         */
        @JavascriptInterface
        public final boolean savePhoto(String base64, String fileName) {
            base64.getClass();
            fileName.getClass();
            // The character count is capped before decoding, so an oversized payload is rejected
            // without allocating the decoded array.
            if (Build.VERSION.SDK_INT < 29 || base64.length() == 0 || base64.length() > 13981016) {
                return false;
            }
            // The name must be 1 to 96 letters, digits, '_', '.' or '-' followed by a lowercase
            // ".jpg": "scan_01.jpg" passes, while "scan 01.jpg" and "scan.JPG" fail.
            if (!MainActivityKt.JPG_NAME_PATTERN.nativePattern.matcher(fileName).matches()) {
                return false;
            }
            byte[] bytes;
            try {
                bytes = Base64.decode(base64, Base64.DEFAULT);
            } catch (IllegalArgumentException unused) {
                return false;
            }
            // Three bytes is the minimum kept for the signature check below, and 10485760 bytes is
            // the bound after decoding. Java bytes are signed, so 0xFF reads as -1 and 0xD8 reads
            // as -40.
            if (bytes.length < 3 || bytes.length > 10485760) {
                return false;
            }
            // Bắt buộc ảnh JPEG thật (FF D8) dù tên file trông đã đúng
            if (bytes[0] != -1 || bytes[1] != -40) {
                return false;
            }
            ContentResolver resolver = MainActivity.this.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("_display_name", fileName);
            values.put("mime_type", "image/jpeg");
            values.put("relative_path", Environment.DIRECTORY_PICTURES + "/Vivoo");
            // is_pending 1 keeps the new entry hidden from other apps until the bytes are written;
            // it is cleared after the write.
            values.put("is_pending", 1);
            Uri uri = null;
            try {
                uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception unused2) {
                return false;
            }
            // insert can return null instead of throwing; both cases end in false, with no entry
            // to clean up.
            if (uri == null) {
                return false;
            }
            try {
                OutputStream stream = resolver.openOutputStream(uri);
                // A null stream becomes an IOException, so it takes the same cleanup path as a
                // failed write.
                if (stream == null) {
                    throw new IOException("không mở được file ảnh");
                }
                try {
                    stream.write(bytes);
                } catch (Throwable th) {
                    // The write failure is rethrown after closeFinally, so it reaches the outer
                    // catch that deletes the entry.
                    Closeables.closeFinally(stream, th);
                    throw th;
                }
                stream.close();
                // Clearing is_pending publishes the finished image under Pictures/Vivoo.
                ContentValues done = new ContentValues();
                done.put("is_pending", 0);
                resolver.update(uri, done, null, null);
                return true;
            } catch (Exception unused3) {
                // Any failure after the insert deletes the half-written entry, and the result is
                // false whether or not the delete succeeds.
                try {
                    resolver.delete(uri, null, null);
                    return false;
                } catch (Exception unused4) {
                    return false;
                }
            }
        }
    }

    // Khoá màn hình ngang hoặc bỏ khoá.
    public final class ScreenBridge {
        /**
         * Both calls post an ActivityRunnable to the UI thread and differ only in the code they
         * pass: 1 here and 2 in unlock.
         */
        @JavascriptInterface
        public final void lockLandscape() {
            MainActivity act = MainActivity.this;
            act.runOnUiThread(new ActivityRunnable(act, 1));
        }
        @JavascriptInterface
        public final void unlock() {
            MainActivity act = MainActivity.this;
            act.runOnUiThread(new ActivityRunnable(act, 2));
        }
    }

    // Cầu đẩy.
    public final class PushBridge {

        @JavascriptInterface
        public final boolean available() {
            return true;
        }

        /**
         * Below API 33, POST_NOTIFICATIONS is not a runtime permission, so the answer is
         * "granted". On API 33 or higher without the grant, the answer is "ask" until
         * requestPermission has set the asked flag. After that it stays "ask" while the system
         * would still show a rationale, and becomes "denied" once it would not.
         */
        @JavascriptInterface
        public final String permission() {
            if (Build.VERSION.SDK_INT >= 33) {
                MainActivity activity = MainActivity.this;
                if (PermissionCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    // Đã từng hỏi mà hệ thống không còn cho hỏi lại = người dùng đã chọn
                    // Không cho: báo denied thay vì hỏi suông.
                    SharedPreferences prefs = activity.getSharedPreferences("vivoo_push", Context.MODE_PRIVATE);
                    return (prefs.getBoolean("asked", false) && !PermissionCompat.shouldShowRationale(activity, "android.permission.POST_NOTIFICATIONS")) ? "denied" : "ask";
                }
            }
            return "granted";
        }

        @JavascriptInterface
        public final String token() {
            // Returns the stored token at once. When none is stored, it returns "" and starts a
            // fetch whose result reaches the page later through TokenHandler mode 1, so the first
            // call can yield "".
            MainActivity activity = MainActivity.this;
            String saved = activity.getSharedPreferences("vivoo_push", Context.MODE_PRIVATE).getString("token", "");
            // A stored null is treated the same as no token.
            if (saved == null) {
                saved = "";
            }
            if (saved.length() == 0) {
                FirebaseMessaging messaging;
                // Chưa có token lưu: xin token FCM, kết quả về sau qua listener.
                synchronized (FirebaseMessaging.class) {
                    messaging = FirebaseMessaging.getInstance(FirebaseApps.getDefault());
                }
                TaskSource tokenSource = new TaskSource();
                messaging.tokenExecutor.execute(new TokenFetchRunnable(26, messaging, tokenSource));
                PendingTask tokenTask = tokenSource.task;
                TokenHandler sendEvent = new TokenHandler(activity, 1);
                CompletionListener listener = new CompletionListener(10, sendEvent);
                tokenTask.addListener(UiExecutors.MAIN, listener);
            }
            return saved;
        }

        @JavascriptInterface
        public final String takeOpenUrl() {
            // Đường dẫn cần mở, rồi xoá đi
            String url = VivooMessagingServiceKt.pendingOpenUrl;
            if (url == null) {
                url = "";
            }
            // Cleared right after reading, so a second call returns "" until handleIntent stores a
            // new url.
            VivooMessagingServiceKt.pendingOpenUrl = null;
            return url;
        }

        @JavascriptInterface
        public final void requestPermission() {
            if (Build.VERSION.SDK_INT < 33) {
                return;
            }
            MainActivity activity = MainActivity.this;
            // The asked flag is written before the prompt is posted, so permission() can tell
            // "ask" from "denied" afterwards; below API 33 nothing is stored or shown.
            activity.getSharedPreferences("vivoo_push", Context.MODE_PRIVATE).edit().putBoolean("asked", true).apply();
            activity.runOnUiThread(new ActivityRunnable(activity, 0));
        }
    }

    // Cầu cập nhật ứng dụng.
    public final class UpdateBridge {
        /**
         * Builds a JSON snapshot of AppUpdater's static fields, for example
         * {"version":"1.4","new":"1.5","got":2048,"total":8192} plus "state". "new" and "error"
         * are left out while null, and "version" is "" if the package lookup throws.
         */
        @JavascriptInterface
        public final String status() throws JSONException {
            Context context = MainActivity.this;
            JSONObject json = new JSONObject();
            String currentVersion = "";
            try {
                currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception unused) {
            }
            json.put("version", currentVersion);
            json.put("state", AppUpdater.status);
            String targetVersion = AppUpdater.targetVersion;
            if (targetVersion != null) {
                json.put("new", targetVersion);
            }
            json.put("got", AppUpdater.downloadedBytes);
            json.put("total", AppUpdater.totalBytes);
            String lastError = AppUpdater.lastError;
            if (lastError != null) {
                json.put("error", lastError);
            }
            String str = json.toString();
            str.getClass();
            return str;
        }

        @JavascriptInterface
        public final void check() {
            // notifyAll wakes every thread waiting on AppUpdater.lock, and it must be called while
            // holding that monitor or Java throws IllegalMonitorStateException.
            synchronized (AppUpdater.lock) {
                AppUpdater.lock.notifyAll();
            }
        }

        @JavascriptInterface
        public final void allowMobile() {
            // The flag is set before the monitor is entered, so a thread woken by the notify sees
            // it once it reacquires the lock.
            AppUpdater.allowMetered = true;
            synchronized (AppUpdater.lock) {
                AppUpdater.lock.notifyAll();
            }
        }

        @JavascriptInterface
        public final void installNow() {
            MainActivity activity = MainActivity.this;
            // This is the same install hand-off that onStop triggers.
            AppUpdater.triggerInstall(activity);
        }
    }

    // Cầu WiFi: trạng thái mạng WiFi hiện tại và nối riêng vào WiFi cài đặt của thiết bị.
    public final class WifiBridge {

        /**
         * Guards callback, network and state, which both system network callbacks and JavaScript
         * calls touch. state moves between idle, asking, joined, lost and unavailable.
         */
        public final Object lock = new Object();
        public ConnectivityManager.NetworkCallback callback;
        public Network network;
        public String state = "idle";

        // Gỡ callback hiện có và quên mạng đã nối (gọi trong khối đã khoá lock).
        public final void detachCallback() {
            // The fields are cleared before unregistering, so the bridge forgets the old callback
            // even when unregistering fails.
            ConnectivityManager.NetworkCallback cb = callback;
            callback = null;
            network = null;
            if (cb != null) {
                try {
                    ((ConnectivityManager) MainActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(cb);
                } catch (IllegalArgumentException unused) {
                    // callback chưa đăng ký hoặc đã gỡ
                }
            }
        }

        @JavascriptInterface
        public final String info() {
            Context context = MainActivity.this;
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] networks = connectivityManager.getAllNetworks();
                List<Network> candidates = new ArrayList<>();
                boolean vpn = false;
                int j = 0;
                int length = networks.length;
                while (j < length) {
                    Network network = networks[j];
                    j++;
                    NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                    // Chỉ lấy mạng WiFi, bỏ qua VPN
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        candidates.add(network);
                    }
                }
                Network wifiNet = null;
                Iterator<Network> it = candidates.iterator();
                while (it.hasNext()) {
                    Network n = it.next();
                    NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(n);
                    // A WiFi network with internet is preferred, otherwise the first candidate is used.
                    if (nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        wifiNet = n;
                        break;
                    }
                }
                if (wifiNet == null) {
                    wifiNet = candidates.isEmpty() ? null : candidates.get(0);
                }
                if (wifiNet == null) {
                    return "{\"wifi\":false}";
                }
                WifiInfo wifiInfo = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                // vpn is true if any network at all has the VPN transport; the WiFi candidates
                // above exclude VPN networks, so this needs its own scan.
                Network[] networks2 = connectivityManager.getAllNetworks();
                int length2 = networks2.length;
                int j2 = 0;
                while (true) {
                    if (j2 >= length2) {
                        break;
                    }
                    NetworkCapabilities caps2 = connectivityManager.getNetworkCapabilities(networks2[j2]);
                    if (caps2 != null && caps2.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        vpn = true;
                        break;
                    }
                    j2++;
                }
                // The handle is written as a quoted string, so the long value reaches JavaScript
                // as text rather than as a number.
                StringBuilder out = new StringBuilder().append("{\"wifi\":true,\"vpn\":").append(vpn).append(",\"handle\":\"").append(wifiNet.getNetworkHandle()).append("\"");
                if (wifiInfo != null) {
                    // Bỏ qua RSSI không hợp lệ
                    if (wifiInfo.getRssi() != -127 && wifiInfo.getRssi() != Integer.MIN_VALUE) {
                        out.append(",\"rssi\":").append(wifiInfo.getRssi());
                    }
                    // Frequency and link speed are added only when positive.
                    if (wifiInfo.getFrequency() > 0) {
                        out.append(",\"freq\":").append(wifiInfo.getFrequency());
                    }
                    if (wifiInfo.getLinkSpeed() > 0) {
                        out.append(",\"link\":").append(wifiInfo.getLinkSpeed());
                    }
                }
                 LinkProperties link = connectivityManager.getLinkProperties(wifiNet);
                 LinkAddress la = null;
                 if (link != null) {
                    List<LinkAddress> addresses = link.getLinkAddresses();
                    if (addresses != null) {
                        // Only the first IPv4 address is reported, so a network with only IPv6
                        // addresses gets no ip or prefix.
                        for (LinkAddress addr : addresses) {
                            if (addr.getAddress() instanceof Inet4Address) {
                                la = addr;
                                break;
                            }
                        }
                    }
                }
                if (la != null) {
                    out.append(",\"ip\":\"").append(la.getAddress().getHostAddress()).append("\",\"prefix\":").append(la.getPrefixLength());
                }
                return out.append("}").toString();
            } catch (Exception e) {
                return "{\"wifi\":false}";
            }
        }

        // Xin nối riêng vào WiFi có tên bắt đầu bằng "vivoo" (không phân biệt hoa thường).
        @JavascriptInterface
        public final boolean joinSetup() {
            // Returns true once the request is handed to the system. The outcome arrives later
            // through the callback and is read through setupState and networkHandle.
            Object systemService = MainActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
            systemService.getClass();
            ConnectivityManager connectivityManager = (ConnectivityManager) systemService;
            boolean requested = false;
            NetworkRequest networkRequest;
            try {
                // Asks for WiFi without requiring internet. On API 29 or higher the SSID must
                // match the glob in full: "VIVOO-12" and "vivoo" match, but "MyVivoo" does not.
                // Below 29 no specifier is set, so any WiFi network can satisfy the request.
                NetworkRequest.Builder builder = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                if (Build.VERSION.SDK_INT >= 29) {
                    WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                            .setSsidPattern(new PatternMatcher("[Vv][Ii][Vv][Oo][Oo].*", PatternMatcher.PATTERN_ADVANCED_GLOB))
                            .build();
                    specifier.getClass();
                    builder.setNetworkSpecifier(specifier);
                }
                networkRequest = builder.build();
            } catch (Exception e) {
                // A failure while building the request drops any previous join and reports
                // unavailable.
                synchronized (lock) {
                    detachCallback();
                    state = "unavailable";
                }
                return false;
            }
            synchronized (lock) {
                // Any previous callback is detached first, so at most one request is live per
                // bridge.
                detachCallback();
                ConnectivityManager.NetworkCallback nc = callback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public final void onAvailable(Network network) {
                        network.getClass();
                        synchronized (lock) {
                            // Each callback acts only while it is still the current one, so events
                            // from a replaced or released request cannot overwrite a newer join's
                            // state.
                            if (callback == this) {
                                WifiBridge.this.network = network;
                                state = "joined";
                            }
                        }
                    }

                    @Override
                    public final void onLost(Network network) {
                        network.getClass();
                        synchronized (lock) {
                            if (callback == this) {
                                // Losing the joined network releases the request and forgets the
                                // network, so networkHandle returns "" afterwards.
                                detachCallback();
                                state = "lost";
                            }
                        }
                    }

                    @Override
                    public final void onUnavailable() {
                        synchronized (lock) {
                            if (callback == this) {
                                detachCallback();
                                state = "unavailable";
                            }
                        }
                    }
                };
                // State becomes asking before the request is made; if requestNetwork throws, the
                // callback is dropped and state becomes unavailable.
                state = "asking";
                try {
                    connectivityManager.requestNetwork(networkRequest, nc);
                    requested = true;
                } catch (Exception e2) {
                    callback = null;
                    state = "unavailable";
                }
            }
            return requested;
        }

        @JavascriptInterface
        public final void leaveSetup() {
            // Returns state to idle from any state, releasing any pending or joined request.
            synchronized (lock) {
                detachCallback();
                state = "idle";
            }
        }

        @JavascriptInterface
        public final String networkHandle() {
            String value;
            synchronized (lock) {
                Network net = network;
                // A handle is returned only while joined with a network set by onAvailable; in any
                // other state, including after loss, the result is "".
                value = (state.equals("joined") && net != null) ? String.valueOf(net.getNetworkHandle()) : "";
            }
            return value;
        }

        @JavascriptInterface
        public final String permission() {
            String perm = null;
            if (Build.VERSION.SDK_INT >= 33) {
                perm = "android.permission.NEARBY_WIFI_DEVICES";
            } else if (Build.VERSION.SDK_INT >= 29) {
                perm = "android.permission.ACCESS_FINE_LOCATION";
            }
            if (perm != null) {
                MainActivity activity = MainActivity.this;
                if (PermissionCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                    // Đã từng hỏi rồi mà hệ thống không cho hỏi lại nữa = user đã bấm
                    // "Đừng hỏi lại": báo denied.
                    SharedPreferences prefs = activity.getSharedPreferences("vivoo_wifi", Context.MODE_PRIVATE);
                    return (prefs.getBoolean("asked", false) && !PermissionCompat.shouldShowRationale(activity, perm)) ? "denied" : "ask";
                }
            }
            return "granted";
        }

        @JavascriptInterface
        public final void requestPermission() {
            String perm = null;
            if (Build.VERSION.SDK_INT >= 33) {
                perm = "android.permission.NEARBY_WIFI_DEVICES";
            } else if (Build.VERSION.SDK_INT >= 29) {
                perm = "android.permission.ACCESS_FINE_LOCATION";
            }
            if (perm == null) {
                return;
            }
            MainActivity activity = MainActivity.this;
            // The asked flag is set before the request is posted, so permission() can later tell
            // "ask" from "denied".
            activity.getSharedPreferences("vivoo_wifi", Context.MODE_PRIVATE)
                .edit().putBoolean("asked", true).apply();
            // Posts an ActivityStringRunnable carrying the permission name with code 1; LinkBridge
            // uses the same class with code 0.
            activity.runOnUiThread(new ActivityStringRunnable(activity, perm, 1));
        }

        @JavascriptInterface
        public final String setupState() {
            String value;
            // Read under lock because network callbacks update state from other threads.
            synchronized (lock) {
                value = state;
            }
            return value;
        }
    }
}
