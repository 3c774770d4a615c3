package vn.ixretor.vivoo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static vn.ixretor.vivoo.app.WebHostTest.bridge;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push token, alerts and door-bell calls, from the push service's delivery to the call screen. */
@RunWith(RobolectricTestRunner.class)
public class PushCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    /** Delivers a message as the push service does: its keys and values as the intent's extras. */
    private void deliver(String... keysAndValues) {
        Intent intent = new Intent(app, VivooMessagingService.class).setAction(FirebaseMessagingService.ACTION_MESSAGE);
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.buildService(VivooMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static void settleTokenFetches() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        FirebaseMessaging.getInstance(null).tokenExecutor.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Notification notification, String key) {
        return notification.extras.getCharSequence(key).toString();
    }

    private String savedToken() {
        return app.getSharedPreferences("vivoo_push", 0).getString("token", null);
    }

    @Test
    public void tokenIsSavedFromThePushServiceAndFetchedAtStart() throws InterruptedException {
        Robolectric.buildService(VivooMessagingService.class, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra("token", "tok-1")).create().startCommand(0, 1);
        assertEquals("tok-1", savedToken());

        app.getSharedPreferences("vivoo_push", 0).edit().clear().commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settleTokenFetches();
        String fetched = savedToken();
        assertTrue(fetched.startsWith("dev:"));

        app.getSharedPreferences("vivoo_push", 0).edit().clear().commit();
        MainActivity.PushBridge push = bridge(activity, "VivooPush");
        assertEquals("", push.token());
        settleTokenFetches();
        assertTrue(shadowOf(activity.rustWebView).getLastEvaluatedJavascript().contains("vivoo:push-token"));
        assertEquals(fetched, push.token());
    }

    @Test
    public void alertPostsANotificationThatOpensItsUrl() throws InterruptedException {
        deliver("gcm.n.title", "Mất kết nối", "gcm.n.body", "Camera 7 mất kết nối", "url", "/#/canh-bao/7");
        Thread.sleep(2); // alerts of different milliseconds are different notifications
        deliver("gcm.n.body", "Không tiêu đề", "url", "/#/" + "x".repeat(200));
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(2, posted.size());
        Notification alert = posted.get(text(posted.get(0), Notification.EXTRA_TITLE).equals("Mất kết nối") ? 0 : 1);
        Notification untitled = posted.get(posted.indexOf(alert) ^ 1);
        assertEquals("canh_bao", alert.getChannelId());
        assertEquals("Cảnh báo", app.getSystemService(NotificationManager.class).getNotificationChannel("canh_bao").getName().toString());
        assertEquals("Camera 7 mất kết nối", text(alert, Notification.EXTRA_TEXT));
        assertEquals("Camera 7 mất kết nối", text(alert, Notification.EXTRA_BIG_TEXT));
        assertTrue((alert.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/#/canh-bao/7", open.getStringExtra("url"));

        assertEquals("Vivoo Home", text(untitled, Notification.EXTRA_TITLE));
        assertNull(shadowOf(untitled.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    private Notification ring(String... extra) {
        List<String> message = new ArrayList<>(List.of("kind", "call", "device_id", "42", "title", "  Cổng trước  "));
        message.addAll(List.of(extra));
        deliver(message.toArray(new String[0]));
        return notifications.getNotification(null, CallNotify.requestCode(42));
    }

    @Test
    public void callRingsWithFullScreenAnswerDeclineAndMissedTimer() {
        Notification call = ring();
        assertEquals("cuoc_goi", call.getChannelId());
        assertEquals("Cổng trước", text(call, Notification.EXTRA_TITLE));
        assertEquals(Notification.CallStyle.class.getName(), text(call, Notification.EXTRA_TEMPLATE));
        assertTrue((call.flags & Notification.FLAG_INSISTENT) != 0);
        assertTrue((call.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent screen = shadowOf(call.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("/#/thiet-bi/42/xem", screen.getStringExtra("call_url"));
        assertEquals(screen.getLongExtra("call_id", -1), app.getSharedPreferences("vivoo_call", 0).getLong("d42", 0));
        assertEquals("vn.ixretor.vivoo.app.CALL_MISSED",
                shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void callWithoutAValidDeviceShowsNothing() {
        deliver("kind", "call", "title", "Cổng");
        for (String id : new String[] {"0", "abc"}) deliver("kind", "call", "device_id", id);
        assertEquals(0, notifications.size());
        Notification blank = ring("title", "   ", "url", "/#/thiet-bi/42/phat-lai");
        assertEquals("Camera", text(blank, Notification.EXTRA_TITLE));
        assertEquals("/#/thiet-bi/42/phat-lai", shadowOf(blank.fullScreenIntent).getSavedIntent().getStringExtra("call_url"));
    }

    private IncomingCallActivity callScreen(Notification call) {
        return Robolectric.buildActivity(IncomingCallActivity.class, shadowOf(call.fullScreenIntent).getSavedIntent()).setup().get();
    }

    private boolean callPending() {
        return app.getSharedPreferences("vivoo_call", 0).contains("d42");
    }

    @Test
    public void answeringOpensTheAppAtTheCallAndEndsTheCall() {
        IncomingCallActivity screen = callScreen(ring());
        assertEquals("Cổng trước", ((TextView) screen.findViewById(R.id.nameText)).getText().toString());
        screen.findViewById(R.id.answerButton).performClick();
        assertTrue(screen.isFinishing());
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals("/#/thiet-bi/42/xem?tra_loi=1", open.getStringExtra("url"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertFalse(callPending());
        assertNull(notifications.getNotification(null, CallNotify.requestCode(42)));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertEquals("/#/thiet-bi/42/xem?tra_loi=1", ((MainActivity.PushBridge) bridge(main, "VivooPush")).takeOpenUrl());
        assertEquals("/#/thiet-bi/42/xem?x=1&tra_loi=1", CallNotify.appendAnswerParam("/#/thiet-bi/42/xem?x=1"));
    }

    @Test
    public void decliningEndsTheCallWithNoMissedNotice() {
        IncomingCallActivity screen = callScreen(ring());
        screen.findViewById(R.id.declineButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(screen.isFinishing());
        assertFalse(callPending());
        assertEquals(0, notifications.size());
    }

    @Test
    public void unansweredCallBecomesMissedAfter30Seconds() {
        IncomingCallActivity screen = callScreen(ring());
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(screen.isFinishing());
        assertFalse(callPending());
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("canh_bao", posted.get(0).getChannelId());
        assertEquals("Cuộc gọi nhỡ", text(posted.get(0), Notification.EXTRA_TEXT));
        assertEquals("/#/thiet-bi/42/xem", shadowOf(posted.get(0).contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void receiverDeclinesOrMissesAndIgnoresTheRest() {
        Intent callIntent = shadowOf(ring().fullScreenIntent).getSavedIntent();
        CallActionReceiver receiver = new CallActionReceiver();
        receiver.onReceive(app, new Intent(callIntent).setAction("vn.ixretor.vivoo.app.UNKNOWN"));
        receiver.onReceive(app, new Intent("vn.ixretor.vivoo.app.CALL_DECLINE"));
        assertTrue(callPending());
        receiver.onReceive(app, new Intent(callIntent).setAction("vn.ixretor.vivoo.app.CALL_MISSED"));
        assertFalse(callPending());
        assertEquals("Cuộc gọi nhỡ", text(notifications.getAllNotifications().get(0), Notification.EXTRA_TEXT));

        Intent second = shadowOf(ring().fullScreenIntent).getSavedIntent();
        receiver.onReceive(app, new Intent(second).setAction("vn.ixretor.vivoo.app.CALL_DECLINE"));
        assertFalse(callPending());
        assertEquals(1, notifications.size());
        // The call screen, opened for a call that has ended, closes.
        assertTrue(Robolectric.buildActivity(IncomingCallActivity.class, second).setup().get().isFinishing());
    }
}
