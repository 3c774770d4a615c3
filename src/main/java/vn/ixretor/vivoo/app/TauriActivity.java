/*
 * A base activity that forwards each lifecycle event it overrides to the shared PluginManager
 * instance, always after the superclass handler has finished. Subclasses supply the concrete
 * screen, and only the methods left open can be overridden further.
 */
package vn.ixretor.vivoo.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.PluginManager;

public abstract class TauriActivity extends WryActivity {

   @Override
   public boolean isBaseBehaviorEnabled() {
      return false;
   }

   public final PluginManager getPluginManager() {
      return PluginManager.INSTANCE;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Plugins are told only after the superclass has set the activity up.
      PluginManager.INSTANCE.onCreate(this);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // On destroy too, the superclass runs first and the plugins are told afterwards.
      PluginManager.INSTANCE.onDestroy(this);
   }

   @Override
   public void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Only the intent is passed on here, not the activity.
      PluginManager.INSTANCE.onNewIntent(intent);
   }

   @Override
   public void onPause() {
      super.onPause();
      PluginManager.INSTANCE.onPause(this);
   }

   /**
    * Final, so subclasses cannot change how restarts reach the plugins.
    */
   @Override
   public final void onRestart() {
      super.onRestart();
      PluginManager.INSTANCE.onRestart(this);
   }

   @Override
   public void onResume() {
      super.onResume();
      PluginManager.INSTANCE.onResume(this);
   }

   @Override
   public void onStop() {
      super.onStop();
      PluginManager.INSTANCE.onStop(this);
   }

   @Override
   public final void onConfigurationChanged(Configuration config) {
      super.onConfigurationChanged(config);
      // Also final; plugins get the new configuration only after the superclass has applied it.
      PluginManager.INSTANCE.onConfigurationChanged(config);
   }
}
