/*
 * Handles search screen API replies. Mode 0 turns a JSON array of categories into up to five
 * clickable tag chips. Any other mode replaces the result list from a JSON object's list array and
 * redraws the product grid. Both run only when code is 0 and body is non-null, and both swallow
 * parse errors. Only the results mode shows error as a toast on failure.
 */
package app.mall.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.R;
import top.solnevan.mall.SearchActivity;

public final class SearchResultCallback implements ResultCallback {
    public final int mode;
    public final SearchActivity activity;

    public SearchResultCallback(SearchActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onResult(String error, int code, String body) {
        switch (this.mode) {
            case 0:
                if (code == 0 && body != null) {
                    try {
                        JSONArray arr = new JSONArray(body);
                        // Null entries still use one of the five slots: with 8 items and a null at
                        // index 1, only 4 chips appear. Chips are appended to whatever
                        // hotTagsLayout already holds.
                        for (int i = 0; i < Math.min(5, arr.length()); i++) {
                            JSONObject category = arr.optJSONObject(i);
                            if (category != null) {
                                final String tag = category.optString("name");
                                final int catId = category.optInt("id");
                                TextView chip = new TextView(activity);
                                chip.setText(tag);
                                chip.setTextSize(12.5f);
                                chip.setTextColor(0xFF5A6068);
                                chip.setBackgroundResource(R.drawable.bg_btn_gray);
                                chip.setPadding(AppUtils.dpToPx(activity, 13), AppUtils.dpToPx(activity, 7), AppUtils.dpToPx(activity, 13), AppUtils.dpToPx(activity, 7));
                                LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                chipLp.rightMargin = AppUtils.dpToPx(activity, 8);
                                chip.setLayoutParams(chipLp);
                                // Each chip passes its own category id and this callback to
                                // IndexClickListener.
                                chip.setOnClickListener(new IndexClickListener(this, catId, 2));
                                activity.hotTagsLayout.addView(chip);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;
            default:
                if (code == 0 && body != null) {
                    try {
                        JSONObject resp = new JSONObject(body);
                        JSONArray list = resp.optJSONArray("list");
                        // clear runs only after the body parses, so invalid JSON leaves the old
                        // results on screen. A reply without list clears them and shows
                        // emptyLayout.
                        activity.results.clear();
                        for (int i = 0; list != null && i < list.length(); i++) {
                            JSONObject item = list.optJSONObject(i);
                            if (item != null) activity.results.add(item);
                        }
                        activity.emptyLayout.setVisibility(activity.results.isEmpty() ? View.VISIBLE : View.GONE);
                        AppUtils.populateProductGrid(activity, activity.listLayout, activity.results, new TargetClickListener(this, 9));
                    } catch (Exception ignored) {
                    }
                } else {
                    AppUtils.showToast(activity, error);
                }
                break;
        }
    }
}
