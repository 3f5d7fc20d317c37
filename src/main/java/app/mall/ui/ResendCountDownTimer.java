/*
 * Counts down 60 seconds in 1-second ticks, showing the seconds left on the login page's send-code
 * button and restoring its label and enabled state when done.
 */
package app.mall.ui;

import android.os.CountDownTimer;

import top.solnevan.mall.LoginActivity;

// 60 second countdown before a verification code can be requested again.
public final class ResendCountDownTimer extends CountDownTimer {
    public final LoginActivity activity;

    public ResendCountDownTimer(LoginActivity activity) {
        super(60000L, 1000L);
        this.activity = activity;
    }

    @Override
    public final void onFinish() {
        this.activity.sendCodeButton.setEnabled(true);
        this.activity.sendCodeButton.setText("获取验证码");
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // Integer division floors the value, so 59400 ms left shows as 59 s.
        this.activity.sendCodeButton.setText((millisUntilFinished / 1000) + " s 后重发");
    }
}
