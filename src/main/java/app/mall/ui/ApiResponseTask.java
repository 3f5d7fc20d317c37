/*
 * Runs on the main thread with the outcome of an ApiRequest and applies app-wide side effects
 * before handing the result to the request's callback. A 401 while logged in logs the user out and
 * restarts at the login screen with a "kicked" extra. A 403 whose body contains "banned" records
 * the ban in preferences and may show a blocking dialog on the current activity, and a code of 0
 * clears any stored ban flag. The callback always runs last, so callers see the logged-out or
 * banned state already applied.
 */
package app.mall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import top.solnevan.mall.LoginActivity;

public final class ApiResponseTask implements Runnable {
    public final ApiRequest request;
    public final int code;
    public final String body;
    public final String message;

    public ApiResponseTask(ApiRequest request, int code, String body, String message) {
        this.request = request;
        this.code = code;
        this.body = body;
        this.message = message;
    }

    @Override
    public final void run() {
        if (code == 401 && AppUtils.isLoggedIn()) {
            if (AppUtils.isLoggedIn()) {
                AppUtils.logout();
                // Failures while starting the login screen are swallowed so the callback below
                // still runs.
                try {
                    if (AppUtils.appContext != null) {
                        Intent i = new Intent(AppUtils.appContext, LoginActivity.class);
                        // NEW_TASK is needed because the start comes from the application context
                        // rather than an activity; CLEAR_TASK drops the back stack so the user
                        // cannot return to screens that were opened while logged in.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("kicked", true);
                        AppUtils.appContext.startActivity(i);
                    }
                } catch (Exception e) {
                }
            }
        } else if (code == 403 && body != null && body.contains("banned")) {
            String reason = "违反平台规则";
            long until = 0;
            try {
                JSONObject obj = new JSONObject(body);
                reason = obj.optString("reason", reason);
                // until is treated as epoch seconds (it is multiplied by 1000 when formatted
                // below); 0 or a missing field means no end time.
                until = obj.optLong("until", 0);
                AppUtils.getPrefs().edit().putBoolean("banned", true).putString("ban_reason", reason).putLong("ban_until", until).apply();
            } catch (Exception e) {
                // For a body that is not valid JSON only the flag is set, so any reason and end
                // time stored earlier stay in preferences.
                AppUtils.getPrefs().edit().putBoolean("banned", true).apply();
            }
            Activity act = FontScaleActivity.current;
            if (act != null) {
                // Values are read back from preferences, so the dialog shows whatever is stored,
                // including values left from an earlier ban when parsing failed.
                String storedReason = AppUtils.getPrefs().getString("ban_reason", "");
                long storedUntil = AppUtils.getPrefs().getLong("ban_until", 0);
                if (!act.isFinishing()) {
                    Dialog shown = AppUtils.banDialog;
                    // Show the ban dialog only once
                    if ((shown == null || !shown.isShowing()) && !AppUtils.banDialogShown) {
                        AppUtils.banDialogShown = true;
                        // A storedUntil of 0 selects the appeal-reply text instead of a formatted
                        // end time.
                        String untilText = storedUntil > 0 ? "解封时间：" + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(storedUntil * 1000)) : "处理结果会通过申诉回复告知";
                        // The dialog cannot be cancelled, so the user must choose appeal (action
                        // 1) or exit (action 0) through DialogActionListener.
                        AppUtils.banDialog = new AlertDialog.Builder(act).setTitle("账号已被封禁").setMessage("原因：" + ((storedReason == null || storedReason.isEmpty()) ? "违反平台规则" : storedReason) + "\n" + untilText + "\n\n如果认为处理有误，可以提交申诉。").setPositiveButton("去申诉", new DialogActionListener(act, 1)).setNegativeButton("退出", new DialogActionListener(act, 0)).setCancelable(false).show();
                    }
                }
            }
        } else if (code == 0 && AppUtils.getPrefs().getBoolean("banned", false)) {
            AppUtils.getPrefs().edit().putBoolean("banned", false).apply();
        }
        this.request.callback.onResult(this.message, code, body);
    }
}
