/*
 * Drives the resend-code countdown by reposting itself on the activity's main handler every
 * second, showing the seconds left and re-enabling the button once the count reaches zero.
 */
package app.mall.ui;

import android.widget.TextView;

import top.solnevan.mall.SettingsActivity;

/** 验证码重发倒计时 Runnable */
public final class SmsCountdownRunnable implements Runnable {
    public final SettingsActivity activity;
    public final TextView sendButton;
    /**
     * Starts at 60 and drops by one per tick, so the labels run from 60 down to 1 and a final run
     * restores the button.
     */
    public int secondsLeft;

    public SmsCountdownRunnable(SettingsActivity a, TextView send) {
        this.activity = a; this.sendButton = send; this.secondsLeft = 60;
    }

    @Override
    public final void run() {
        if (secondsLeft <= 0) {
            sendButton.setEnabled(true); sendButton.setText("获取验证码");
        } else {
            sendButton.setText(secondsLeft + " 秒后可重发");
            secondsLeft--;
            // Reposting the same instance keeps the count across ticks.
            activity.mainHandler.postDelayed(this, 1000);
        }
    }
}
