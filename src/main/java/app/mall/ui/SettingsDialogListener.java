/*
 * Handles the positive button of three settings dialogs, chosen by mode. Mode 0 empties the
 * in-memory bitmap cache and deletes the internal and external cache directories. Mode 1 posts an
 * account deletion request whose reply goes to ApiCallback with code 16. Any other mode logs out
 * and returns to MainActivity.
 */
package app.mall.ui;

import android.content.DialogInterface;
import android.content.Intent;

import org.json.JSONObject;

import top.solnevan.mall.MainActivity;
import top.solnevan.mall.SettingsActivity;

public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final SettingsActivity activity;

    public SettingsDialogListener(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                ImageLoader.bitmapCache.evictAll();
                SettingsActivity.clearDir(activity.getCacheDir());
                // External cache deletion is wrapped on its own so a failure there still lets the
                // confirmation toast appear.
                try {
                    SettingsActivity.clearDir(activity.getExternalCacheDir());
                } catch (Exception ignored) {
                }
                AppUtils.showToast(activity, "缓存已清除");
                return;
            }
            case 1: {
                ApiClient.post("user/delete", new JSONObject(), new ApiCallback(this, 16));
                return;
            }
            default: {
                // The logout request is not awaited; local session state is cleared right after it is
                // sent.
                ApiClient.post("logout", null, new NoopCallback(1));
                AppUtils.logout();
                // NEW_TASK with CLEAR_TOP brings MainActivity forward and drops the activities above it,
                // and finish closes the settings screen.
                activity.startActivity(new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                activity.finish();
                return;
            }
        }
    }
}
