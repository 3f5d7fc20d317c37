/*
 * Handles the two taps on the member page: type 0 closes it and any other type opens the VIP page.
 * Together with VipClickListener type 1, which opens the member page, this lets the user move
 * between the two screens.
 */
package app.mall.ui;

import android.content.Intent;
import android.view.View;

import top.solnevan.mall.MemberActivity;
import top.solnevan.mall.VipActivity;

// 0 = back, otherwise open the VIP page.
public final class MemberClickListener implements View.OnClickListener {
    public final MemberActivity activity;
    public final int type;

    public MemberClickListener(MemberActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                activity.finish();
                return;
            default:
                activity.startActivity(new Intent(activity, VipActivity.class));
                return;
        }
    }
}
