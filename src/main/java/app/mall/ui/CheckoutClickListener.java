/*
 * Routes every tap on the checkout screen to one action chosen by kind: closing the screen,
 * opening the address picker for a result, fetching the user's coupons, toggling points
 * redemption, or building and posting the order. Coupon fetching and order submission run
 * asynchronously, and their replies come back through CheckoutCallback with kinds 2 and 3. Points
 * toggling writes straight into the activity's fields and then has the activity recompute the
 * payable total.
 */
package app.mall.ui;

import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.AddressActivity;
import top.solnevan.mall.CheckoutActivity;

/** 结算页按钮：返回 / 选地址 / 优惠券 / 积分 / 提交订单；kind 区分动作 */
public final class CheckoutClickListener implements View.OnClickListener {
    /**
     * Action selector: 0 back, 1 address, 2 coupon, 3 points; any other value submits the order.
     */
    public final int kind;
    public final CheckoutActivity activity;

    public CheckoutClickListener(CheckoutActivity a, int k) { this.activity = a; this.kind = k; }

    @Override
    public final void onClick(View v) {
        CheckoutActivity a = this.activity;
        switch (kind) {
            case 0: { // back
                a.finish();
                break;
            }
            case 1: { // address pick
                Intent intent = new Intent(a, AddressActivity.class);
                intent.putExtra("pick", true);
                // Request code 21 identifies this result when it returns to the activity, and the
                // "pick" extra is read by AddressActivity.
                a.startActivityForResult(intent, 21);
                break;
            }
            case 2: { // coupon
                ApiClient.get("coupon/mine", new CheckoutCallback(a, 2));
                break;
            }
            case 3: { // points
                // With zero or negative points the tap only shows a toast and leaves all state
                // untouched.
                if (a.availablePoints <= 0) {
                    AppUtils.showToast(a, "暂无可用积分");
                    break;
                }
                // 积分抵扣 = 1 积分 0.01 元，上限为商品总额 30%
                if (a.pointsUsed > 0) {
                    a.pointsUsed = 0; a.pointsDiscount = 0;
                    a.pointsView.setText("可用 " + a.availablePoints + " 积分");
                } else {
                    // Cap is 30% of goods: with goods totalling 200.00 the discount can be at most
                    // 60.00.
                    double max = a.goodsTotal() * 0.3;
                    // Converts points to yuan floored to whole cents, so 1234 points gives 12.34;
                    // the discount is the lesser of this and the cap, and pointsUsed records only
                    // the points that the discount takes.
                    double want = Math.floor(a.availablePoints / 100.0 * 100) / 100.0;
                    a.pointsDiscount = Math.min(max, want);
                    a.pointsUsed = (int) Math.round(a.pointsDiscount * 100);
                    a.pointsView.setText("已用 " + a.pointsUsed + " 积分，抵 ￥" + AppUtils.formatAmount(a.pointsDiscount));
                    AppUtils.animateIn(a.pointsView, 0);
                }
                // Runs in both branches so the payable total reflects the new or cleared discount.
                a.refreshPayable();
                break;
            }
            default: { // submit
                String name = a.contactName, phone = a.contactPhone, addr = a.addressText;
                // All three contact fields must be non-empty before anything is sent.
                if (name.length() == 0 || phone.length() == 0 || addr.length() == 0) {
                    AppUtils.showToast(a, "请先选择收货地址"); break;
                }
                // Disabling first blocks a second submission while the request is in flight;
                // CheckoutCallback kind 3 restores the button whatever the reply.
                a.submitButton.setEnabled(false); a.submitButton.setText("提交中…");
                try {
                    JSONArray itemsArr = new JSONArray();
                    for (int i = 0; i < a.items.length(); i++) {
                        JSONObject g = a.items.optJSONObject(i);
                        // Entries that are not objects are skipped, and a missing qty defaults to
                        // 1.
                        if (g == null) continue;
                        JSONObject it = new JSONObject();
                        it.put("product_id", g.optInt("id"));
                        it.put("qty", g.optInt("qty", 1));
                        itemsArr.put(it);
                    }
                    JSONObject payload = new JSONObject();
                    payload.put("items", itemsArr);
                    payload.put("address_id", a.addressId);
                    payload.put("receiver_name", name);
                    payload.put("receiver_phone", phone);
                    payload.put("receiver_addr", addr);
                    payload.put("remark", a.remarkInput.getText().toString().trim());
                    payload.put("coupon_id", a.couponId);
                    payload.put("use_points", a.pointsUsed);
                    payload.put("pay_type", "");
                    ApiClient.post("order/create", payload, new CheckoutCallback(a, 3));
                } catch (Exception e) { a.submitButton.setEnabled(true); a.submitButton.setText("提交订单"); AppUtils.showToast(a, "提交失败"); }
                break;
            }
        }
    }
}
