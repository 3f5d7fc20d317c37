/*
 * Handles splash screen clicks: mode 0 goes straight to the main screen, and any other mode first
 * opens the ad link in a viewer, then goes to the main screen.
 */
package app.mall.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import top.solnevan.mall.SplashActivity;

public final class SplashClickListener implements View.OnClickListener {
    public final int mode;

    public final SplashActivity activity;

    public SplashClickListener(SplashActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0: {
                SplashActivity.goToMain(activity);
                return;
            }
            default: {
                // 点击广告：先打开链接，再进入主页
                try {
                    // Any failure to launch the link is swallowed, so the move to the main screen still
                    // happens.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.adUrl)));
                } catch (Exception ignored) {
                }
                SplashActivity.goToMain(activity);
                return;
            }
        }
    }
}
