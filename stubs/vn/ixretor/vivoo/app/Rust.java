package vn.ixretor.vivoo.app;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's native Rust core (built from Rust for Android, not had here). It logs
 * what it gets under the tag "Rust", and answers the web view's requests for the app's files
 * from the folder that the system property {@code vivoo.www} names, honouring a Range header
 * with 206 and the slice.
 */
public final class Rust {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public static void ipc(String webViewId, String url, String message) {
        Log.i("Rust", "ipc " + webViewId + " " + url + " " + message);
    }

    public static void onFirstActivityCreate() {
        Log.i("Rust", "onFirstActivityCreate");
    }

    public static void onFirstActivityCreateWry() {
        Log.i("Rust", "onFirstActivityCreateWry");
    }

    /** Null lets the web view load a request that is not for the app's own host. */
    public static WebResourceResponse handleRequest(String webViewId, WebResourceRequest request) {
        Log.i("Rust", "request " + webViewId + " " + request.getUrl());
        if (!WryActivity.APP_HOST.equals(request.getUrl().getHost())) return null;
        String path = request.getUrl().getPath();
        if (path == null || path.isEmpty() || path.endsWith("/")) path = (path == null ? "" : path) + "index.html";
        File root = new File(System.getProperty("vivoo.www", "www"));
        File file = new File(root, path);
        Map<String, String> headers = new HashMap<>();
        try {
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
                return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", headers,
                        new ByteArrayInputStream(new byte[0]));
            }
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            if (mime == null) mime = "application/octet-stream";
            long length = file.length();
            long start = 0, end = length - 1;
            int status = 200;
            String range = request.getRequestHeaders().get("Range");
            Matcher m = range != null ? RANGE.matcher(range) : null;
            if (m != null && m.matches()) {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
                if (start > end) {
                    headers.put("Content-Range", "bytes */" + length);
                    return new WebResourceResponse(mime, null, 416, "Range Not Satisfiable", headers,
                            new ByteArrayInputStream(new byte[0]));
                }
                status = 206;
                headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            byte[] body = new byte[(int) (end - start + 1)];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(start);
                in.readFully(body);
            }
            headers.put("Content-Length", String.valueOf(body.length));
            headers.put("Accept-Ranges", "bytes");
            return new WebResourceResponse(mime, null, status, status == 206 ? "Partial Content" : "OK",
                    headers, new ByteArrayInputStream(body));
        } catch (IOException e) {
            return new WebResourceResponse("text/plain", "UTF-8", 500, "Internal Server Error", headers,
                    new ByteArrayInputStream(new byte[0]));
        }
    }
}
