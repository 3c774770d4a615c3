/*
 * Posts and removes the ringing notification for a camera call-button press, and turns an
 * unanswered call into a missed-call notification. showIncomingCall stores the call id under a
 * per-device key in the "vivoo_call" preferences before posting, so the full-screen screen's
 * pending check already passes. Its answer, decline, full-screen and alarm intents all carry the
 * call as extras written by putCallExtras and read back by parseCall. After 30 seconds a
 * missed-call check is scheduled twice, on mainHandler and through AlarmManager. dismissCall and
 * showMissedCall act only while isCallPending still matches the stored id, so whichever path
 * clears it first wins.
 */
package vn.ixretor.vivoo.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;

import unnamed.AudioAttrs;
import unnamed.CallActivityTask;
import unnamed.CallNotificationStyle;
import unnamed.Caller;
import unnamed.ChannelSetup;
import unnamed.ContextCallTask;
import unnamed.Errors;
import unnamed.NotificationBuilder;
import unnamed.Notifications;
import unnamed.StringBuilders;
import unnamed.StringSearch;

public final class CallNotify {

  /** {0, on, off, on, off…} theo mili-giây, bắt đầu bằng khoảng lặng. */
  public static final long[] VIBRATION_PATTERN =
      new long[] {0, 800, 600, 800, 600};

  /** Một cuộc gọi từ camera. */
  public static final class Call {
    /**
     * Positive for any Call from parseCall, and used to build the preferences key and every
     * request code.
     */
    public final long deviceId;
    /**
     * Compared with the stored pending id, and also read as an epoch-millisecond start time for
     * the notification's when field and the ring timeout.
     */
    public final long callId;
    public final String name;
    public final String url;

    public Call(long deviceId, long callId, String name, String url) {
      this.deviceId = deviceId;
      this.callId = callId;
      this.name = name;
      this.url = url;
    }

