/*
 * Builds the promotion poster screen. onCreate lays out a title bar and draws a fixed 900×1320
 * bitmap in code. The bitmap holds brand text, a QR code of the invite link and the invite code.
 * It is shown in an ImageView above save and share buttons. The bitmap is kept in poster, and
 * savePoster later writes that same bitmap into the shared images collection, recording the new
 * content Uri in savedUri. Clicks go to PosterClickListener instances that each receive this
 * activity and a distinct index, and poster is always drawn in onCreate before any of them can
 * run.
 */
package top.solnevan.mall;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.OutputStream;

import app.mall.ui.AppUtils;
import app.mall.ui.FontScaleActivity;
import app.mall.ui.PosterClickListener;
import app.mall.ui.TouchScaleListener;

/** 推广海报：绘制含邀请码与链接的二维码海报，可保存到相册 */
public class PosterActivity extends FontScaleActivity {
	/**
	 * Holds the drawn poster for the activity's life; savePoster compresses it, and onCreate
	 * assigns it before any button exists.
	 */
	public Bitmap poster;
	public Uri savedUri;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.appContext = getApplicationContext();
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFFF6F3EE);
		root.setFitsSystemWindows(true);
		setContentView(root);
		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(AppUtils.dpToPx(this,10), AppUtils.dpToPx(this,14), AppUtils.dpToPx(this,16), AppUtils.dpToPx(this,12));
		TextView back = new TextView(this);
		back.setText("‹"); back.setTextSize(26); back.setTextColor(0xFF1B1D21);
		back.setGravity(Gravity.CENTER);
		back.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dpToPx(this,36), AppUtils.dpToPx(this,36)));
		// Index 0 marks the back arrow inside the shared listener; the save and share buttons
		// below use 1 and 2.
		back.setOnClickListener(new PosterClickListener(this,0));
		bar.addView(back);
		TextView tit = new TextView(this); tit.setText("推广海报");
		tit.setTextSize(18); tit.setTextColor(0xFF1B1D21); tit.setTypeface(Typeface.DEFAULT_BOLD);
		tit.setPadding(AppUtils.dpToPx(this,4),0,0,0);
		bar.addView(tit);
		root.addView(bar);
		// 邀请信息
		String code = "YS" + (AppUtils.isLoggedIn() ? AppUtils.getUser().optInt("id", 0) : 0);
		String link = "https://www.shopwell.example/?ref=" + code;
		// 自己画海报
		final int PW=900, PH=1320;
		poster = Bitmap.createBitmap(PW, PH, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(poster);
		c.drawColor(0xFFF6F3EE);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		// 顶部深色条
		p.setColor(0xFF17181C); c.drawRect(0,0,PW,330,p);
		p.setColor(0xFFFFFFFF); p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		p.setTextSize(58); c.drawText("示例优选", 60, 140, p);
		p.setColor(0xFFC79A4B); p.setTypeface(Typeface.DEFAULT); p.setTextSize(28);
		c.drawText("正品严选 · 极速发货 · 会员更省", 60, 200, p);
		p.setTextSize(24); p.setColor(0xFF8E8B85);
		c.drawText("扫码进入商城，下单立享专属优惠", 60, 258, p);
		// 中间白卡 + 二维码
		p.setColor(0xFFFFFFFF);
		c.drawRoundRect(new RectF(60, 270, PW-60, PH-90), 28, 28, p);
		Bitmap qrc = null;
		try {
			// Encoding failures are swallowed below, leaving qrc null so the poster is still
			// drawn, only without a code.
			BitMatrix mat = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 560, 560);
			int[] pix = new int[560*560];
			// Fills a row-major pixel array at index y*560+x, turning each set module dark and
			// every other cell white.
			for (int y=0;y<560;y++) for (int x=0;x<560;x++) pix[y*560+x] = mat.get(x,y)?0xFF17181C:0xFFFFFFFF;
			qrc = Bitmap.createBitmap(pix, 560, 560, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {}
		// Centred at x=(900-560)/2=170 and placed at y=330, the code occupies y 330 to 890, above
		// the first caption baseline at 970.
		if (qrc != null) c.drawBitmap(qrc, (PW-560)/2f, 330, null);
		// 卡片下方文字
		p.setColor(0xFF1B1D21); p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); p.setTextSize(34);
		// Each caption is centred by measuring it with the paint's current size and typeface, so
		// the style must be set before measureText; a 300 px wide string starts at x=300.
		String t1="长按识别 / 扫码进入"; c.drawText(t1,(PW-p.measureText(t1))/2f,970,p);
		p.setColor(0xFFE8461E); p.setTextSize(30);
		String t2="我的邀请码  "+code; c.drawText(t2,(PW-p.measureText(t2))/2f,1024,p);
		p.setColor(0xFFA5A29C); p.setTypeface(Typeface.DEFAULT); p.setTextSize(24);
		String t3="www.shopwell.example"; c.drawText(t3,(PW-p.measureText(t3))/2f,1078,p);
		// 底部
		p.setColor(0xFFD8D2C6); c.drawRect(60,1230,PW-60,1231,p);
		p.setColor(0xFF8E8B85); p.setTextSize(22);
		String t4="全场正品 · 七天无理由 · 客服 9:00-22:00"; c.drawText(t4,(PW-p.measureText(t4))/2f,1280,p);
		ImageView iv = new ImageView(this); iv.setImageBitmap(poster); iv.setAdjustViewBounds(true);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Full width, zero height and weight 1, so the image takes all vertical space left between
		// the title bar and the button row.
		LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
		pl.leftMargin = AppUtils.dpToPx(this,24); pl.rightMargin = AppUtils.dpToPx(this,24); pl.topMargin = AppUtils.dpToPx(this,6);
		root.addView(iv, pl);
		// 按钮
		LinearLayout bl = new LinearLayout(this);
		bl.setPadding(AppUtils.dpToPx(this,20),AppUtils.dpToPx(this,12),AppUtils.dpToPx(this,20),AppUtils.dpToPx(this,24));
		TextView save = createButton("保存到相册", true);
		save.setOnClickListener(new PosterClickListener(this,1));
		save.setOnTouchListener(new TouchScaleListener(0));
		bl.addView(save, new LinearLayout.LayoutParams(0, AppUtils.dpToPx(this,46),1));
		TextView share = createButton("分享给好友", false);
		LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(0, AppUtils.dpToPx(this,46),1); p2.leftMargin = AppUtils.dpToPx(this,12);
		share.setOnClickListener(new PosterClickListener(this,2));
		share.setOnTouchListener(new TouchScaleListener(0));
		bl.addView(share, p2);
		root.addView(bl);
	}
	/**
	 * p picks the style: true gives white text on the primary background, false gives dark text on
	 * the gold pill.
	 */
	public final TextView createButton(String t, boolean p) {
		TextView tv = new TextView(this); tv.setText(t); tv.setTextSize(14.5f); tv.setGravity(Gravity.CENTER);
		tv.getPaint().setFakeBoldText(true);
		if (p) { tv.setTextColor(0xFFFFFFFF); tv.setBackgroundResource(R.drawable.bg_btn_primary); }
		else { tv.setTextColor(0xFF3B2A16); tv.setBackgroundResource(R.drawable.bg_gold_pill); }
		return tv;
	}
	public final void savePoster() {
		try {
			ContentValues cv = new ContentValues();
			cv.put(MediaStore.Images.Media.DISPLAY_NAME, "shopwell_poster_"+System.currentTimeMillis()+".png");
			cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			// The relative-path column exists only from API 29, so on older devices the image
			// lands in the default images location.
			if (Build.VERSION.SDK_INT >= 29) cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES+"/Shopwell");
			savedUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
			// A null Uri means no media row was created, so no stream is opened.
			if (savedUri == null) { AppUtils.showToast(this, "保存失败，请检查存储权限"); return; }
			OutputStream os = getContentResolver().openOutputStream(savedUri);
			poster.compress(Bitmap.CompressFormat.PNG, 100, os); os.close();
			AppUtils.showToast(this, "已保存到相册，可直接发朋友圈");
		} catch (Exception e) { AppUtils.showToast(this, "保存失败："+e.getMessage()); }
	}
}
