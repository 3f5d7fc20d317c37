/*
 * Handles the two responses of the membership screen. Kind 0 takes the user profile, caches it
 * through AppUtils.saveUser and binds the current level; a failure there stays silent. Any other
 * kind takes the level list, rebuilds one card per level and then updates the progress; a failure
 * there shows the server message.
 */
package app.mall.ui;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.MemberActivity;

public final class MemberCallback implements ResultCallback {
    public final int kind;
    public final MemberActivity activity;

    public MemberCallback(MemberActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onResult(String message, int statusCode, String responseBody) {
        switch (kind) {
            case 0:
                if (statusCode == 0 && responseBody != null) {
                    try {
                        JSONObject user = new JSONObject(responseBody);
                        AppUtils.saveUser(user.toString());
                        MemberActivity.bindCurrentLevel(this.activity, user);
                    } catch (Exception ignored) {
                    }
                }
                break;
            default: {
                if (statusCode == 0 && responseBody != null) {
                    try {
                        JSONArray levels = new JSONArray(responseBody);
                        // The old cards are removed only after the body parses as an array, so a
                        // malformed body keeps the previous list on screen.
                        activity.levelList.removeAllViews();
                        for (int index = 0; index < levels.length(); index++) {
                            JSONObject level = levels.optJSONObject(index);
                            if (level != null) {
                                activity.levelList.addView(MemberActivity.buildLevelCard(activity, level));
                            }
                        }
                        // The progress update receives the whole array, including any entries
                        // skipped above because they were not objects.
                        MemberActivity.updateProgress(activity, levels);
                    } catch (Exception ignored) {
                    }
                } else {
                    AppUtils.showToast(activity, message);
                }
                break;
            }
        }
    }
}
