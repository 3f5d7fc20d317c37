/*
 * Applies points API results to a PointsActivity. Kind 0 fills in the balance, streak, sign-in
 * button state and history from a points summary. Any other kind handles a sign-in reply: on
 * success it animates the button and balance and then reloads the summary through kind 0.
 */
package app.mall.ui;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.PointsActivity;

public final class PointsCallback implements ResultCallback {
    public final PointsActivity activity;
    public final int kind;

    public PointsCallback(PointsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onResult(String errorMsg, int code, String data) {
        switch (this.kind) {
            case 0:
                // Only a 401 is reported, as a login prompt; other failures leave the screen
                // unchanged.
                if (code != 0 || data == null) {
                    if (code == 401) {
                        AppUtils.showToast(activity, "请先登录");
                        return;
                    }
                    return;
                }
                try {
                    JSONObject dataObj = new JSONObject(data);
                    activity.balanceView.setText(String.valueOf(dataObj.optInt("points")));
                    activity.streakView.setText("连续签到 " + dataObj.optInt("sign_streak") + " 天");
                    boolean signedToday = dataObj.optInt("signed_today") == 1;
                    // Before signing in, the button shows the reward, which defaults to 5 when
                    // sign_points is absent. Once signed_today is 1, the button is dimmed to 0.6
                    // alpha and disabled.
                    activity.signInButton.setText(signedToday ? "今日已签到" : "立即签到 +" + dataObj.optInt("sign_points", 5));
                    activity.signInButton.setAlpha(signedToday ? 0.6f : 1.0f);
                    activity.signInButton.setEnabled(!signedToday);
                    activity.detailList.removeAllViews();
                    JSONArray logs = dataObj.optJSONArray("log");
                    // A missing or empty log shows a placeholder, and the loop's null check then
                    // skips building rows.
                    if (logs == null || logs.length() == 0) {
                        activity.detailList.addView(AppUtils.createTextView(activity, "还没有积分记录", 12.5f, -5722443));
                    }
                    for (int i = 0; logs != null && i < logs.length(); i++) {
                        JSONObject log = logs.optJSONObject(i);
                        if (log != null) {
                            LinearLayout logRow = new LinearLayout(activity);
                            logRow.setGravity(Gravity.CENTER_VERTICAL);
                            // Zero width with weight 1 lets the reason take all the space left of
                            // the amount.
                            logRow.addView(AppUtils.createTextView(activity, log.optString("reason"), 13.0f, -8748921), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                            int delta = log.optInt("delta");
                            // Only positive deltas get a plus sign, so 5 shows "+5", -3 shows
                            // "-3", and 0 shows "0" in the negative colour.
                            logRow.addView(AppUtils.createTextView(activity, (delta > 0 ? "+" : "") + delta, 14.0f, delta > 0 ? -15555748 : -1686016));
                            logRow.setPadding(0, AppUtils.dpToPx(activity, 7.0f), 0, AppUtils.dpToPx(activity, 7.0f));
                            activity.detailList.addView(logRow);
                        }
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            default:
                AppUtils.showToast(activity, errorMsg);
                if (code == 0) {
                    activity.signInButton.setText("签到成功");
                    // Each scale-up ends in a PointsAnimator that returns the view to normal size.
                    activity.signInButton.animate().scaleX(1.15f).scaleY(1.15f).setDuration(140).withEndAction(new PointsAnimator(this, 0)).start();
                    activity.balanceView.animate().scaleX(1.2f).scaleY(1.2f).setDuration(160).withEndAction(new PointsAnimator(this, 1)).start();
                    ApiClient.get("points/me", new PointsCallback(activity, 0));
                    return;
                }
                // Re-enables the button that the sign tap disabled, so the user can try again.
                activity.signInButton.setEnabled(true);
                return;
        }
    }
}
