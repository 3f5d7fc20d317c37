/*
 * Button handler for two dialogs. Kind 0 logs out and then finishes this activity along with those
 * below it in its task. Any other kind opens the appeal screen and finishes the current activity.
 */
package app.mall.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import top.solnevan.mall.AppealActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final int kind;

    public DialogActionListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                AppUtils.logout();
                this.activity.finishAffinity();
                return;
            default:
                this.activity.startActivity(new Intent(this.activity, AppealActivity.class));
                this.activity.finish();
                return;
        }
    }
}
