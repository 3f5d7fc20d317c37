/*
 * Fills the coupon screen's list from network replies and reacts to claim results, with kind
 * choosing the branch. The available tab builds a card per coupon with a claim button that is
 * disabled once the coupon is claimed, sold out or expired. The mine tab dims used coupons and
 * wires "go use" to TargetClickListener kind 3, and a claim reply shows a toast and reloads the
 * list on success. Both list branches clear the list first, so a reload replaces the cards instead
 * of adding to them.
 */
package app.mall.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.CouponActivity;

/** 优惠券页回调：可领列表 / 我的券 / 领取结果。 */
public final class CouponListHandler implements ResultCallback {
    /**
     * 0 available coupons, 1 the user's coupons, any other value a claim reply.
     */
    public final int kind;
    public final CouponActivity activity;

    public CouponListHandler(CouponActivity a, int k) { this.activity = a; this.kind = k; }

    @Override
    public final void onResult(String err, int code, String body) {
        switch (kind) {
            case 0: { // available
                activity.couponList.removeAllViews();
                // The list is already cleared, so a failed load leaves it empty, with only the
                // toast.
                if (code != 0 || body == null) {
                    AppUtils.showToast(activity, err);
                    return;
                }
                try {
                    JSONArray arr = new JSONArray(body);
                    if (arr.length() == 0) activity.couponList.addView(CouponActivity.buildEmptyView(activity, "暂时没有可领的券"));
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject c = arr.optJSONObject(i);
                        if (c == null) continue;
                        LinearLayout card = CouponActivity.buildCouponCard(activity, c.optString("name"), c.optString("type"),
                                c.optDouble("value"), c.optDouble("min_total"), c.optString("end_at"));
                        // 领取按钮
                        boolean mine = c.optInt("mine") > 0;
                        // Either flag at 1 blocks claiming; mine counts as claimed for any
                        // positive value.
                        boolean stockOut = c.optInt("sold_out") == 1 || c.optInt("expired") == 1;
                        // Label priority: already claimed wins over sold out.
                        final TextView claim = CouponActivity.buildTabButton(activity, mine ? "已领取" : stockOut ? "已抢完" : "领取");
                        claim.setEnabled(!mine && !stockOut);
                        // Blocked buttons are dimmed to 0.45; the listener is still attached, but
                        // a disabled view does not deliver clicks.
                        claim.setAlpha(!mine && !stockOut ? 1f : 0.45f);
                        claim.setOnClickListener(new ActionClickListener(this, c, 1));
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(AppUtils.dpToPxInt(activity, 72), AppUtils.dpToPxInt(activity, 32));
                        card.addView(claim, lp);
                        activity.couponList.addView(card, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPxInt(activity, 10)));
                    }
                } catch (Exception ignore) {}
                break;
            }
            case 1: { // mine
                activity.couponList.removeAllViews();
                if (code != 0 || body == null) {
                    // Code 401 gets a login prompt, and any other failure reads as having no
                    // coupons.
                    activity.couponList.addView(CouponActivity.buildEmptyView(activity, code == 401 ? "登录后查看我的券" : "暂无优惠券"));
                    return;
                }
                try {
                    JSONArray arr = new JSONArray(body);
                    if (arr.length() == 0) activity.couponList.addView(CouponActivity.buildEmptyView(activity, "还没有领券，去领券中心看看"));
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject c = arr.optJSONObject(i);
                        if (c == null) continue;
                        // Status 1 counts as used: the card is dimmed and its button gets no
                        // listener.
                        boolean used = c.optInt("status") == 1;
                        LinearLayout card = CouponActivity.buildCouponCard(activity, c.optString("name"), c.optString("type"),
                                c.optDouble("value"), c.optDouble("min_total"), c.optString("end_at"));
                        card.setAlpha(used ? 0.45f : 1f);
                        TextView use = CouponActivity.buildTabButton(activity, used ? "已使用" : "去使用");
                        use.setAlpha(used ? 0.5f : 1f);
                        if (!used) use.setOnClickListener(new TargetClickListener(this, 3));
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(AppUtils.dpToPxInt(activity, 72), AppUtils.dpToPxInt(activity, 32));
                        card.addView(use, lp);
                        activity.couponList.addView(card, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPxInt(activity, 10)));
                    }
                } catch (Exception ignore) {}
                break;
            }
            default: { // claim
                AppUtils.showToast(activity, err);
                // The toast shows err even on success, and the list reloads only on code 0 so the
                // claimed state appears.
                if (code == 0) { activity.loadCoupons(); } // 刷新列表
                break;
            }
        }
    }
}
