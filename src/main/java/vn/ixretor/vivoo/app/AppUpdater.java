/*
 * Checks a JSON release feed, downloads a newer APK into the cache directory using resumable range
 * requests, and stages it only after its SHA-256, package name, versionCode and signing
 * certificates all match. checkForUpdate drives that whole path and reports progress through the
 * shared volatile static fields (status, downloadedBytes, totalBytes, targetVersion, lastError,
 * readyApk). Once readyApk is set, triggerInstall hands it to a separate install thread and sets
 * installing, so a repeat call does nothing. showInstallPrompt consumes pendingConfirmIntent at
 * most once. appendLog records each step in a size-capped text file.
 */
package vn.ixretor.vivoo.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ArrayRanges;
import unnamed.FileText;
import unnamed.ObjectEquality;
import unnamed.SetConversions;
import unnamed.StreamCopy;
import unnamed.TaskBlock;
import unnamed.TextCharsets;
import unnamed.Threads;

/** Pull-based updater.
 *
 * {@code /releases/android/latest.json} lists {versionCode, version, url,
 * sha256, size}. If versionCode beats PackageInfo's, the APK is downloaded to
 * cacheDir/update/ and, after sha256 and signer checks, staged for install. */
public final class AppUpdater {
    /**
     * Shared instance; appendLog is synchronized on it, so log writes from different threads do
     * not interleave.
     */
    public static final AppUpdater INSTANCE = new AppUpdater();

    /**
     * checkForUpdate also requires the APK url to start with this feed's directory path.
     */
    private static final String FEED =
            "https://updates.example:8443/releases/android/latest.json";
    /**
     * Used for both the feed and the APK connection; the connect timeout is fixed separately at 15
     * s in openRangeConnection.
     */
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * Upper bound for resume offset plus declared length, and for the bytes written:
     * 300 × 1024 × 1024 = 314,572,800 bytes.
     */
    private static final long MAX_APK_BYTES = 300L * 1024 * 1024;

    public static final Object lock = new Object();
    /**
     * Values set in this class: "idle", "up_to_date", "wait_wifi", "downloading", "ready",
     * "installing".
     */
    public static volatile String status = "idle";
    public static volatile Intent pendingConfirmIntent;
    /**
     * downloadedBytes includes a resumed offset, so it always equals the bytes in the .part file;
     * totalBytes is for display only.
     */
    public static volatile long downloadedBytes, totalBytes;
    /**
     * targetVersion takes the feed's version name once a newer versionCode is seen and is cleared
     * when up to date; lastError is cleared on success.
     */
    public static volatile String targetVersion, lastError;
    // user allowed downloading on metered data
    public static volatile boolean allowMetered;
    public static volatile boolean checkingUpdate;
    // verified update waiting to be installed
    public static volatile File readyApk;
    /**
     * Set by triggerInstall; while true, checkForUpdate leaves status alone for an already staged
     * APK.
     */
    public static volatile boolean installing;
    public static volatile MainActivity activity;

