/*
 * Handles API results for the order screen, with kind choosing which request it answers. Kind 0
 * follows an order action: it toasts the message and, on success, reloads the list with kind 1.
 * Kind 1 rebuilds the list from the returned array, and any other kind opens the payment link from
 * the response.
 */
package app.mall.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.LoginActivity;
import top.solnevan.mall.OrdersActivity;

public final class OrdersCallback implements ResultCallback {
    public final int kind;
    public final OrdersActivity activity;

    public OrdersCallback(OrdersActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onResult(String message, int code, String data) {
        OrdersActivity act = this.activity;
        switch (this.kind) {
            case 0:
                AppUtils.showToast(act, message);
                if (code == 0) {
                    ApiClient.get("orders", new OrdersCallback(act, 1));
                }
                return;
            case 1:
                // Views are cleared before any branch, so a failed reload leaves only the empty
                // view visible.
                act.orderList.removeAllViews();
                if (code == 401) {
                    // A 401 clears the saved token, opens login and closes this screen.
                    AppUtils.getPrefs().edit().putString("token", "").apply();
                    act.startActivity(new Intent(act, LoginActivity.class));
                    act.finish();
                    return;
                }
                if (code == 0 && data != null) {
                    try {
                        JSONArray list = new JSONArray(data);
                        // orders is cleared only after the array parses; entries that are not
                        // objects are skipped.
                        act.orders.clear();
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject obj = list.optJSONObject(i);
                            if (obj != null) act.orders.add(obj);
                        }
                        OrdersActivity.renderOrders(act);
                        return;
                    } catch (Exception e) {
                    }
                } else {
                    AppUtils.showToast(act, message);
                }
                // Reached on a non-zero code, on null data or when parsing fails.
                act.emptyView.setVisibility(View.VISIBLE);
                return;
            default:
                if (code == 0 && data != null) {
                    try {
                        JSONObject obj = new JSONObject(data);
                        String url = obj.optString("pay_url");
                        // An empty or missing pay_url does nothing, and malformed JSON also
                        // returns without a toast.
                        if (url.length() > 0) {
                            act.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                AppUtils.showToast(act, message);
                return;
        }
    }
}
