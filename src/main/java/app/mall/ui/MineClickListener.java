/*
 * Routes taps on the profile panel to navigation, chosen by the action fixed at construction: 0
 * opens login only when logged out, 1 opens settings, and 2 to 5 open the order list filtered by
 * status -1, 0, 1 or 2 through MinePanel.openOrders.
 */
package app.mall.ui;

import android.content.Intent;
import android.view.View;

import top.solnevan.mall.SettingsActivity;

public final class MineClickListener implements View.OnClickListener {
    public final int action;
    public final MinePanel owner;

    public MineClickListener(MinePanel owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0:
                if (!AppUtils.isLoggedIn()) this.owner.openLogin();
                return;
            case 1:
                this.owner.activity.startActivity(new Intent(this.owner.activity, SettingsActivity.class));
                return;
            case 2:
                MinePanel.openOrders(this.owner, -1);
                return;
            case 3:
                MinePanel.openOrders(this.owner, 0);
                return;
            case 4:
                MinePanel.openOrders(this.owner, 1);
                return;
            case 5:
                MinePanel.openOrders(this.owner, 2);
                return;
            // Any other action, such as the 6 given to the second all-orders entry, falls back to
            // the unfiltered order list.
            default:
                MinePanel.openOrders(this.owner, -1);
                return;
        }
    }
}
