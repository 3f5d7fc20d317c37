/*
 * Runs a QR scanner. onCreate asks for camera permission if needed and builds a full-screen
 * preview with a viewfinder, a hint and buttons. The camera opens once the preview surface exists
 * and the permission is granted, and every preview frame reaches onPreviewFrame. That method
 * throttles the frames and hands one at a time to a FrameDecoder thread. Images picked from the
 * album return through onActivityResult and are decoded on an ImageTask thread instead.
 * releaseCamera is the single teardown path, called when the surface is destroyed and again from
 * onDestroy.
 */
package top.solnevan.mall;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import app.mall.ui.AppUtils;
import app.mall.ui.FontScaleActivity;
import app.mall.ui.FrameDecoder;
import app.mall.ui.ImageTask;
import app.mall.ui.PermissionHelper;
import app.mall.ui.ScanClickListener;

/** 扫码：Camera1 预览帧识别二维码，也可从相册选图识别 */
public class ScanActivity extends FontScaleActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	public SurfaceView previewView;
	public TextView hintView;
	/**
	 * When true, onPreviewFrame ignores every frame; nothing in this class sets it.
	 */
	public boolean stopped = false;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public Camera camera;
	/** The preview surface exists, so a camera permission granted later opens the camera at once. */
	public boolean surfaceReady = false;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.appContext = getApplicationContext();
		if (PermissionHelper.checkCameraPermission(this) != PackageManager.PERMISSION_GRANTED) {
			PermissionHelper.requestCameraPermission(this, new String[]{Manifest.permission.CAMERA});
		}

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(0xFF000000);
		setContentView(root);

		previewView = new SurfaceView(this);
		previewView.getHolder().addCallback(this);
		root.addView(previewView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// 取景框
		View frame = new View(this);
		frame.setBackgroundResource(R.drawable.bg_scan_frame);
		// The viewfinder is a square 68% of the screen width, for example 734 px on a 1080 px wide
		// display.
		int size = (int) (getResources().getDisplayMetrics().widthPixels * 0.68);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(size, size); flp.gravity = Gravity.CENTER;
		root.addView(frame, flp);

		hintView = new TextView(this);
		hintView.setText("把二维码放进框内，自动识别");
		hintView.setTextColor(0xFFFFFFFF);
		hintView.setTextSize(13);
		hintView.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		hlp.gravity = Gravity.BOTTOM; hlp.bottomMargin = AppUtils.dpToPx(this,90);
		root.addView(hintView, hlp);

		// 顶栏
		TextView back = new TextView(this);
		back.setText("‹"); back.setTextSize(28); back.setTextColor(0xFFFFFFFF);
		back.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(AppUtils.dpToPx(this,44), AppUtils.dpToPx(this,44));
		blp.gravity = Gravity.TOP | Gravity.LEFT; blp.topMargin = AppUtils.dpToPx(this,24); blp.leftMargin = AppUtils.dpToPx(this,8);
		back.setOnClickListener(new ScanClickListener(this,0));
		root.addView(back, blp);

		TextView album = new TextView(this);
		album.setText("相册");
		album.setTextColor(0xFFFFFFFF);
		album.setTextSize(13);
		album.setGravity(Gravity.CENTER);
		album.setBackgroundResource(R.drawable.bg_round_white_10);
		album.setPadding(AppUtils.dpToPx(this,16), AppUtils.dpToPx(this,9), AppUtils.dpToPx(this,16), AppUtils.dpToPx(this,9));
		FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		alp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; alp.bottomMargin = AppUtils.dpToPx(this,36);
		album.setOnClickListener(new ScanClickListener(this,1));
		root.addView(album, alp);
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		// While the permission request is pending, onRequestPermissionsResult opens the camera.
		if (PermissionHelper.checkCameraPermission(this) != PackageManager.PERMISSION_GRANTED) return;
		try {
			// Opens the default camera; any failure in this sequence shows the message and closes
			// the screen.
			camera = Camera.open();
			Camera.Parameters params = camera.getParameters();
			// Continuous focus only where the camera offers it; other cameras keep their default.
			List<String> modes = params.getSupportedFocusModes();
			if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			camera.setParameters(params);
			// Rotates the preview 90 degrees for display in portrait.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			AppUtils.showToast(this, "相机启动失败：" + e.getMessage());
			finish();
		}
	}
	@Override public final void surfaceChanged(SurfaceHolder holder, int fmt, int w, int h) {
		if (camera != null) {
			// Restarts the preview after the surface changes size or format; errors are ignored
			// and the camera stays open.
			try { camera.stopPreview(); camera.startPreview(); } catch (Exception e) {}
		}
	}
	@Override public final void surfaceDestroyed(SurfaceHolder holder) { surfaceReady = false; releaseCamera(); }

	public final void releaseCamera() {
		if (camera != null) {
			// The callback is cleared first so no frame arrives during shutdown. Nulling the field
			// makes the second call, from onDestroy after surfaceDestroyed, a no-op.
			try { camera.setPreviewCallback(null); camera.stopPreview(); camera.release(); } catch (Exception e) {}
			camera = null;
		}
	}

	public long lastScanTime = 0;
	public boolean scanning = false;
	@Override
	public final void onPreviewFrame(byte[] data, Camera cam) {
		if (stopped) return;
		long now = System.currentTimeMillis();
		// Frames are skipped while a decode is in flight or within 400 ms of the last accepted
		// one: after a frame at 1000 ms, one at 1300 ms is dropped and one at 1400 ms is taken.
		if (now - lastScanTime < 400 || scanning) return;
		lastScanTime = now;
		// scanning is set before the thread starts, and this method never clears it, so later
		// frames wait until other code resets it.
		scanning = true;
		// The preview size travels with the raw frame because the byte array carries no dimensions
		// of its own.
		Camera.Size size = cam.getParameters().getPreviewSize();
		new Thread(new FrameDecoder(this, data, size)).start();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 21 with a successful result and a non-null image Uri is handled;
		// anything else is ignored.
		if (requestCode == 21 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			final Uri uri = data.getData();
			if (hintView != null) hintView.setText("正在识别图片…");
			new Thread(new ImageTask(this, uri, 4)).start();
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 7 is handled; an empty result, as on a cancelled request, or a denial
		// closes the screen, and a grant opens the camera when the surface is already there.
		if (requestCode == 7) {
			if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				AppUtils.showToast(this, "没有相机权限，无法扫码");
				finish();
			} else if (surfaceReady && camera == null) surfaceCreated(previewView.getHolder());
		}
	}

	@Override
	public final void onDestroy() { super.onDestroy(); releaseCamera(); }
}
