/*
 * Receives three home page replies for HomePage, chosen by mode. Mode 0 parses a category array
 * and hands it to bindCategories. Mode 1 replaces the products list from the list field and calls
 * renderProducts. Any other mode turns up to three coupons into chips inside couponRow. A nonzero
 * code or an empty body ends a branch early, and parse errors are swallowed.
 */
package app.mall.ui;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.R;

public final class DataCallback implements ResultCallback {
    public final int mode;

    public final HomePage holder;

    public DataCallback(HomePage holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public void onResult(String message, int code, String responseBody) {
        switch (mode) {
            case 0: {
                // A category failure is silent, while a product failure shows the server message.
                if (code != 0 || responseBody == null) return;
                try {
                    HomePage.bindCategories(holder, new JSONArray(responseBody));
                } catch (Exception ignored) {
                }
                return;
            }
            case 1: {
                if (code != 0 || responseBody == null) {
                    AppUtils.showToast(holder.activity, message);
                    return;
                }
                try {
                    JSONArray list = new JSONObject(responseBody).optJSONArray("list");
                    // The list is cleared before refilling, so a missing or empty list field ends with no
                    // products bound; null entries are skipped.
                    holder.products.clear();
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject item = list.optJSONObject(i);
                        if (item != null) holder.products.add(item);
            }
            HomePage.renderProducts(holder);
        } catch (Exception ignored) {
        }
        return;
            }
            default: {
                // Without a couponRow, the reply is dropped.
                if (code != 0 || responseBody == null || holder.couponRow == null) return;
                try {
                    JSONArray list = new JSONArray(responseBody);
                    // Only the first three entries are looked at; a null entry is skipped but still uses
                    // one of the three slots.
                    int n = Math.min(3, list.length());
                    for (int i = 0; i < n; i++) {
                        JSONObject c = list.optJSONObject(i);
                        if (c == null) continue;
                        LinearLayout chip = new LinearLayout(holder.activity);
                        chip.setOrientation(LinearLayout.HORIZONTAL);
                        chip.setGravity(Gravity.CENTER_VERTICAL);
                        chip.setBackgroundResource(R.drawable.bg_coupon);
                        chip.setPadding(holder.dpToPx(10), holder.dpToPx(7), holder.dpToPx(10), holder.dpToPx(7));
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.rightMargin = holder.dpToPx(8);
                        chip.setLayoutParams(lp);
                        // A percent coupon shows value×100 rounded, divided by 10, so 0.85 reads 8.5折.
                        // Other types show ￥ plus the formatted amount with ".00" removed.
                        String val = "percent".equals(c.optString("type"))
                                ? (Math.round(c.optDouble("value") * 100) / 10.0) + "折"
                                : "￥" + AppUtils.formatAmount(c.optDouble("value")).replace(".00", "");
                        TextView v = holder.createText(val, 15, -1554914);
                        v.getPaint().setFakeBoldText(true);
                        chip.addView(v);
                        // A positive min_total shows 满 plus its whole part, so 99.5 reads 满99; zero or
                        // missing shows 无门槛.
                        chip.addView(holder.createText("  " + (c.optDouble("min_total") > 0 ? "满" + (int) c.optDouble("min_total") : "无门槛"), 9.5f, -9474712));
                        chip.setOnClickListener(new TargetClickListener(this, 6));
                        chip.setOnTouchListener(new TouchScaleListener(1));
                        // Inserting at childCount−1 keeps the row's last existing child at the end, with
                        // new chips placed before it in arrival order.
                        holder.couponRow.addView(chip, holder.couponRow.getChildCount() - 1);
            }
        } catch (Exception ignored) {
        }
        return;
            }
        }
    }
}
