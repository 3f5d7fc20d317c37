/*
 * Handles two SettingsActivity clicks. LOGOUT opens a confirmation whose positive button hands off
 * to SettingsDialogListener mode 2, and any other action finishes the screen.
 */
package app.mall.ui;

import android.app.AlertDialog;
import android.view.View;

import top.solnevan.mall.SettingsActivity;

/**
 * Click listener for SettingsActivity: logout confirmation or closing
 * the screen.
 */
public final class SettingsClickListener implements View.OnClickListener {

    static final int LOGOUT = 0;
    static final int TOP_BAR = 1;

    public final int action;
    public final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case LOGOUT:
                // Logout itself starts only from the positive button; cancel only dismisses.
                new AlertDialog.Builder(activity)
                        .setTitle("退出登录")
                        .setMessage("退出后本机需重新登录，客服消息不再推送。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("退出", new SettingsDialogListener(activity, 2))
                        .show();
                break;
            // Every value but LOGOUT lands here, TOP_BAR included, so an unknown action closes
            // SettingsActivity rather than doing nothing.
            default:
                activity.finish();
                break;
        }
    }
}
