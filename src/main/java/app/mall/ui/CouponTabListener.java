/*
 * Switches the coupon screen between its two tabs: kind 0 selects tab 0 and any other kind selects
 * tab 1, then the tab headers are redrawn and the list for that tab is reloaded.
 */
package app.mall.ui;

import android.view.View;

import top.solnevan.mall.CouponActivity;

/** 优惠券 tab 点击 */
public final class CouponTabListener implements View.OnClickListener {
    public final int kind;
    public final CouponActivity activity;

    public CouponTabListener(CouponActivity a, int k) { this.activity = a; this.kind = k; }
    @Override public final void onClick(View v) {
        switch (kind) {
            // currentTab is set before updateTabs and loadCoupons are called on each tap.
            case 0: activity.currentTab = 0; activity.updateTabs(); activity.loadCoupons(); break; // 可领
            default: activity.currentTab = 1; activity.updateTabs(); activity.loadCoupons(); break; // 我的
        }
    }
}
