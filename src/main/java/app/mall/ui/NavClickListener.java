/*
 * Handles home page header and shortcut clicks, with mode choosing the action. Mode 0 opens chat,
 * or login when signed out, and mode 3 opens coupons. Modes 1, 2 and any other mode open search
 * with an empty keyword through HomePage.openSearch.
 */
package app.mall.ui;

import android.content.Intent;
import android.view.View;

import top.solnevan.mall.ChatActivity;
import top.solnevan.mall.CouponActivity;
import top.solnevan.mall.LoginActivity;

public final class NavClickListener implements View.OnClickListener {
    public final int mode;

    public final HomePage holder;

    public NavClickListener(HomePage holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0: {
                // Chat needs a session; a signed-out user gets the login screen instead.
                if (!AppUtils.isLoggedIn()) {
                    holder.activity.startActivity(new Intent(holder.activity, LoginActivity.class));
                } else {
                    holder.activity.startActivity(new Intent(holder.activity, ChatActivity.class));
                }
                return;
            }
            case 1: {
                HomePage.openSearch(holder, "");
                return;
            }
            case 2: {
                HomePage.openSearch(holder, "");
                return;
            }
            case 3: {
                holder.activity.startActivity(new Intent(holder.activity, CouponActivity.class));
                return;
            }
            default: {
                HomePage.openSearch(holder, "");
                return;
            }
        }
    }
}
