/*
 * Full-screen ringing screen for a pending call, shown over the lock screen with the screen turned
 * on. Each intent is checked with parseCall and isCallPending; a valid one is shown, registered in
 * CallNotify.currentActivity so dismissCall can reach it, and timed to the call's 30-second
 * deadline with timeoutTask. The buttons go through CallButtonListener; answering first asks to
 * dismiss the keyguard. onDestroy removes the timer and clears the registration only if it still
 * points here.
 */
package vn.ixretor.vivoo.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import unnamed.CallActivityTask;
import unnamed.CallButtonListener;
import unnamed.IndexedTask;
import unnamed.LockScreen;

public final class IncomingCallActivity extends Activity {

  public static final int STABLE = 0;

  /**
   * Null until a valid call arrives; decides whether a later invalid intent closes the screen.
   */
  public CallNotify.Call currentCall;
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Posted by handleIntent and removed on each new call and in onDestroy.
   */
  public final IndexedTask timeoutTask = new IndexedTask(21, this);

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // API 27 and later have activity methods for this; older versions use window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      LockScreen.showWhenLocked(this);
      LockScreen.turnScreenOn(this);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    setContentView(R.layout.activity_incoming_call);
    findViewById(R.id.answerButton).setOnClickListener(new CallButtonListener(this, 0));
    findViewById(R.id.declineButton).setOnClickListener(new CallButtonListener(this, 1));

    handleIntent(getIntent());
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return the newest intent.
    setIntent(intent);
    handleIntent(intent);
  }

  @Override
  public final void onDestroy() {
    // Stops the timeout from running against a destroyed activity.
    handler.removeCallbacks(timeoutTask);
    Reference<IncomingCallActivity> ref = CallNotify.currentActivity;

    // Clears the registration only when it still names this instance, so a newer screen's
    // registration survives.
    if ((ref != null ? ref.get() : null) == this) {
      CallNotify.currentActivity = null;
    }
    super.onDestroy();
  }

  /** Nghe: mở khoá màn hình nếu cần rồi mở app ở URL của cuộc gọi. */
  public final void answer() {
    CallNotify.Call call = currentCall;
    if (call == null) {
      finish();
      return;
    }
    CallActivityTask action = new CallActivityTask(this, call, 1);
    KeyguardManager keyguard = getSystemService(KeyguardManager.class);
    // requestDismissKeyguard exists from API 26; otherwise answering proceeds at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && keyguard != null && keyguard.isKeyguardLocked()) {
      keyguard.requestDismissKeyguard(this, new AnswerAfterUnlock(action));
    } else {
      action.run();
    }
  }

  /**
   * Mở khoá màn hình xong, bị huỷ hay lỗi đều chạy tiếp action.
   */
  public static final class AnswerAfterUnlock extends KeyguardManager.KeyguardDismissCallback {
    public final CallActivityTask action;

    public AnswerAfterUnlock(CallActivityTask action) {
      this.action = action;
    }

    /**
     * All three outcomes run the action, so answering proceeds even when unlocking fails or is
     * cancelled.
     */
    @Override public final void onDismissError() { action.run(); }
    @Override public final void onDismissSucceeded() { action.run(); }
    @Override public final void onDismissCancelled() { action.run(); }
  }

  public final void handleIntent(Intent intent) {
    CallNotify.Call call = CallNotify.parseCall(intent);
    // A call that is no longer pending, because it was dismissed or a newer call replaced it, is
    // rejected too.
    if (call == null || !CallNotify.isCallPending(this, call)) {
      // Intent không hợp lệ: chỉ đóng khi chưa hiện cuộc gọi nào
      if (this.currentCall == null) finish();
      return;
    }
    currentCall = call;
    CallNotify.currentActivity = new WeakReference<>(this);

    ((TextView) findViewById(R.id.nameText)).setText(call.name);

    // Hẹn giờ hết chuông: tối đa 30 giây, tính từ callId
    handler.removeCallbacks(timeoutTask);
    // With callId 12000 ms ago the remaining time is 18000; a past deadline clamps to 0 and fires
    // at once, and a callId ahead of the clock clamps to 30000.
    long remaining = (call.callId + 30_000L) - System.currentTimeMillis();
    handler.postDelayed(timeoutTask, remaining < 0 ? 0 : remaining > 30_000L ? 30_000L : remaining);
  }
}
