/*
 * Click handler for three profile menu entries, picked by kind: 0 opens chat, 1 opens the VIP
 * screen and any other value logs out. Every entry first checks the login state and sends a
 * logged-out user to the host's login screen instead.
 */
package app.mall.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.json.JSONArray;

import top.solnevan.mall.ChatActivity;
import top.solnevan.mall.VipActivity;

public final class MenuClickListener implements View.OnClickListener {
    public final MinePanel host;
    public final Activity activity;
    public final int kind;

    public MenuClickListener(MinePanel host, Activity activity, int kind) {
        this.kind = kind;
        this.host = host;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                if (!AppUtils.isLoggedIn()) {
                    this.host.openLogin();
                } else {
                    this.activity.startActivity(new Intent(this.activity, ChatActivity.class));
                }
                break;
            }
            case 1: {
                if (!AppUtils.isLoggedIn()) {
                    this.host.openLogin();
                } else {
                    this.activity.startActivity(new Intent(this.activity, VipActivity.class));
                }
                break;
            }
            default: {
                if (!AppUtils.isLoggedIn()) {
                    this.host.openLogin();
                } else {
                    // The server logout does not wait for a reply: its result goes to
                    // NoopCallback, and local state is cleared straight after the request is sent.
                    ApiClient.post("logout", null, new NoopCallback(0));
                    AppUtils.logout();
                    View logoutButton = this.host.logoutButton;
                    // The host's logout button can be null, so it is checked before being hidden.
                    if (logoutButton != null) {
                        logoutButton.setVisibility(View.GONE);
                    }
                    // The cart is replaced with an empty array, and refresh runs only after the
                    // session and cart are reset, so the panel redraws in its logged-out state.
                    AppUtils.saveCart(new JSONArray());
                    this.host.refresh();
                    AppUtils.showToast(this.activity, "已退出登录");
                }
                break;
            }
        }
    }
}
