/*
 * Shared push helpers: one saves the push token to private preferences, and one creates the
 * "canh_bao" channel that alerts are posted to.
 */
package vn.ixretor.vivoo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import unnamed.ChannelSetup;

public final class VivooMessagingServiceKt {
   /**
    * volatile makes a value written on one thread visible to reads on another.
    */
   public static volatile String pendingOpenUrl;

   public static final void saveToken(Context context, String token) {
      SharedPreferences prefs = context.getSharedPreferences("vivoo_push", Context.MODE_PRIVATE);
      // apply writes in the background, so this returns before the value is on disk.
      prefs.edit().putString("token", token).apply();
   }

   public static final void ensureAlertChannel(Context context) {
      if (Build.VERSION.SDK_INT >= 26) {
         NotificationManager nm = context.getSystemService(NotificationManager.class);
         // Because the channel is created only when missing, later calls leave its existing
         // settings alone.
         if (nm != null && nm.getNotificationChannel("canh_bao") == null) {
            ChannelSetup.prepare();
            NotificationChannel channel = new NotificationChannel("canh_bao", "Cảnh báo", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Mất kết nối, vượt ngưỡng, âm ly lỗi, camera thấy người");
            nm.createNotificationChannel(channel);
         }
      }

   }
}
