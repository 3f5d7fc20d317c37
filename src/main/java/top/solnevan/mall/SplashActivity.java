/*
 * Shows a code-built launch screen, fetches "config" through ApiClient, and moves to MainActivity
 * exactly once. A 5-second SplashTimerTask is posted first. The SplashCallback, holding this
 * activity and root, can then show an ad through showAd or the update prompt through
 * showUpdateDialog. showAd reveals the skip button and posts further timed tasks on the same
 * handler. goToMain uses navigated as a one-shot guard and clears every pending handler task, so
 * later timers or clicks cannot start a second transition.
 */
package top.solnevan.mall;

import static app.mall.ui.AppUtils.dpToPx;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.mall.ui.AgreementDialogListener;
import app.mall.ui.ApiClient;
import app.mall.ui.AppUtils;
import app.mall.ui.ButtonColorListener;
import app.mall.ui.FontScaleActivity;
import app.mall.ui.ImageLoader;
import app.mall.ui.ImageTask;
import app.mall.ui.MultiActionDialogListener;
import app.mall.ui.SplashCallback;
import app.mall.ui.SplashClickListener;
import app.mall.ui.SplashTimerTask;

import org.json.JSONObject;

public class SplashActivity extends FontScaleActivity {
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once by goToMain. Any later call returns without doing anything.
     */
    public boolean navigated = false;
    /**
     * The starting value shown on the skip button. showAd displays the current value.
     */
    public int countdown = 3;
    public TextView skipButton;
    /**
     * The ad target. It starts empty, and showAd makes the image clickable only when this is
     * longer than 4 characters.
     */
    public String adUrl = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.appContext = getApplicationContext();
        // 用代码构建启动页
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0B0C0F);
        setContentView(root);

        LinearLayout logoLayout = new LinearLayout(this);
        logoLayout.setOrientation(LinearLayout.VERTICAL);
        logoLayout.setGravity(Gravity.CENTER);

        TextView logoText = new TextView(this);
        logoText.setText("云杉优选");
        logoText.setTextColor(0xFFF2EFE9);
        logoText.setTextSize(24);
        logoText.setGravity(Gravity.CENTER);

        TextView tipText = new TextView(this);
        tipText.setText("YUNSHAN SELECT");
        tipText.setTextColor(0xFF8A7F6D);
        tipText.setTextSize(11);
        tipText.setGravity(Gravity.CENTER);
        tipText.setLetterSpacing(0.24f);

        logoLayout.addView(logoText);
        logoLayout.addView(tipText);
        root.addView(logoLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 跳过按钮
        skipButton = new TextView(this);
        skipButton.setText("跳过 3");
        skipButton.setTextColor(0xFFFFFFFF);
        skipButton.setTextSize(12.5f);
        skipButton.setGravity(Gravity.CENTER);
        skipButton.setBackgroundResource(R.drawable.bg_skip_pill);
        skipButton.setPadding(dpToPx(this,14), dpToPx(this,7), dpToPx(this,14), dpToPx(this,7));
        skipButton.setOnClickListener(new SplashClickListener(this, 0));
        FrameLayout.LayoutParams skipLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        skipLp.gravity = Gravity.TOP | Gravity.RIGHT;
        skipLp.topMargin = dpToPx(this,28); skipLp.rightMargin = dpToPx(this,16);
        // Hidden until showAd shows it, so no skip control appears when no ad is shown.
        skipButton.setVisibility(View.GONE);
        root.addView(skipButton, skipLp);

        // Posted before the config request, so a timer task is queued on the handler even if the
        // reply never arrives.
        handler.postDelayed(new SplashTimerTask(this, 0), 5000);
        // 后台检查更新 + 广告
        ApiClient.get("config", new SplashCallback(this, root, 2));
    }

    public static void goToMain(SplashActivity activity) {
        // Both the timer tasks and the skip click can reach this; the flag makes every call after
        // the first do nothing.
        if (!activity.navigated) {
            activity.navigated = true;
            // Passing null removes every callback and message queued on this handler, including
            // the countdown ticks.
            activity.handler.removeCallbacksAndMessages(null);
            activity.startActivity(new Intent(activity, MainActivity.class));
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            activity.finish();
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    public static void showAd(SplashActivity activity, FrameLayout root, String imgUrl) {
        ImageView ivAd = new ImageView(activity);
        ivAd.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added after the logo, so in FrameLayout drawing order the image covers the logo.
        root.addView(ivAd, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageLoader.loadImage(ivAd, imgUrl);

        // 点击广告跳转
        if (activity.adUrl.length() > 4) {
            ivAd.setOnClickListener(new SplashClickListener(activity, 1));
        }

        // "广告"标签
        TextView adBadge = new TextView(activity);
        adBadge.setText("广告"); adBadge.setTextColor(0x99FFFFFF); adBadge.setTextSize(10);
        adBadge.setBackgroundResource(R.drawable.bg_skip_pill);
        adBadge.setPadding(dpToPx(activity,8), dpToPx(activity,3), dpToPx(activity,8), dpToPx(activity,3));
        FrameLayout.LayoutParams adLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        adLp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        adLp.leftMargin = dpToPx(activity,16); adLp.bottomMargin = dpToPx(activity,26);
        root.addView(adBadge, adLp);

        // Posted on the same handler as the countdown, so goToMain and onDestroy also cancel it.
        activity.handler.postDelayed(new ImageTask(activity, ivAd, 6), 1800);
        // 显示倒计时跳过按钮
        activity.skipButton.setVisibility(View.VISIBLE);
        activity.skipButton.setText("跳过 " + activity.countdown);
        // The first countdown tick runs one second after the skip button shows the starting value.
        activity.handler.postDelayed(new SplashTimerTask(activity, 1), 1000);
    }

    public static void showUpdateDialog(SplashActivity activity, JSONObject cfg) {
        String notes = cfg.optString("update_note", "");
        String apkUrl = cfg.optString("apk_url", "");
        // An empty apk_url is replaced with a fixed address, so the update button always has a
        // target.
        if (apkUrl.length() <= 0) apkUrl = "https://shop.example/";
        String message = (notes.length() > 0 ? notes : "为了正常使用，请先更新到最新版本。")
                + "\n\n最新版本：v" + cfg.optString("version_name", "") + "\n当前版本：v5.1.1";
        // Not cancellable, so back presses and outside taps cannot dismiss it; only the two
        // buttons close it. The 5-second timer is dropped so it cannot go to the main screen.
        activity.handler.removeCallbacksAndMessages(null);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("发现新版本").setMessage(message)
                .setCancelable(false).setPositiveButton("立即更新", new MultiActionDialogListener(activity, apkUrl, 2))
                .setNegativeButton("退出应用", new AgreementDialogListener(activity, 1)).create();
        dialog.setOnShowListener(new ButtonColorListener());
        dialog.show();
    }

    @Override
    public final void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }
}
