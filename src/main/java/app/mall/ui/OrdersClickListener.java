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
        OrdersActivity act = this.activity;
        switch (this.kind) {
            case 0:
                act.finish();
                return;
            default:
                int i = OrdersActivity.DEFAULT_TAB;
                ApiClient.get("orders", new OrdersCallback(act, 1));
                return;
        }
    }
}
