package vn.ixretor.vivoo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vn.ixretor.vivoo.app.WebHostTest.bridge;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The updater against a local feed at the code's own address (updates.example, see the hosts file). */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * Created on the first call to startServer and kept for every later test; startServer returns
     * early once it is set.
     */
    static HttpsServer server;
    /**
     * These fields are volatile because the server's handler threads read them while the test
     * thread writes them.
     */
    static volatile String feed;
    static volatile int feedStatus;
    static volatile byte[] apk;
    /**
     * When false, a Range header is only recorded, and the full body goes out with status 200.
     */
    static volatile boolean honourRange;
    /**
     * A value of -1 sends the real body length; any value from 0 up replaces the length passed to
     * sendResponseHeaders, while the body bytes stay the same.
     */
    static volatile long declaredLength;
    /**
     * Holds one entry per APK request, the string "null" when no Range header came; it is
     * synchronized because handler threads add to it.
     */
    static final List<String> ranges = Collections.synchronizedList(new ArrayList<>());

    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    /**
     * The archive info for this path is registered by archive(), so the download must land exactly
     * here for the package checks to see it.
     */
    private final File staged = new File(app.getCacheDir(), "update/vivoo-2.apk");
    /**
     * Host path and port match the server context below; a feed URL on another host is expected to
     * be rejected.
     */
    private final String apkUrl = "https://updates.example:8443/releases/android/vivoo-2.apk";

    static synchronized void startServer() throws Exception {
        if (server != null) return;
        // The keystore is read relative to the working directory, so every test fails in setUp
        // unless target/tls/server.p12 exists.
        KeyStore keys = KeyStore.getInstance(new File("target/tls/server.p12"), "changeit".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only server keys are given; null trust managers and random source take the JSSE
        // defaults.
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // One handler serves both the feed and the APK: a path ending in latest.json gets the
        // feed, and any other path gets the APK.
        server.createContext("/releases/android/", exchange -> {
            byte[] body;
            int code = 200;
            long length = -1;
            if (exchange.getRequestURI().getPath().endsWith("latest.json")) {
                body = feed.getBytes(StandardCharsets.UTF_8);
                code = feedStatus;
            } else {
                String range = exchange.getRequestHeaders().getFirst("Range");
                ranges.add(String.valueOf(range));
                // Only the open-ended form is parsed: "bytes=1000-" loses its 6-character prefix
                // and trailing dash, so from = 1000.
                int from = range != null && honourRange ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
                body = Arrays.copyOfRange(apk, from, apk.length);
                // The status is 206 only for a nonzero start, so "bytes=0-" is answered with 200.
                if (from > 0) code = 206;
                length = declaredLength;
            }
            // In this HTTP server, a length of 0 means a chunked body with no Content-Length,
            // which is what the declaredLength = 0 case relies on.
            exchange.sendResponseHeaders(code, length >= 0 ? length : body.length);
            // If the client stops reading, or the body is shorter than the declared length, the
            // write or close throws; the catch just ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException shorterThanDeclared) {
            }
        });
        server.start();
    }

    static String sha256(byte[] bytes) throws Exception {
        // BigInteger with sign 1 treats the digest as unsigned, and %064x zero-pads it, so the
        // result is always 64 lowercase hex digits.
        return String.format("%064x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }

    /**
     * Equal strings give equal Signature bytes, which is how an archive and the installed app are
     * made to share, or not share, a signer.
     */
    static SigningInfo signers(String... certs) {
        List<Signature> list = new ArrayList<>();
        for (String cert : certs) list.add(new Signature(cert.getBytes(StandardCharsets.UTF_8)));
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(list.toArray(new Signature[0]));
        return info;
    }

    private void archive(String packageName, long versionCode, String... certs) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        // Passing no certs gives null signing info, the "unsigned" case.
        info.signingInfo = certs.length == 0 ? null : signers(certs);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(staged.getPath(), info);
    }

    private void offer(long versionCode, String url, String sha) throws Exception {
        // The size always follows the current apk array, and the version name is fixed at "2.0.0",
        // the text the log assertions look for.
        feed = new JSONObject().put("versionCode", versionCode).put("version", "2.0.0").put("url", url)
                .put("sha256", sha).put("size", apk.length).toString();
    }

    private String log() {
        try {
            // A missing log reads as empty, so contains checks fail rather than throw.
            return Files.readString(new File(app.getFilesDir(), "update.log").toPath());
        } catch (IOException notYetWritten) {
            return "";
        }
    }

    private void check() throws Exception {
        // Runs synchronously on the caller's thread, so its exceptions reach the test, as
        // assertThrows below requires.
        AppUpdater.INSTANCE.checkForUpdate(app);
    }

    private static Intent result(int status) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
    }

    private static MainActivity.UpdateBridge update(MainActivity activity) {
        return bridge(activity, "VivooUpdate");
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s, idling the main looper each round so work
        // posted to the main thread also runs.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        startServer();
        // Update threads of earlier tests hold other app instances: end them.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("vivoo-update")) thread.interrupt();
        }
        AppUpdater.checkingUpdate = true; // no update thread unless a test starts one
        // AppUpdater keeps its state in static fields, so each test starts from these values
        // whatever ran before.
        AppUpdater.status = "idle";
        AppUpdater.readyApk = null;
        AppUpdater.installing = false;
        AppUpdater.allowMetered = false;
        AppUpdater.lastError = null;
        AppUpdater.pendingConfirmIntent = null;
        feedStatus = 200;
        honourRange = true;
        declaredLength = -1;
        ranges.clear();
        // A fixed seed gives the same 200,000 bytes every run, matching the "200000 bytes" log
        // line awaited later.
        apk = new byte[200_000];
        new java.util.Random(7).nextBytes(apk);
        offer(2, apkUrl, sha256(apk));
        archive(pkg, 2, "release-cert");
        // The installed package gets the same signer as the archive, so version, package and
        // signature checks all pass by default.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).signingInfo = signers("release-cert");
        // Wi-Fi counts as unmetered, so downloads are not held back.
        network(ConnectivityManager.TYPE_WIFI);
    }

    private void network(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void startStagesAVerifiedUpdateAndInstallsItWhenTheAppStops() throws Exception {
        // Clearing the flag lets MainActivity's startup launch the update thread.
        AppUpdater.checkingUpdate = false;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> log().contains("2.0.0 (2) ready, 200000 bytes"));
        assertEquals("ready", AppUpdater.status);
        JSONObject status = new JSONObject(update(main.get()).status());
        assertEquals("2.0.0", status.getString("new"));
        assertEquals(apk.length, status.getLong("got"));
        assertEquals(apk.length, status.getLong("total"));

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // Stopping the activity starts the install: the status changes at once, and the commit is
        // awaited below.
        main.pause().stop();
        assertEquals("installing", AppUpdater.status);
        AppUpdater.triggerInstall(app); // a second call meanwhile does nothing
        await(() -> log().contains("committed"));
        // Exactly one session shows that the extra triggerInstall call did not open a second one.
        assertEquals(1, installer.getMySessions().size());
        // The installer's answer, as the system sends it to the session's status receiver.
        new UpdateReceiver().onReceive(app, result(PackageInstaller.STATUS_SUCCESS));
        assertTrue(log().contains("installed"));
    }

    @Test
    public void checkWakesTheThreadAndFailedChecksAreKept() throws Exception {
        // The first check, made by the thread MainActivity starts, meets HTTP 500.
        feedStatus = 500;
        AppUpdater.checkingUpdate = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> String.valueOf(AppUpdater.lastError).contains("HTTP 500"));
        // A wake-up is lost unless the thread waits.
        await(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(thread ->
                thread.getName().equals("vivoo-update") && thread.getState() == Thread.State.TIMED_WAITING));
        feedStatus = 200;
        feed = "{not json";
        // The bridge's check wakes the waiting thread, which now meets malformed JSON.
        update(activity).check();
        await(() -> String.valueOf(AppUpdater.lastError).contains("JSONException"));
        // The earlier failure is still in the log after the second error replaced lastError.
        assertTrue(log().contains("check failed: java.io.IOException: HTTP 500"));
    }

    @Test
    public void upToDateEmptiesTheCacheAndBadFeedsAreRejected() throws Exception {
        // mkdirs returns true only if the folder was new, so the cache starts empty.
        assertTrue(new File(app.getCacheDir(), "update").mkdirs());
        Files.write(new File(app.getCacheDir(), "update/vivoo-1.part").toPath(), new byte[10]);
        // A feed offering versionCode 1 is treated as up to date here, and the leftover partial
        // file is expected to go with it.
        offer(1, apkUrl, sha256(apk));
        check();
        assertEquals("up_to_date", AppUpdater.status);
        assertEquals(0, new File(app.getCacheDir(), "update").list().length);
        assertTrue(log().contains("up to date (1)"));

        offer(2, "https://elsewhere.example/vivoo-2.apk", sha256(apk));
        check();
        offer(2, apkUrl, "abc123");
        check();
        // Splitting on the phrase gives one more piece than it has occurrences: two rejections
        // give three pieces, so 2.
        assertEquals(2, log().split("feed rejected").length - 1);
    }

    @Test
    public void meteredNetworkWaitsUntilMobileDataIsAllowed() throws Exception {
        // A mobile network counts as metered, so the check stops at wait_wifi until mobile data is
        // allowed.
        network(ConnectivityManager.TYPE_MOBILE);
        check();
        assertEquals("wait_wifi", AppUpdater.status);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        update(activity).allowMobile();
        check();
        assertEquals("ready", AppUpdater.status);
    }

    @Test
    public void downloadResumesOn206AndRestartsOn200() throws Exception {
        File part = new File(app.getCacheDir(), "update/vivoo-2.part");
        part.getParentFile().mkdirs();
        // The partial file holds the correct first 1000 bytes, so a resumed download must ask for
        // "bytes=1000-" and append the 206 body.
        Files.write(part.toPath(), Arrays.copyOf(apk, 1000));
        check();
        assertEquals(Arrays.asList("bytes=1000-"), ranges);
        assertEquals("ready", AppUpdater.status);
        assertArrayEquals(apk, Files.readAllBytes(staged.toPath()));

        // Clearing the ready state and staged file makes the next check download again.
        AppUpdater.readyApk = null;
        staged.delete();
        // Now the partial file is wrong and the server ignores Range, answering 200 with the whole
        // body; the staged file matches only if the updater drops the partial data instead of
        // appending.
        Files.write(part.toPath(), new byte[1000]);
        honourRange = false;
        check();
        assertEquals("ready", AppUpdater.status);
        assertArrayEquals(apk, Files.readAllBytes(staged.toPath()));
    }

    @Test
    public void wrongDownloadsAndArchivesAreDropped() throws Exception {
        // 301 MiB is 315,621,376 bytes declared, while only 200,000 are sent; the header alone
        // must trigger the size error.
        declaredLength = 301L * 1024 * 1024;
        assertEquals("apk too large", assertThrows(IOException.class, this::check).getMessage());
        declaredLength = -1;
        // The hash of a single zero byte cannot match the served bytes, so the finished download
        // is dropped.
        offer(2, apkUrl, sha256(new byte[1]));
        check();
        assertTrue(log().contains("sha256 mismatch, dropped"));
        assertEquals("idle", AppUpdater.status);
        assertNotNull(AppUpdater.lastError);
        assertFalse(new File(app.getCacheDir(), "update/vivoo-2.part").exists());

        offer(2, apkUrl, sha256(apk));
        // Three bad archives: another package with the right signer, this package with another
        // signer, and this package with no signers.
        String[][] wrong = {{"com.other.app", "release-cert"}, {pkg, "other-cert"}, {pkg}};
        for (String[] archive : wrong) {
            // copyOfRange keeps the entries after the package name; {pkg} leaves none, so that
            // archive gets null signing info.
            archive(archive[0], 2, Arrays.copyOfRange(archive, 1, archive.length));
            // The last case: neither the archive nor the installed app has signers.
            if (archive.length == 1) shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).signingInfo = null;
            check();
            assertFalse(staged.exists());
            assertNull(AppUpdater.readyApk);
        }
        assertEquals(3, log().split("not a signed update of this app").length - 1);

        declaredLength = 0; // no length header at all: what is written is bounded alike
        // 301 << 20 bytes are sent chunked with no length, so the limit has to be enforced on the
        // bytes actually received.
        apk = new byte[301 << 20];
        assertEquals("apk too large", assertThrows(IOException.class, this::check).getMessage());
    }

    @Test
    public void installerResultsAndAFailedInstall() throws Exception {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        UpdateReceiver receiver = new UpdateReceiver();
        // The installer asks for user confirmation, and the confirm intent rides in EXTRA_INTENT.
        receiver.onReceive(app, result(PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After the result arrives and MainActivity starts, the confirm intent is the next
        // activity started.
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        activity.onResume();
        // A second resume starts nothing, so the confirmation is launched only once.
        assertNull(shadowOf(app).getNextStartedActivity());

        AppUpdater.readyApk = staged;
        // An aborted install resets the status to idle and forgets the staged APK.
        receiver.onReceive(app, result(PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("idle", AppUpdater.status);
        assertNull(AppUpdater.readyApk);
        // A storage failure leaves the status at ready, and the status code is logged.
        receiver.onReceive(app, result(PackageInstaller.STATUS_FAILURE_STORAGE));
        assertEquals("ready", AppUpdater.status);
        assertTrue(log().contains("install status " + PackageInstaller.STATUS_FAILURE_STORAGE));

        // The APK file does not exist, so installNow must fail, clear installing and fall back to
        // ready.
        AppUpdater.readyApk = new File(app.getCacheDir(), "update/missing.apk");
        update(activity).installNow();
        await(() -> log().contains("install failed"));
        assertFalse(AppUpdater.installing);
        assertEquals("ready", AppUpdater.status);
    }

    @Test
    public void longLogKeepsItsLastSixteenKiB() throws Exception {
        File file = new File(app.getFilesDir(), "update.log");
        // 70 KiB of old log is written, and one append must bring the file under 16 KiB plus a
        // little.
        Files.write(file.toPath(), new byte[70 * 1024]);
        AppUpdater.INSTANCE.appendLog(app, "after trim");
        assertTrue(file.length() < 16 * 1024 + 64);
        assertTrue(log().endsWith(" c1 after trim\n"));
    }
}
