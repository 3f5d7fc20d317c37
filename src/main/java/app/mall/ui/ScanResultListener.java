/*
 * Handles a button of the scan-result dialog, choosing by mode what to do with the scanned text.
 */
package app.mall.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import top.solnevan.mall.ScanActivity;

public final class ScanResultListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final ScanActivity scanActivity;
    public final String text;

    public ScanResultListener(ScanActivity scanActivity, String text, int mode) {
        this.mode = mode;
        this.scanActivity = scanActivity;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
        case 0: {
            try {
                // Mode 0 opens the text as a URI with ACTION_VIEW. Any failure, such as no app
                // handling it, is swallowed, and the scan screen closes either way.
                scanActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.text)));
            } catch (Exception ignore) {
            }
            scanActivity.finish();
            break;
        }
        default: {
            ClipboardManager clipboard = (ClipboardManager) scanActivity.getSystemService("clipboard");
            // Other modes copy the text to the clipboard, then clear stopped and restart the
            // camera preview so scanning resumes on the same screen.
            clipboard.setPrimaryClip(ClipData.newPlainText("scan", this.text));
            AppUtils.showToast(scanActivity, "已复制");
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
