/*
 * Handles per-order taps, where id means something different for each kind. It is a tab index
 * for kind 0, an order id for cancel (1) and pay (2), and a product id for any other kind, which
 * opens the review screen.
 */
package app.mall.ui;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

import top.solnevan.mall.OrdersActivity;
import top.solnevan.mall.ReviewActivity;

public final class OrderClickListener implements View.OnClickListener {
    public final OrdersActivity activity;
    public final int kind;
    public final int id;

    public OrderClickListener(OrdersActivity activity, int id, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.id = id;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                // Records the chosen tab before rebuilding the tab strip and re-rendering the
                // order list.
                activity.selectedTab = id;
                activity.buildTabs();
                OrdersActivity.renderOrders(activity);
                return;
            case 1:
                // If building the payload throws, no request is sent and the tap does nothing.
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("order_id", id);
                    ApiClient.post("order/cancel", payload, new OrdersCallback(activity, 0));
                } catch (Exception ignored) {
                }
                return;
            case 2:
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("order_id", id);
                    ApiClient.post("order/pay", payload, new OrdersCallback(activity, 2));
                } catch (Exception ignored) {
                }
                return;
            default:
                // An id of 0 or less means there is no reviewable product, so a notice is shown
                // instead of opening the review screen.
                if (id <= 0) {
                    AppUtils.showToast(activity, "该订单无可评价商品");
                    return;
                }
                activity.startActivity(new Intent(activity, ReviewActivity.class).putExtra("product_id", id));
                return;
        }
    }
}
