/*
 * Handles the profile and level responses for the mine panel. Kind 0 caches the fetched user and
 * binds the profile together with its nested level object. Any other kind reads the cached user,
 * picks the next level from the level list, and fills the progress bar and tip text. Errors are
 * swallowed in both kinds.
 */
package app.mall.ui;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LevelCallback implements ResultCallback {
    public final MinePanel host;
    public final int kind;

    public LevelCallback(MinePanel host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onResult(String message, int statusCode, String responseBody) {
        switch (kind) {
            case 0:
                if (statusCode == 0 && responseBody != null) {
                    try {
                        JSONObject user = new JSONObject(responseBody);
                        AppUtils.saveUser(user.toString());
                        this.host.bindProfile(user, user.optJSONObject("level"));
                    } catch (Exception ignored) {
                    }
                }
                break;
            default:
                if (statusCode == 0 && responseBody != null) {
                    try {
                        // The figures come from the user saved locally, not from this response, so
                        // they reflect the last saved profile.
                        JSONObject user = AppUtils.getUser();
                        double totalSpent = user.optDouble("total_spent", 0.0);
                        // A missing level_id counts as 1 and a missing total_spent as 0.
                        int levelId = user.optInt("level_id", 1);
                        JSONArray levels = new JSONArray(responseBody);
                        // first higher level whose threshold is not reached yet
                        JSONObject nextLevel = null;
                        int index = 0;
                        while (true) {
                            if (index >= levels.length()) {
                                break;
                            }
                            JSONObject level = levels.optJSONObject(index);
                            // The array order decides: the first matching entry wins. Example:
                            // level_id 1, spent 150, levels [{id 1, threshold 0}, {id 2, threshold
                            // 500}] picks id 2.
                            if (level != null && level.optInt("id") > levelId && level.optDouble("threshold", 0.0) > totalSpent) {
                                nextLevel = level;
                                break;
                            }
                            index++;
                        }
                        if (nextLevel != null) {
                            double threshold = nextLevel.optDouble("threshold", 0.0);
                            // Example: 150 spent of a 500 threshold gives (int)(100 * 150 / 500) =
                            // 30. A threshold of 0 or less gives 0 instead of dividing.
                            int percent = threshold > 0.0 ? (int) (100.0 * totalSpent / threshold) : 0;
                            // The value is clamped to 3..100 so a sliver always shows; for
                            // example, 10 spent of 500 gives 2, which is shown as 3.
                            this.host.levelProgress.setProgress(Math.max(3, Math.min(100, percent)));
                            // The amount still needed is the threshold minus the amount spent, for
                            // example 500 - 150 = 350.
                            this.host.cardTipText.setText("累计消费 ￥" + AppUtils.formatAmount(totalSpent) + "，再消费 ￥" + AppUtils.formatAmount(threshold - totalSpent) + " 升级" + nextLevel.optString("name"));
                        } else {
                            // With no higher level left unreached, the bar is full and the tip
                            // says the top level is reached.
                            this.host.levelProgress.setProgress(100);
                            this.host.cardTipText.setText("累计消费 ￥" + AppUtils.formatAmount(totalSpent) + " · 已是最高等级");
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;
        }
    }
}
