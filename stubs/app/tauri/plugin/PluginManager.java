package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

/**
 * Stand-in for Tauri's Android plugin runtime (not served here). This app has no plugins, so
 * each lifecycle call is only logged under the tag "PluginManager".
 */
public final class PluginManager {
    public static final PluginManager INSTANCE = new PluginManager();

    private void log(String call, Object arg) {
        Log.i("PluginManager", call + " " + arg);
    }

    public void onCreate(Activity activity) { log("onCreate", activity); }
    public void onDestroy(Activity activity) { log("onDestroy", activity); }
    public void onNewIntent(Intent intent) { log("onNewIntent", intent); }
    public void onPause(Activity activity) { log("onPause", activity); }
    public void onRestart(Activity activity) { log("onRestart", activity); }
    public void onResume(Activity activity) { log("onResume", activity); }
    public void onStop(Activity activity) { log("onStop", activity); }
    public void onConfigurationChanged(Configuration config) { log("onConfigurationChanged", config); }
}
