/*
 * Provides timed runnables for SplashActivity. Mode 0 goes to the main screen once. Any other mode
 * is a one-second countdown that updates the skip button and goes to the main screen when it runs
 * out.
 */
package app.mall.ui;

import top.solnevan.mall.SplashActivity;

public final class SplashTimerTask implements Runnable {
    public final int mode;

    public final SplashActivity activity;

    public SplashTimerTask(SplashActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                SplashActivity.goToMain(activity);
                return;
            }
            default: {
                // Once navigated is set, the countdown stops without touching the button or calling
                // goToMain again.
                if (activity.navigated) return;
                activity.countdown--;
                // Starting from 3, the runs show 跳过 2, then 跳过 1, then navigate.
                if (activity.countdown <= 0) {
                    SplashActivity.goToMain(activity);
                } else {
                    activity.skipButton.setText("跳过 " + activity.countdown);
                    activity.handler.postDelayed(this, 1000);
                }
                return;
            }
        }
    }
}
