/*
 * Turns push messages into either an incoming-call screen or a tap-to-open alert notification, and
 * hands each new push token to saveToken. A message with no notification part whose data has kind
 * "call" goes to CallNotify. Any other message becomes an alert only if it carries a notification
 * part, rebuilt from the bundle when needed. Both paths accept a data "url" only when it starts
 * with "/#/" and has at most 200 characters.
 */
package vn.ixretor.vivoo.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;

import unnamed.DataMap;
import unnamed.ExpandedTextStyle;
import unnamed.NotificationBuilder;
import unnamed.Notifications;
import unnamed.ObjectEquality;
import unnamed.PushMessage;
import unnamed.PushNotification;
import unnamed.PushParams;
import unnamed.StringHelpers;

public final class VivooMessagingService extends FirebaseMessagingService {
   @Override
   public final void onNewToken(String token) {
      VivooMessagingServiceKt.saveToken(this, token);
   }

   @Override
   public final void onMessageReceived(PushMessage message) {
      Bundle bundle = message.bundle;
      if (message.notification == null && PushParams.isNotification(bundle)) {
         message.notification = new PushNotification(new PushParams(bundle));
      }

      PushNotification notification = message.notification;
      // 1. Thử xem có phải cuộc gọi từ thiết bị không
      CallNotify.Call call = null;
      String url = null;
      // A "call" message whose device_id is missing, not a number or not positive shows nothing,
      // because the alert path sits in the other branch.
      if (notification == null && ObjectEquality.areEqual(message.getData().getOrDefault("kind", null), "call")) {
         DataMap data = message.getData();
         String deviceIdText = data.getOrDefault("device_id", null);
         if (deviceIdText != null) {
            Long deviceId = StringHelpers.toLongOrNull(deviceIdText);
            if (deviceId != null && deviceId > 0L) {
               String callTitle = "Camera";
               String rawTitle = data.getOrDefault("title", null);
               if (rawTitle != null) {
                  String trimmed = StringHelpers.trim(rawTitle).toString();
                  // The title is trimmed and cut to 80 characters, and a blank result keeps the
                  // "Camera" default.
                  String shortened = trimmed.substring(0, Math.min(80, trimmed.length()));
                  if (shortened.length() > 0) {
                     callTitle = shortened;
                  }
               }

               String rawUrl = data.getOrDefault("url", null);
               if (rawUrl != null && rawUrl.startsWith("/#/") && rawUrl.length() <= 200) {
                  url = rawUrl;
               }

               // Without an accepted url the call opens the device page, e.g. device_id 42 gives
               // "/#/thiet-bi/42/xem".
               String callUrl = url == null ? "/#/thiet-bi/" + deviceId + "/xem" : url;
               call = new CallNotify.Call(deviceId, System.currentTimeMillis(), callTitle, callUrl);
            }
         }

         if (call != null) {
            CallNotify.showIncomingCall(this, call);
            return;
         }
      } else {
         if (message.notification == null && PushParams.isNotification(bundle)) {
            message.notification = new PushNotification(new PushParams(bundle));
         }

         PushNotification alert = message.notification;
         if (alert != null) {  // Là alert cần báo cho người dùng
            String alertBody = alert.body;
            // On API 26 and above a channel must exist before posting, so it is checked on every
            // alert.
            VivooMessagingServiceKt.ensureAlertChannel(this);
            String rawUrl = message.getData().getOrDefault("url", null);
            if (rawUrl != null && rawUrl.startsWith("/#/") && rawUrl.length() <= 200) {
               url = rawUrl;
            }

            // NEW_TASK lets a service start the activity, and SINGLE_TOP lets a MainActivity
            // already on top take the url through onNewIntent instead of opening a new copy.
            Intent launchIntent = (new Intent(this, MainActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (url != null) {
               launchIntent.putExtra("url", url);
            }

            // The low 24 bits of the clock form the request code, so alerts at different
            // milliseconds get separate PendingIntents, and FLAG_UPDATE_CURRENT only refreshes
            // extras when two codes match.
            int requestCode = (int)(System.currentTimeMillis() & 16777215L);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationBuilder builder = new NotificationBuilder(this, "canh_bao");
            builder.notification.icon = R.drawable.ic_notification;
            String alertTitle = alert.title;
            if (alertTitle == null) {
               alertTitle = "Vivoo Home";
            }

            builder.contentTitle = NotificationBuilder.limitLength(alertTitle);
            String bodyText = alertBody;
            if (alertBody == null) {
               bodyText = "";
            }

            builder.contentText = NotificationBuilder.limitLength(bodyText);
            ExpandedTextStyle style = new ExpandedTextStyle();
            style.bigText = NotificationBuilder.limitLength(bodyText);
            builder.setStyle(style);
            // Priority counts only below API 26; newer systems use the channel's high importance.
            builder.priority = Notification.PRIORITY_HIGH;
            builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
            builder.contentIntent = pendingIntent;

            try {
               Notifications manager = new Notifications(this);
               // Masking with Integer.MAX_VALUE keeps the id non-negative, and a new id each time
               // lets every alert stay as its own notification.
               int notificationId = (int)(System.currentTimeMillis() & Integer.MAX_VALUE);
               manager.post(notificationId, builder.build());
            } catch (SecurityException e) {
               // quyền POST_NOTIFICATIONS có thể bị tắt
            }
         }
      }
   }
}