    @Override
    public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Call)) return false;
      Call other = (Call) o;
      // name and url must be non-null here; parseCall always supplies both.
      return deviceId == other.deviceId && callId == other.callId && name.equals(other.name) && url.equals(other.url);
    }

    @Override
    public final int hashCode() {
      // Mixes the same four fields as equals with the usual multiply-by-31 steps, so equal calls
      // hash equally.
      int result = Long.hashCode(deviceId) * 31;
      result = (Long.hashCode(callId) + result) * 31;
      result = (name.hashCode() + result) * 31;
      return url.hashCode() + result;
    }

    @Override
    public final String toString() {
      return "Call(device=" + deviceId + ", id=" + callId + ", name=" + name + ", url=" + url + ")";
    }
  }

  /** Activity đang đổ chuông. */
  public static volatile WeakReference<IncomingCallActivity> currentActivity = null;

  /**
   * Runs the 30-second missed-call task on the main thread.
   */
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Đọc cuộc gọi từ extras của intent — null nếu intent không chở cuộc gọi hợp lệ. URL phải đúng route.
   */
  public static Call parseCall(Intent intent) {
    if (intent == null) return null;
    // A missing extra reads as 0, and any id of 0 or below counts as absent.
    Long deviceId = Long.valueOf(intent.getLongExtra("call_device", 0)); // null nghĩa là không có
    if (deviceId <= 0) deviceId = null;
    String url = intent.getStringExtra("call_url");
    // Only app routes are accepted, for example "/#/cam/5"; a URL not starting with "/#/" or
    // longer than 200 chars is rejected.
    if (url != null && (!url.startsWith("/#/") || url.length() > 200)) url = null;
    if (deviceId == null || url == null) return null;
    // A missing call id becomes 0 and a missing name becomes "Camera".
    return new Call(deviceId, intent.getLongExtra("call_id", 0), intent.getStringExtra("call_name") == null ? "Camera" : intent.getStringExtra("call_name"), url);
  }

  /** Cuộc gọi này có còn là cuộc gọi đang chờ của thiết bị không. */
  public static boolean isCallPending(Context context, Call call) {
    SharedPreferences preferences =
        context.getSharedPreferences("vivoo_call", Context.MODE_PRIVATE);
    // For device 42 the key is "d42"; an absent key reads as 0, which matches a call whose id is
    // 0.
    String key = "d" + call.deviceId;
    return preferences.getLong(key, 0) == call.callId;
  }

  /** Dẹp cuộc gọi: xoá trạng thái chờ, thông báo, báo thức và báo cho màn hình cuộc gọi đang mở. */
  public static void dismissCall(Context context, Call call) {
    Context app = context.getApplicationContext();
    // Returns early once the key is removed or overwritten by a newer call, so a stale dismiss
    // cannot cancel the newer call's notification or alarm.
    if (!isCallPending(app, call)) return;

    SharedPreferences.Editor editor = app.getSharedPreferences("vivoo_call", Context.MODE_PRIVATE).edit();
    editor.remove("d" + call.deviceId);
    editor.apply();
    // Cancels with a null tag under the same id that showIncomingCall posts to.
    new Notifications(app).manager.cancel(null, requestCode(call.deviceId));

    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    // Cancelling needs an equal PendingIntent, so this rebuilds the same action, receiver and
    // offset-1 request code used when the alarm was set.
    if (alarms != null) alarms.cancel(createActionIntent(app, call, "vn.ixretor.vivoo.app.CALL_MISSED", 1));

    // The volatile field is read once into a local, so onDestroy clearing it cannot change the
    // value between the null check and get().
    WeakReference<IncomingCallActivity> ref = currentActivity;
    IncomingCallActivity activity = ref != null ? ref.get() : null;
    if (activity == null) return;
    activity.runOnUiThread(new CallActivityTask(activity, call, 0));
  }

  /** Dẹp cuộc gọi đang chờ và hiện thông báo cuộc gọi nhỡ. */
  public static void showMissedCall(Context context, Call call) {
    String name = call.name; long deviceId = call.deviceId;
    Context app = context.getApplicationContext();
    // Checked before dismissCall because dismissCall clears the pending mark; after that, a second
    // trigger (handler task or alarm) returns here and posts nothing.
    if (!isCallPending(app, call)) return;

    dismissCall(app, call);

    VivooMessagingServiceKt.ensureAlertChannel(app);
    Intent open = new Intent(app, MainActivity.class).putExtra("url", call.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Dải request code riêng, khác với requestCode() của cuộc gọi đến
    int pendingRequestCode = (int) (deviceId & 0x1fffffff) | 0x20000000;
    PendingIntent pendingIntent = PendingIntent.getActivity(app, pendingRequestCode, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationBuilder builder = new NotificationBuilder(app, "canh_bao");
    builder.notification.icon = R.drawable.ic_notification;
    builder.contentTitle = NotificationBuilder.limitLength(name);
    builder.contentText = NotificationBuilder.limitLength("Cuộc gọi nhỡ");
    builder.category = "missed_call";
    builder.priority = Notification.PRIORITY_HIGH;
    // callId is treated as the call's time in epoch milliseconds.
    builder.notification.when = call.callId;
    builder.showWhen = true;

    builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
    builder.contentIntent = pendingIntent;

    Notifications nm = new Notifications(app);
    // Posted under the missed-call id, so it does not reuse the incoming-call notification's id.
    try { nm.post(pendingRequestCode, builder.build()); } catch (SecurityException e) { /* Thiếu quyền thông báo: bỏ qua. */ }
  }

  public static int requestCode(long deviceId) {
    // Keeps the low 30 bits and sets bit 30: device 5 gives 0x40000005. Device ids that differ
    // only above bit 29 share a code.
    return (int) (deviceId & 0x3fffffff) | 0x40000000;
  }

  /** Gắn extras của cuộc gọi vào intent; parseCall đọc lại đúng các key này. */
  public static Intent putCallExtras(Intent intent, Call call) {
    // Keys must match the ones parseCall reads.
    return intent.putExtra("call_device", call.deviceId).putExtra("call_id", call.callId).putExtra("call_name", call.name).putExtra("call_url", call.url);
  }

  public static PendingIntent createActionIntent(Context context, Call call, String action, int requestCodeOffset) {
    Intent intent = putCallExtras(new Intent(context, CallActionReceiver.class).setAction(action), call);
    // Offset 0 is decline and offset 1 is the missed-call alarm, so for device 5 they are
    // 0x40000005 and 0x40000006. FLAG_UPDATE_CURRENT puts the latest call's extras into an
    // existing matching intent.
    return PendingIntent.getBroadcast(context, requestCode(call.deviceId) + requestCodeOffset, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Thêm tham số tra_loi=1 vào URL. */
  public static String appendAnswerParam(String url) {
    // Joins with "&" when StringSearch reports a '?' and with "?" otherwise, so "/#/cam?x=1"
    // becomes "/#/cam?x=1&tra_loi=1".
    return StringBuilders.appendAll(new StringBuilder(url), StringSearch.indexOf(url, '?', 2) >= 0 ? "&" : "?", "tra_loi=1");
  }

  public static PendingIntent createAnswerIntent(Context context, Call call) {
    Intent intent = putCallExtras(new Intent(context, MainActivity.class), call)
        .putExtra("url", appendAnswerParam(call.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Shares its request code with the full-screen intent, but the target component differs, so
    // the two PendingIntents do not replace each other.
    return PendingIntent.getActivity(context, requestCode(call.deviceId), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  public static PendingIntent createFullScreenIntent(Context context, Call call) {
    Intent fullScreenIntent = putCallExtras(new Intent(context, IncomingCallActivity.class), call).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    return PendingIntent.getActivity(context, requestCode(call.deviceId), fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Hiện thông báo cuộc gọi đến và hẹn báo cuộc gọi nhỡ sau 30 giây. */
  public static void showIncomingCall(VivooMessagingService service, Call call) {
    String name = call.name; long callId = call.callId; long deviceId = call.deviceId;
    Context app = service.getApplicationContext();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = app.getSystemService(NotificationManager.class);
      // The channel is created only when missing; sound and vibration of an existing channel are
      // fixed by the platform and are not changed here.
      if (nm != null && nm.getNotificationChannel("cuoc_goi") == null) {
        ChannelSetup.prepare();
        NotificationChannel nc = new NotificationChannel("cuoc_goi", "Cuộc gọi", NotificationManager.IMPORTANCE_HIGH);
        nc.setDescription("Có người bấm nút gọi trên camera");
        nc.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        nc.enableVibration(true); nc.setVibrationPattern(VIBRATION_PATTERN);
        nc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(nc);
      }
    }

    // Đánh dấu cuộc gọi đang chờ của thiết bị
    app.getSharedPreferences("vivoo_call", Context.MODE_PRIVATE)
        .edit().putLong("d" + deviceId, callId).apply();

    Caller caller = new Caller();
    // Call style needs a Person-like caller; marked important with no icon, uri or key.
    caller.name = name; caller.icon = null; caller.uri = null; caller.key = null; caller.bot = false; caller.important = true;
    NotificationBuilder builder = new NotificationBuilder(app, "cuoc_goi");
    builder.notification.icon = R.drawable.ic_notification; builder.contentTitle = NotificationBuilder.limitLength(name); builder.contentText = NotificationBuilder.limitLength("Có người bấm nút gọi"); builder.category = "call"; builder.priority = Notification.PRIORITY_MAX; builder.visibility = Notification.VISIBILITY_PUBLIC; builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
    builder.setFlag(Notification.FLAG_AUTO_CANCEL, false);
    // The notification removes itself after 30 seconds, the same deadline as the missed-call
    // timers.
    builder.timeoutAfter = 30_000;
    builder.notification.when = callId;

    builder.showWhen = true;
    builder.contentIntent = createFullScreenIntent(app, call);
    // Tapping the notification and the full-screen launch both open IncomingCallActivity for this
    // call.
    builder.fullScreenIntent = createFullScreenIntent(app, call);
    builder.setFlag(Notification.FLAG_HIGH_PRIORITY, true);

    // Sound, stream and vibration on the notification itself take effect on devices without
    // channels.
    builder.notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    builder.notification.audioStreamType = AudioManager.STREAM_RING;
    builder.notification.audioAttributes = AudioAttrs.build(AudioAttrs.setLegacyStreamType(AudioAttrs.setContentType(AudioAttrs.newBuilder(), AudioAttributes.CONTENT_TYPE_SONIFICATION), AudioManager.STREAM_RING));
    builder.notification.vibrate = VIBRATION_PATTERN;

    // From API 34 full-screen intents can be denied; the notification is still posted and shows as
    // heads-up only.
    if (Build.VERSION.SDK_INT >= 34) {
      NotificationManager nm = app.getSystemService(NotificationManager.class);
      if (nm != null && !nm.canUseFullScreenIntent()) {
        Log.i("VivooCall", "full-screen intent not allowed: heads-up only");
      }
    }

    PendingIntent declineIntent = createActionIntent(app, call, "vn.ixretor.vivoo.app.CALL_DECLINE", 0);
    PendingIntent answerIntent = createAnswerIntent(app, call);
    CallNotificationStyle style = new CallNotificationStyle();
    Notifications nm = new Notifications(app);
    try {
      // The call style needs a named caller; a failed styled build lands in the
      // IllegalArgumentException branch below.
      if (!TextUtils.isEmpty(name)) {
        style.callType = 1; style.caller = caller; style.answerIntent = answerIntent; style.declineIntent = declineIntent;
        builder.setStyle(style);
      } else {
        Errors.illegalArgument("person must have a non-empty a name");
      }
      Notification n = builder.build();
      // FLAG_INSISTENT is added after build and keeps the ringtone repeating until the
      // notification is cancelled or opened.
      n.flags |= Notification.FLAG_INSISTENT;
      nm.post(requestCode(deviceId), n);
    } catch (SecurityException e) {
      // Returns before any missed-call timer is scheduled.
      return;
    } catch (IllegalArgumentException e) {
      // Không dựng được kiểu thông báo cuộc gọi: dùng hai nút thường
      builder.setStyle(null);
      builder.addAction(0, "Từ chối", createActionIntent(app, call, "vn.ixretor.vivoo.app.CALL_DECLINE", 0));
      builder.addAction(0, "Nghe", createAnswerIntent(app, call));
      // Any failure of the fallback also returns before the timers are set.
      try { Notification n2 = builder.build(); n2.flags |= Notification.FLAG_INSISTENT; nm.post(requestCode(deviceId), n2); } catch (Exception e2) { return; }
    }

    // Sau 30 giây chưa nghe thì coi là cuộc gọi nhỡ
    mainHandler.postDelayed(new ContextCallTask(3, app, call),
        30_000L);
    // The same deadline is also set as a CALL_MISSED alarm to CallActionReceiver, which can fire
    // while idle; dismissCall cancels it.
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    if (alarms != null) {
      try {
        // Failures here are ignored, leaving the handler task as the only timer.
        alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + 30_000L,
            createActionIntent(app, call, "vn.ixretor.vivoo.app.CALL_MISSED", 1));
      } catch (Exception ignored) {}
    }
  }
}
