/*
 * Handles taps on the orders screen's fixed controls. Kind 0 closes the screen, and any other kind
 * requests the order list again, passing the result to an OrdersCallback with kind 1.
 */
package app.mall.ui;

import android.view.View;

import top.solnevan.mall.OrdersActivity;

public final class OrdersClickListener implements View.OnClickListener {
    public final OrdersActivity activity;
    public final int kind;

    public OrdersClickListener(OrdersActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                activity.finish();
                return;
            default:
                ApiClient.get("orders", new OrdersCallback(activity, 1));
                return;
        }
    }
}
