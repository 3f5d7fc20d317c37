/*
 * Multipurpose Runnable whose behaviour is chosen by mode, so one class carries work between
 * background threads and the main thread. A download runs as mode 2, caches the bitmap and posts
 * mode 1 to set it on the view. Gallery QR decoding runs as mode 4, posts mode 3 to the activity
 * handler, and that posts mode 5 to show the result dialog. Mode 0 reports a request exception,
 * and any other mode handles the splash screen. target and payload change meaning per mode and are
 * cast to match, so a mismatched pair throws ClassCastException.
 */
package app.mall.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import top.solnevan.mall.ScanActivity;
import top.solnevan.mall.SplashActivity;

public final class ImageTask implements Runnable {
    public final Object target;
    public final Object payload;
    public final int mode;

    /**
     * Shortcut for a download task; the url kept in payload is later compared with the view's tag
     * to detect reuse.
     */
    public ImageTask(ImageView view, String url) {
        this.mode = 2;
        this.payload = url;
        this.target = view;
    }

    public ImageTask(Object target, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    // mode: 0 request error, 1 show downloaded bitmap, 2 download image, 3 handle decoded text,
    // 4 decode picked picture, 5 show scan result, otherwise splash fallback when no image is shown
    @Override
    public final void run() {
        String text = null;
        switch (this.mode) {
            case 0:
                ((ApiRequest) this.target).callback.onResult("网络异常：" + ((Exception) this.payload).getMessage(), -1, null);
                return;
            case 1:
                // target is the original mode-2 task, which still holds the view and the url it
                // was started for.
                ImageTask task = (ImageTask) this.target;
                String url = (String) task.payload;
                // Skip if the view has been reused for another URL
                if (url.equals(((ImageView) task.target).getTag())) {
                    ((ImageView) task.target).setImageBitmap((Bitmap) this.payload);
                    return;
                }
                return;
            case 2:
                String imageUrl = (String) this.payload;
                try {
                    // Must run off the main thread, because Android rejects network calls made
                    // there.
                    HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
                    conn.setConnectTimeout(12000);
                    conn.setReadTimeout(12000);
                    conn.setDoInput(true);
                    InputStream in = conn.getInputStream();
                    // decodeStream returns null for data that is not an image; then nothing is
                    // cached or posted and the view keeps its current content.
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bitmap != null) {
                        ImageLoader.bitmapCache.put(imageUrl, bitmap);
                        // Passes itself as target so mode 1 can reach both the view and the url.
                        ImageLoader.mainHandler.post(new ImageTask(this, bitmap, 1));
                    }
                } catch (Exception e) {
                }
                return;
            case 3:
                // target is the mode-4 task, whose own target is the ScanActivity.
                ImageTask decodeTask = (ImageTask) this.target;
                String decoded = (String) this.payload;
                if (decoded == null) {
                    TextView textView = ((ScanActivity) decodeTask.target).hintView;
                    if (textView != null) textView.setText("这张图里没找到二维码");
                    AppUtils.showToast((ScanActivity) decodeTask.target, "没识别到二维码，换张清晰的试试");
                } else {
                    ScanActivity activity = (ScanActivity) decodeTask.target;
                    // stopped makes sure only the first decoded text reaches mode 5, even if
                    // several results arrive.
                    if (!activity.stopped) {
                        activity.stopped = true;
                        activity.handler.post(new ImageTask(activity, decoded, 5));
                    }
                }
                return;
            case 4:
                Uri uri = (Uri) this.payload;
                ScanActivity scanActivity = (ScanActivity) this.target;
                try {
                    InputStream boundsIn = scanActivity.getContentResolver().openInputStream(uri);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    // This first pass reads only the dimensions and allocates no pixels, but it
                    // consumes the stream, so the real decode must reopen the uri.
                    BitmapFactory.decodeStream(boundsIn, null, opts);
                    if (boundsIn != null) boundsIn.close();
                    // Downsample until the width is at most 1400 px
                    int sample = 1;
                    while (opts.outWidth / sample > 1400) sample *= 2;
                    opts.inJustDecodeBounds = false;
                    // Example: an outWidth of 4000 gives 4000 > 1400, so sample becomes 2; 2000 >
                    // 1400, so it becomes 4; 1000 stops the loop, and the decoded width is about
                    // 1000 px.
                    opts.inSampleSize = sample;
                    InputStream pictureIn = scanActivity.getContentResolver().openInputStream(uri);
                    Bitmap picture = BitmapFactory.decodeStream(pictureIn, null, opts);
                    if (pictureIn != null) pictureIn.close();
                    if (picture != null) {
                        int width = picture.getWidth();
                        int height = picture.getHeight();
                        // Pixels are copied out as ARGB ints, which is the input
                        // RGBLuminanceSource expects.
                        int[] pixels = new int[width * height];
                        picture.getPixels(pixels, 0, width, 0, 0, width, height);
                        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
                        try {
                            // decode throws when no code is found, and that sends control to the
                            // retry on inverted luminance for light-on-dark codes.
                            text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
                        } catch (Exception notFound) {
                            // Retry with inverted colors
                            try {
                                text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source.invert()))).getText();
                            } catch (Exception ignored) {
                            }
                        }
                        // The pixels were already copied into the array, so the bitmap can be
                        // released after both attempts.
                        picture.recycle();
                    }
                } catch (Exception e) {
                }
                // Posted even when decoding failed, with text null, so mode 3 can show the
                // not-found hint and toast.
                scanActivity.handler.post(new ImageTask(this, text, 3));
                return;
            case 5:
                ScanActivity scanScreen = (ScanActivity) this.target;
                try {
                    // Stops the camera preview while the result dialog is open; any failure here
                    // is ignored.
                    if (scanScreen.camera != null) scanScreen.camera.stopPreview();
                } catch (Exception e) {
                }
                if (scanScreen.hintView != null) scanScreen.hintView.setText("识别成功");
                String result = (String) this.payload;
                // Text starting with "http" offers to open it, and anything else offers to copy;
                // the second listener argument tells the two cases apart.
                if (result.startsWith("http")) {
                    new AlertDialog.Builder(scanScreen).setTitle("识别到链接").setMessage(result).setNegativeButton("取消", new CameraResumeListener(scanScreen, 0)).setPositiveButton("打开", new ScanResultListener(scanScreen, result, 0)).show();
                } else {
                    new AlertDialog.Builder(scanScreen).setTitle("识别结果").setMessage(result).setNegativeButton("关闭", new CameraResumeListener(scanScreen, 1)).setPositiveButton("复制", new ScanResultListener(scanScreen, result, 1)).show();
                }
                return;
            default:
                SplashActivity splash = (SplashActivity) this.target;
                // Goes to the main screen only if the splash has not already navigated and its
                // image view is still empty, so this check cannot navigate a second time.
                if (!splash.navigated && ((ImageView) this.payload).getDrawable() == null) {
                    SplashActivity.goToMain(splash);
                    return;
                }
                return;
        }
    }
}
