/*
 * Receives appeal results for an AppealActivity. Kind 0 renders the user's appeal history into
 * recordList. Any other kind handles the reply to a submission, which on success clears the reason
 * field and chains a fresh history request back into kind 0.
 */
package app.mall.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.AppealActivity;

public final class AppealCallback implements ResultCallback {
    public final AppealActivity activity;
    public final int kind;

    public AppealCallback(AppealActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onResult(String errorMsg, int code, String data) {
        switch (this.kind) {
            case 0:
                // The list is cleared first so a reload replaces the earlier rows instead of
                // appending to them.
                activity.recordList.removeAllViews();
                // A failed request and an empty array both show the same no-records placeholder.
                if (code != 0 || data == null) {
                    activity.recordList.addView(AppUtils.createTextView(activity, "暂无申诉记录", 13.0f, -5722443));
                    return;
                }
                try {
                    JSONArray array = new JSONArray(data);
                    if (array.length() == 0) {
                        activity.recordList.addView(AppUtils.createTextView(activity, "暂无申诉记录", 13.0f, -5722443));
                    }
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject record = array.optJSONObject(i);
                        if (record != null) {
                            LinearLayout recordLayout = new LinearLayout(activity);
                            recordLayout.setOrientation(LinearLayout.VERTICAL);
                            recordLayout.setPadding(0, AppUtils.dpToPx(activity, 8.0f), 0, AppUtils.dpToPx(activity, 8.0f));
                            int status = record.optInt("status");
                            // Status 0 is labelled in progress, 1 approved, and every other value
                            // not approved. The colour is chosen separately, so an unknown status
                            // such as 3 gets the not-approved label but the in-progress colour.
                            String statusText = status == 0 ? "处理中" : status == 1 ? "已通过" : "未通过";
                            TextView recordTv = AppUtils.createTextView(activity, statusText + " · " + record.optString("content"), 13.0f, status == 1 ? -15555748 : status == 2 ? -1686016 : -8748921);
                            recordLayout.addView(recordTv);
                            // The reply line is added only when the reply is non-empty.
                            if (record.optString("reply").length() > 0) {
                                recordLayout.addView(AppUtils.createTextView(activity, "回复：" + record.optString("reply"), 12.0f, -8748921));
                            }
                            activity.recordList.addView(recordLayout);
                            // Thin divider line after each record
                            View divider = new View(activity);
                            divider.setBackgroundColor(-986637);
                            // Math.max keeps the divider at least 1 px tall even if the 0.6 dp
                            // conversion yields 0.
                            divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, AppUtils.dpToPx(activity, 0.6f))));
                            activity.recordList.addView(divider);
                        }
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            default:
                AppUtils.showToast(activity, errorMsg);
                // The server message is toasted whatever the outcome, but only code 0 clears the
                // form and reloads the history.
                if (code == 0) {
                    activity.reasonInput.setText("");
                    ApiClient.get("appeal/mine", new AppealCallback(activity, 0));
                    return;
                }
                return;
        }
    }
}
