/*
 * Applies the checkout screen's network replies to the activity according to kind: the address
 * list fills in a delivery address, the points reply sets the available points, the coupon list
 * opens a chooser dialog, and the order reply clears the cart and moves on to payment and the
 * orders screen. Every branch treats code 0 with a non-null body as success, and parse errors
 * leave the screen as it was, the order reply's with a toast. The coupon dialog passes the user's
 * choice to MultiActionDialogListener kind 0, which writes the discount back into the same
 * activity.
 */
package app.mall.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.CheckoutActivity;
import top.solnevan.mall.OrdersActivity;

/** 结算页回调：地址 / 积分 / 优惠券 / 提交订单；kind 区分 */
public final class CheckoutCallback implements ResultCallback {
    /**
     * 0 address list, 1 points, 2 coupons, any other value the order submission reply.
     */
    public final int kind;
    public final CheckoutActivity activity;

    public CheckoutCallback(CheckoutActivity a, int k) { this.activity = a; this.kind = k; }

    @Override
    public final void onResult(String err, int code, String body) {
        CheckoutActivity a = this.activity;
        switch (kind) {
            case 0: { // 地址
                if (code == 0 && body != null) {
                    try {
                        JSONArray arr = new JSONArray(body);
                        boolean anyDefault = false;
                        for (int i = 0; i < arr.length(); i++) anyDefault |= arr.optJSONObject(i) != null && arr.optJSONObject(i).optInt("is_default") == 1;
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.optJSONObject(i);
                            if (o == null) continue;
                            // The default entry is taken wherever it stands, and index 0 only when
                            // no entry is the default.
                            if (o.optInt("is_default") == 1 || (i == 0 && !anyDefault)) {
                                a.setAddress(o.optInt("id"), o.optString("name"), o.optString("phone"),
                                        o.optString("region") + " " + o.optString("detail"));
                                break;
                            }
                        }
                    } catch (Exception ignore) {}
                }
                break;
            }
            case 1: { // 积分
                if (code == 0 && body != null) {
                    try {
                        JSONObject o = new JSONObject(body);
                        a.availablePoints = o.optInt("points");
                        // The count is kept on the activity for the points button's check; zero
                        // shows a different label.
                        a.pointsView.setText(a.availablePoints > 0 ? "可用 " + a.availablePoints + " 积分" : "暂无积分");
                    } catch (Exception ignore) {}
                }
                break;
            }
            case 2: { // 优惠券
                if (code == 0 && body != null) {
                    try {
                        JSONArray arr = new JSONArray(body);
                        List<JSONObject> list = new ArrayList<>();
                        List<String> labels = new ArrayList<>();
                        // Label 0 is the opt-out, so label i matches list entry i-1;
                        // MultiActionDialogListener relies on this offset.
                        labels.add("不使用优惠券");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject c = arr.optJSONObject(i);
                            if (c == null) continue;
                            // Only status 0 coupons whose minimum spend is met are offered: with
                            // goods at 80, a coupon with min_total 100 is left out.
                            if (c.optInt("status") != 0) continue;
                            double min = c.optDouble("min_total", 0);
                            if (a.goodsTotal() < min) continue;
                            list.add(c);
                            labels.add(c.optString("name") + "（满 " + AppUtils.formatAmount(min) + " 可用）");
                        }
                        new AlertDialog.Builder(a).setTitle("选择优惠券")
                                .setItems(labels.toArray(new String[0]), new MultiActionDialogListener(this, list, 0))
                                .show();
                    } catch (Exception ignore) {}
                } else AppUtils.showToast(a, "登录后可用优惠券");
                break;
            }
            default: { // 提交
                // Restored before parsing, so every outcome leaves the button usable.
                a.submitButton.setEnabled(true); a.submitButton.setText("提交订单");
                if (code == 0 && body != null) {
                    try {
                        JSONObject o = new JSONObject(body);
                        // The cart is emptied only once the order reply has parsed.
                        AppUtils.saveCart(new JSONArray());
                        String pay = o.optString("pay_url");
                        AppUtils.showToast(a, "下单成功：" + o.optString("order_no"));
                        // The payment link is opened if present and an app can open it, and the
                        // orders screen is started and checkout finished in every case.
                        if (pay != null && pay.length() > 0)
                            try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pay))); } catch (Exception e) { AppUtils.showToast(a, "无法打开支付页面，请在订单中支付"); }
                        else AppUtils.showToast(a, "支付通道未配置，请联系客服");
                        a.startActivity(new Intent(a, OrdersActivity.class));
                        a.finish();
                    } catch (Exception e) { AppUtils.showToast(a, "下单结果读取失败，请在订单中查看"); }
                } else AppUtils.showToast(a, err);
                break;
            }
        }
    }
}
