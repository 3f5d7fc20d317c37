/*
 * Runs a once-per-second countdown on the reset screen's send-code view, reposting itself through
 * the activity's handler until it reaches zero and then re-enabling the view.
 */
package app.mall.ui;

import top.solnevan.mall.ResetActivity;

public final class CountdownTask implements Runnable {
    public final ResetActivity resetActivity;
    public int secondsLeft = 60;

    public CountdownTask(ResetActivity resetActivity) {
        this.resetActivity = resetActivity;
    }

    @Override
    public final void run() {
        // Starting from 60, the first 60 runs show 60s down to 1s; the 61st run sees zero and
        // restores the view.
        if(this.secondsLeft <= 0){
            this.resetActivity.sendCodeView.setEnabled(true);
            this.resetActivity.sendCodeView.setText("获取验证码");
            return;
        }
        this.resetActivity.sendCodeView.setText(this.secondsLeft + "s");
        this.secondsLeft--;
        this.resetActivity.handler.postDelayed(this, 1000L);
    }
}
