/*
 * Handles DetailActivity API replies, with mode choosing the branch. Mode 0 takes a product reply,
 * stores it in activity.product and fills the whole detail screen. Any other mode handles a
 * favorite toggle reply: it shows the message and redraws the heart button. DetailClickListener
 * creates the favorite variant with mode 1.
 */
package app.mall.ui;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import top.solnevan.mall.DetailActivity;
import top.solnevan.mall.R;

public final class ResponseCallback implements ResultCallback {

    public final int mode;

    public final DetailActivity activity;

    public ResponseCallback(DetailActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onResult(String message, int code, String responseBody) {
        switch (mode) {
            case 0: {
                // A nonzero code or a missing body counts as failure; the server message is shown and the
                // screen keeps its current content.
                if (code != 0 || responseBody == null) {
                    AppUtils.showToast(activity, message);
                    return;
                }
                try {
                    // The product is stored on the activity before any view is filled, because the cart,
                    // buy and quantity handlers read this same object. A parse failure returns quietly and
                    // leaves the old product in place.
                    activity.product = new JSONObject(responseBody);
                } catch (Exception e) {
                    return;
                }
                ((TextView) activity.findViewById(R.id.title)).setText(activity.product.optString("title"));
                ((TextView) activity.findViewById(R.id.sub)).setText(activity.product.optString("subtitle"));
                ((TextView) activity.findViewById(R.id.price)).setText("￥" + AppUtils.formatAmount(activity.product.optDouble("price", 0)));
                ((TextView) activity.findViewById(R.id.detail)).setText(activity.product.optString("detail"));
                ((TextView) activity.findViewById(R.id.meta)).setText("已售 " + activity.product.optInt("sales") + " · 库存 " + activity.product.optInt("stock"));

                // With review_count 12 and rating 4.5 the line reads "★ 4.5 分 · 12 条评价"; a zero or missing
                // count shows the no-reviews prompt instead.
                int rc = activity.product.optInt("review_count");
                double rating = activity.product.optDouble("rating", 0);
                ((TextView) activity.findViewById(R.id.ratingText)).setText(rc > 0
                        ? "★ " + rating + " 分 · " + rc + " 条评价"
                        : "暂无评价，买了来评第一条");

                ((TextView) activity.findViewById(R.id.favBtn)).setText(activity.product.optInt("favorite") == 1 ? "♥" : "♡");

                double oldPrice = activity.product.optDouble("old_price", 0);
                TextView oldPriceText = activity.findViewById(R.id.oldPrice);
                // The struck-through old price is shown only when old_price is positive; otherwise its
                // visibility stays as the layout set it.
                if (oldPrice > 0) {
                    oldPriceText.setVisibility(View.VISIBLE);
                    oldPriceText.setText("￥" + AppUtils.formatAmount(oldPrice));
                    oldPriceText.setPaintFlags(oldPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }

                ImageLoader.loadImage(activity.findViewById(R.id.cover), activity.product.optString("cover"));

                // The discount comes from the user's level and defaults to 1 without one. For 0.85 on
                // price 100, the line shows ￥ plus formatAmount(85) and "8.5 折" (round(85)/10.0). Values
                // at or above 0.999, or not positive, show the login hint.
                JSONObject lvl = AppUtils.getUser().optJSONObject("level");
                double discount = lvl == null ? 1 : lvl.optDouble("discount", 1);
                ((TextView) activity.findViewById(R.id.memberHint)).setText(
                        discount > 0 && discount < 0.999 ? "会员价 ￥" + AppUtils.formatAmount(activity.product.optDouble("price", 0) * discount) + "（" + Math.round(discount * 100) / 10.0 + " 折）"
                                : "登录后会员下单可享折扣");
                return;
            }
            default: {
                AppUtils.showToast(activity, message);
                if (code == 0) {
                    // The favorite state comes from a substring match of "favorite":1 on the raw body, so
                    // the heart is filled only when that exact text appears.
                    boolean active = responseBody != null && responseBody.contains("\"favorite\":1");
                    ((TextView) activity.findViewById(R.id.favBtn)).setText(active ? "♥" : "♡");
                    // Replays the entry animation on the button so the state change is visible.
                    AppUtils.animateIn(activity.findViewById(R.id.favBtn), 0);
                }
                return;
            }
        }
    }
}
