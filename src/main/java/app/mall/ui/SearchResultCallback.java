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
                SearchActivity x = this.activity;
                if (code == 0 && body != null) {
                    try {
                        JSONArray arr = new JSONArray(body);
                        // Null entries still use one of the five slots: with 8 items and a null at
                        // index 1, only 4 chips appear. Chips are appended to whatever
                        // hotTagsLayout already holds.
                        for (int jI = 0; jI < Math.min(5, arr.length()); jI++) {
                            JSONObject j = arr.optJSONObject(jI);
                            if (j != null) {
                                final String tag = j.optString("name");
                                final int catId = j.optInt("id");
                                TextView chip = new TextView(x);
                                chip.setText(tag);
                                chip.setTextSize(12.5f);
                                chip.setTextColor(0xFF5A6068);
                                chip.setBackgroundResource(R.drawable.bg_btn_gray);
                                chip.setPadding(AppUtils.dpToPx(x, 13), AppUtils.dpToPx(x, 7), AppUtils.dpToPx(x, 13), AppUtils.dpToPx(x, 7));
                                LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                cLp.rightMargin = AppUtils.dpToPx(x, 8);
                                chip.setLayoutParams(cLp);
                                // Each chip passes its own category id and this callback to
                                // IndexClickListener.
                                chip.setOnClickListener(new IndexClickListener(this, catId, 2));
                                x.hotTagsLayout.addView(chip);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;
            default:
                SearchActivity x2 = this.activity;
                if (code == 0 && body != null) {
                    try {
                        JSONObject resp = new JSONObject(body);
                        JSONArray list = resp.optJSONArray("list");
                        // clear runs only after the body parses, so invalid JSON leaves the old
                        // results on screen. A reply without list clears them and shows
                        // emptyLayout.
                        x2.results.clear();
                        for (int jI2 = 0; list != null && jI2 < list.length(); jI2++) {
                            JSONObject j2 = list.optJSONObject(jI2);
                            if (j2 != null) x2.results.add(j2);
                        }
                        x2.emptyLayout.setVisibility(x2.results.isEmpty() ? View.VISIBLE : View.GONE);
                        AppUtils.populateProductGrid(x2, x2.listLayout, x2.results, new TargetClickListener(this, 9));
                    } catch (Exception ignored) {
                    }
                } else {
                    AppUtils.showToast(x2, error);
                }
                break;
        }
    }
}
