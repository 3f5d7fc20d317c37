/*
 * Handles the two buttons of the scan screen: mode 0 closes it, and any other mode opens the
 * system image picker so that a stored image can be chosen.
 */
package app.mall.ui;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import top.solnevan.mall.ScanActivity;

public final class ScanClickListener implements View.OnClickListener {
    public final int mode;
    public final ScanActivity activity;

    public ScanClickListener(ScanActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
        case 0:
            this.activity.finish();
            break;
        default:
            try{
                Intent intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                // Request code 21 identifies the picker's result when it comes back to the
                // activity; if no app can handle the intent, the exception is caught and a toast
                // is shown.
                activity.startActivityForResult(intent,21);
            }catch(Exception e){
                AppUtils.showToast(activity,"无法打开相册");
            }
            break;
        }
    }

}
