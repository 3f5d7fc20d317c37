/*
 * Dialog button handler that resumes scanning: both mode branches clear the activity's stopped
 * flag and restart the camera preview.
 */
package app.mall.ui;

import android.content.DialogInterface;

import top.solnevan.mall.ScanActivity;

public final class CameraResumeListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final ScanActivity scanActivity;

    public CameraResumeListener(ScanActivity scanActivity, int mode) {
        this.mode = mode;
        this.scanActivity = scanActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
        case 0: {
            scanActivity.stopped = false;
            // The preview restarts only when a camera exists, and an exception from startPreview
            // is caught, so a failing restart does not propagate out of the dialog click.
            try {
                if (scanActivity.camera != null) scanActivity.camera.startPreview();
            } catch (Exception ignore) {
            }
            break;
        }
        default: {
            scanActivity.stopped = false;
            try {
                if (scanActivity.camera != null) scanActivity.camera.startPreview();
            } catch (Exception ignore) {
            }
            break;
        }
        }
    }
}
