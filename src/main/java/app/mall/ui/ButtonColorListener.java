/*
 * Recolors the positive button text with a fixed ARGB value once the dialog is shown; the dialog
 * must be an android.app.AlertDialog for the cast to succeed.
 */
package app.mall.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class ButtonColorListener implements DialogInterface.OnShowListener {
    /**
     * AlertDialog buttons exist only after the dialog is shown, which is why the color is applied
     * here.
     */
    @Override
    public void onShow(DialogInterface d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(-2541036);
    }
}
