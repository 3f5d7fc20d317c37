/*
 * Handles a shared click, with argCode choosing the behavior. With argCode 0, owner is a
 * DetailActivity, value is the stock ceiling and target is the quantity TextView; each click
 * raises the quantity by one up to that ceiling. Otherwise owner is a HomePage and target a List.
 * There, value picks the destination: a positive value opens search by category, and zero or
 * negative values open fixed screens.
 */
package app.mall.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import top.solnevan.mall.ChatActivity;
import top.solnevan.mall.CouponActivity;
import top.solnevan.mall.DetailActivity;
import top.solnevan.mall.LoginActivity;
import top.solnevan.mall.PointsActivity;
import top.solnevan.mall.SearchActivity;
import top.solnevan.mall.VipActivity;

public final class ChoiceClickListener implements View.OnClickListener {
    /**
     * Holds either the stock ceiling or a category or shortcut code, depending on argCode.
     */
    public final int value;
    public final Object owner;
    public final Object target;

    public final int argCode;

    public ChoiceClickListener(Object owner, int value, Object target, int argCode) {
        this.argCode = argCode;
        this.owner = owner;
        this.value = value;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (argCode) {
            case 0: {
                DetailActivity activity = (DetailActivity) owner;

                // With ceiling 3 and quantity 2, the click makes it 3; a further click shows the limit
                // toast and the count stays at 3.
                if (activity.quantity < value) {
                    activity.quantity = activity.quantity + 1;
                } else {
                    AppUtils.showToast(activity, "已经到库存上限");
                }

                // The text is rewritten on every click, even when capped, so it always mirrors
                // activity.quantity.
                ((TextView) target).setText(String.valueOf(activity.quantity));
                return;
            }
            default: {
                HomePage p = (HomePage) owner;
                Activity a = p.activity;
                // Positive values are category ids, passed to SearchActivity as cat_id.
                if (value > 0) {
                    Intent intent = new Intent(a, SearchActivity.class);
                    intent.putExtra("cat_id", value);
                    a.startActivity(intent);
                } else {

                    Intent next;
                    // -3 opens VIP and -1 opens coupons. -2 opens points, and any other non-positive value
                    // opens chat; both of these go to login instead when the user is signed out.
                    if (value == -3) {
                        next = new Intent(a, VipActivity.class);
                    } else if (value == -2) {
                        if (!AppUtils.isLoggedIn()) next = new Intent(a, LoginActivity.class);
                        else next = new Intent(a, PointsActivity.class);
                    } else if (value == -1) {
                        next = new Intent(a, CouponActivity.class);
                    } else {
                        if (!AppUtils.isLoggedIn()) next = new Intent(a, LoginActivity.class);
                        else next = new Intent(a, ChatActivity.class);
                    }
                    a.startActivity(next);
                }
                return;
            }
        }
    }
}
