/*
 * Decodes one camera preview frame with ZXing and hands the first decoded text back to the scan
 * screen. The scanning flag is cleared after every attempt, and the stopped flag lets only one
 * result through.
 */
package app.mall.ui;

import android.hardware.Camera;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import top.solnevan.mall.ScanActivity;

public final class FrameDecoder implements Runnable {
    public final ScanActivity scanActivity;
    public final byte[] frameData;
    public final Camera.Size previewSize;

    public FrameDecoder(ScanActivity scanActivity, byte[] frameData, Camera.Size previewSize) {
        this.scanActivity = scanActivity;
        this.frameData = frameData;
        this.previewSize = previewSize;
    }

    @Override
    public final void run() {
        String decoded = null;
        try{
            // The whole frame is used as the crop with no mirroring, and only its luminance plane
            // is read.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(this.frameData,this.previewSize.width,this.previewSize.height,0,0,this.previewSize.width,this.previewSize.height,false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            // When no code is found ZXing throws instead of returning null, so decoded stays null
            // and the frame is dropped.
            Result result = new MultiFormatReader().decodeWithState(bitmap);
            if(result!=null) decoded = result.getText();
        }catch(Exception ignored){
        }finally{
            this.scanActivity.scanning = false;
        }
        if(decoded==null||this.scanActivity.stopped) return;
        this.scanActivity.stopped = true;
        // Posting through the activity's handler delivers the result on that handler's thread, as
        // ImageTask mode 5.
        this.scanActivity.handler.post(new ImageTask(this.scanActivity,decoded,5));
    }

}
