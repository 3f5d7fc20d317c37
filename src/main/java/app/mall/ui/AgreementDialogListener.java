/*
 * Reacts to the positive button of two dialogs, chosen by type. Type 0 marks the login page's
 * agreement as accepted, and any other value closes the whole task from the splash screen. owner
 * is cast to the matching activity, so the type must agree with the activity passed in.
 */
package app.mall.ui;

import android.content.DialogInterface;

import top.solnevan.mall.LoginActivity;
import top.solnevan.mall.R;
import top.solnevan.mall.SplashActivity;

// 0 = accept the user agreement on login, otherwise close the app from the splash screen.
public final class AgreementDialogListener implements DialogInterface.OnClickListener {
    public final FontScaleActivity owner;
    public final int type;

    public AgreementDialogListener(FontScaleActivity owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.type) {
            case 0:
                LoginActivity loginActivity = (LoginActivity) this.owner;
                loginActivity.agreed = true;
                // Tint the agree icon with the primary color, which LoginClickListener also uses
                // for the agreed state.
                loginActivity.agreeIcon.setColorFilter(loginActivity.getResources().getColor(R.color.primary));
                break;
            default:
                ((SplashActivity) this.owner).finishAffinity();
                break;
        }
    }
}
