package vn.ixretor.vivoo.app;

import android.app.KeyguardManager;

import unnamed.CallActivityTask;

/**
 * Mở khoá màn hình xong, bị huỷ hay lỗi đều chạy tiếp action.
 */
public final class IncomingCallActivity$answer$1 extends KeyguardManager.KeyguardDismissCallback {
  public final CallActivityTask action;

  public IncomingCallActivity$answer$1(CallActivityTask action) {
    this.action = action;
  }

  @Override public final void onDismissError() { action.run(); }
  @Override public final void onDismissSucceeded() { action.run(); }
  @Override public final void onDismissCancelled() { action.run(); }
}