    /**
     * Each byte becomes two lowercase hex digits, negative bytes included ((byte) -1 gives "ff"),
     * so a 32-byte SHA-256 yields the 64 characters the feed check expects.
     */
    public static String toHex(byte[] bytes) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Streams the file in 64 KiB blocks, so large APKs are never held in memory.
     */
    public static String sha256Of(File file) throws IOException, IllegalAccessException,
            InvocationTargetException, java.security.NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) >= 0) md.update(buf, 0, n);
        }
        return toHex(md.digest());
    }

    /**
     * Hashes each signer certificate with SHA-256 and returns a set, so comparing candidate and
     * installed APKs ignores signer order; with no signers the set is empty.
     */
    public static java.util.Set<String> signingFingerprints(PackageInfo pi)
            throws IOException, java.security.NoSuchAlgorithmException {
        android.content.pm.Signature[] signers;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            android.content.pm.SigningInfo si = pi.signingInfo;
            signers = (si != null) ? si.getApkContentsSigners() : null;
        } else {
            signers = pi.signatures;
        }
        if (signers == null) signers = new android.content.pm.Signature[0];
        java.util.List<String> hashes = new java.util.ArrayList<>(signers.length);
        for (android.content.pm.Signature sig : signers) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray());
            hashes.add(toHex(digest));
        }
        return SetConversions.toSet(hashes);
    }

    /** Best-effort flow line. This file is plain text, one line per transition:
     * timestamp, own versionCode, what happened. */
    public final synchronized void appendLog(Context context, String message) {
        try {
            File file = new File(context.getFilesDir(), "update.log");
            // Past 64 KiB only the last 16 KiB is kept: a 70,000-byte log is cut to bytes 53,616
            // through 69,999.
            if (file.length() > 64 * 1024) { // keep the tail
                byte[] old = FileText.readBytes(file);
                byte[] tail = ArrayRanges.copyOfRange(old, old.length - 16 * 1024, old.length);
                try (FileOutputStream out = new FileOutputStream(file)) { out.write(tail); }
            }
            // Stays 0 if the package lookup fails, so the line is still written as "c0".
            long vc = 0;
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                vc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
            } catch (Exception ignored) {}
            // Each line is epoch seconds, "c" plus the versionCode, then the message, e.g. "...
            // c42 up to date (42)".
            FileText.appendText(file, (System.currentTimeMillis() / 1000) + " c" + vc + " "
                    + message + "\n");
        } catch (Exception ignored) {} // logging is best-effort
    }

    /**
     * Does nothing without a staged APK or while an install is under way.
     */
    public static void triggerInstall(Context context) {
        File apk = readyApk;
        if (apk == null || installing) return;
        installing = true;
        status = "installing";
        // The install thread gets the application context rather than the caller's context.
        final Context appContext = context.getApplicationContext();
        // the install itself runs on its own thread
        Threads.start("vivoo-install", new TaskBlock(0, appContext, apk), 23);
    }

    /**
     * Copy buffer size for the APK download: 65,536 bytes.
     */
    private static final int CHUNK = 64 * 1024;

    /**
     * Offset 0 sends no Range header, which is how the feed is fetched. Only 200 or 206 is
     * returned; any other code, including redirects since they are not followed, disconnects and
     * throws "HTTP <code>".
     */
    public static HttpURLConnection openRangeConnection(long offset, String urlStr) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setInstanceFollowRedirects(false);
        if (offset > 0) conn.setRequestProperty("Range", "bytes=" + offset + "-");
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
            conn.disconnect();
            throw new IOException("HTTP " + code);
        }
        return conn;
    }

    /**
     * Throws on network, JSON or package errors. A rejected feed, a metered network, a hash
     * mismatch or a signer mismatch returns normally after logging.
     */
    public final void checkForUpdate(android.content.Context context)
            throws PackageManager.NameNotFoundException, IOException, IllegalAccessException,
            InvocationTargetException, NoSuchAlgorithmException, JSONException {
        String body;
        HttpURLConnection feedConn = openRangeConnection(0, FEED);
        try (InputStream in = feedConn.getInputStream()) {
            // available() only sizes the buffer, with a floor of 8192 bytes.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(8192, in.available()));
            StreamCopy.copy(in, buffer);
            body = new String(buffer.toByteArray(), TextCharsets.UTF_8);
        } finally {
            feedConn.disconnect();
        }

        // getLong and getString throw if versionCode, version, url or sha256 is missing; size is
        // optional.
        JSONObject feed = new JSONObject(body);
        long latestVc = feed.getLong("versionCode");
        String latestName = feed.getString("version");
        String url = feed.getString("url");
        // Lowercased to match toHex output.
        String sha256 = feed.getString("sha256").toLowerCase(java.util.Locale.ROOT);

        android.content.pm.PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        long currentVc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;

        File dir = new File(context.getCacheDir(), "update");
        dir.mkdirs();

        // An equal versionCode also counts as up to date; the whole update directory is then
        // emptied.
        if (latestVc <= currentVc) {
            // never strand leftovers from older attempts
            File[] left = dir.listFiles();
            if (left != null) for (File f : left) f.delete();
            appendLog(context, "up to date (" + currentVc + ")");
            status = "up_to_date";
            targetVersion = null;
            lastError = null;
            return;
        }

        targetVersion = latestName;
        // A rejection leaves status unchanged; 64 is the hex length of a SHA-256 digest.
        if (!url.startsWith("https://updates.example:8443/releases/android/") || sha256.length() != 64) {
            appendLog(context, "feed rejected");
            return;
        }

        // Named by versionCode, e.g. vivoo-57.apk, with vivoo-57.part for the download.
        File apk = new File(dir, "vivoo-" + latestVc + ".apk");
        File staged = readyApk;
        // If this exact file is already staged, it is not verified again.
        if (ObjectEquality.areEqual(staged != null ? staged.getPath() : null, apk.getPath())) {
            if (!installing) status = "ready";
            return;
        }

        // A finished APK from an earlier run is reused when its hash still matches, skipping the
        // network check and download; it still goes through the signature checks.
        boolean haveVerified = apk.exists() && sha256Of(apk).equals(sha256);
        if (!haveVerified) {
            android.net.ConnectivityManager cm =
                    (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean onWifi;
            // An unmetered active network is enough. A metered one passes only when it is a VPN
            // and some non-VPN WiFi network is unmetered and validated. Otherwise allowMetered
            // must be set.
            if (cm.isActiveNetworkMetered()) {
                android.net.Network active = cm.getActiveNetwork();
                android.net.NetworkCapabilities caps = active != null ? cm.getNetworkCapabilities(active) : null;
                onWifi = false;
                // VPN over WiFi: the active network is the VPN, WiFi is underneath
                if (caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)) {
                    for (android.net.Network n : cm.getAllNetworks()) {
                        android.net.NetworkCapabilities c = cm.getNetworkCapabilities(n);
                        if (c != null && c.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)
                                && !c.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)
                                && c.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                                && c.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                            onWifi = true;
                            break;
                        }
                    }
                }
            } else {
                onWifi = true;
            }
            if (!onWifi && !allowMetered) {
                appendLog(context, "metered network, waiting for WiFi");
                status = "wait_wifi";
                return;
            }

            status = "downloading";
            totalBytes = feed.optLong("size", 0); // display only, never trusted as a limit
            File part = new File(dir, "vivoo-" + latestVc + ".part");
            // sweep anything that is not this attempt's part before resuming
            File[] dirty = dir.listFiles();
            // Removes everything else, including APKs and parts of older versions, but keeps this
            // version's part for resuming.
            if (dirty != null) for (File f : dirty) if (!ObjectEquality.areEqual(f.getPath(), part.getPath())) f.delete();
            appendLog(context, "downloading " + latestName + " (" + latestVc + ") from " + part.length());

            // A 10 MiB part requests "bytes=10485760-".
            long resumeAt = part.exists() ? part.length() : 0;
            HttpURLConnection apkConn = openRangeConnection(resumeAt, url);
            try {
                // resuming is only valid from a 206; a server that ignored the Range
                // sends 200 with the whole file and must restart it
                boolean appending = resumeAt > 0 && apkConn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                // With base 0 the stream below opens without append and truncates the part.
                long base = appending ? resumeAt : 0;

                // Content-Length is attacker-chosen; the sha256 check never runs until
                // after the bytes exist, so bound it before trusting it with disk
                long declared = apkConn.getContentLengthLong();
                // declared is -1 without a length header, so only the loop bound applies then.
                // Example: 200 MiB resumed plus 150 MiB declared is 367,001,600 bytes, over
                // 314,572,800, so it throws.
                if (declared + base > MAX_APK_BYTES) {
                    throw new IOException("apk too large");
                }
                downloadedBytes = appending ? resumeAt : 0;
                // Without a server length, the feed's size stays as the total.
                if (apkConn.getContentLengthLong() > 0) totalBytes = downloadedBytes + apkConn.getContentLengthLong();
                try (InputStream in = apkConn.getInputStream();
                     FileOutputStream out = new FileOutputStream(part, appending)) {
                    byte[] buffer = new byte[CHUNK];
                    int read;
                    // An IOException here leaves the part on disk, so the next call resumes from
                    // its length.
                    while ((read = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, read);
                        downloadedBytes += read;
                        // No length header (declared is -1): the bytes themselves are bounded,
                        // and what passed the bound is not kept for a resume.
                        if (downloadedBytes > MAX_APK_BYTES) {
                            part.delete();
                            throw new IOException("apk too large");
                        }
                    }
                }
            } finally {
                apkConn.disconnect();
            }

            String actual = sha256Of(part);
            if (!actual.equals(sha256)) {
                part.delete(); // wrong file, corrupt resume, or MITM: start clean next time
                status = "idle";
                lastError = "sha256 mismatch";
                appendLog(context, "sha256 mismatch, dropped");
                return;
            }
            // After this the .part name is gone, so a later call finds the APK through the hash
            // check above.
            part.renameTo(apk);
        }

        // Even a checksummed APK must present our signing certificate.
        android.content.pm.PackageManager pm = context.getPackageManager();
        // Picks the certificate source that matches the branch in signingFingerprints.
        int sigFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
                : android.content.pm.PackageManager.GET_SIGNATURES;
        android.content.pm.PackageInfo candidateInfo =
                pm.getPackageArchiveInfo(apk.getPath(), sigFlag);
        // Stays 0 when the archive cannot be parsed, which fails the versionCode match.
        long candidateVc = 0;
        if (candidateInfo != null) {
            candidateVc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? candidateInfo.getLongVersionCode() : candidateInfo.versionCode;
        }
        // The archive must parse, name this app's package and carry exactly the feed's
        // versionCode, or it is deleted.
        if (candidateInfo == null
                || !ObjectEquality.areEqual(candidateInfo.packageName, context.getPackageName())
                || candidateVc != latestVc) {
            apk.delete();
            appendLog(context, "apk is not a signed update of this app, dropped");
            return;
        }
        android.content.pm.PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), sigFlag);
        // The empty-set test stops two unsigned readings from counting as a match.
        if (!signingFingerprints(candidateInfo).equals(signingFingerprints(installedInfo))
                || signingFingerprints(candidateInfo).isEmpty()) {
            apk.delete();
            appendLog(context, "apk is not a signed update of this app, dropped");
            return;
        }

        // This is the only place that sets readyApk, after every check has passed.
        readyApk = apk;
        status = "ready";
        lastError = null;
        appendLog(context, latestName + " (" + latestVc + ") ready, " + apk.length() + " bytes, installs when the app goes to background");
    }

    /**
     * The intent is cleared before launching, so a failed launch also uses up the single chance;
     * the failure is logged, not thrown. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start
     * it.
     */
    public final void showInstallPrompt(Context context) {
        Intent confirm = pendingConfirmIntent;
        if (confirm == null) return;
        pendingConfirmIntent = null; // one chance
        try {
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(confirm);
        } catch (Exception e) {
            appendLog(context, "confirm screen failed: " + e.getMessage());
        }
    }
}
