/*
 * Carries out the SettingsActivity entries: action picks the case in run, and activity supplies
 * the context, helpers and login redirect. Cases that touch the account first check
 * AppUtils.isLoggedIn and call requireLogin instead. The other cases show information dialogs, start
 * other activities, or fetch data through ApiClient.get with a SettingsResponseHandler whose mode
 * matches the request. Confirm buttons hand off to SettingsDialogListener, PasswordChangeListener
 * or SubmitDialogListener, so this class only builds the dialogs.
 */
package app.mall.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import top.solnevan.mall.AgreementActivity;
import top.solnevan.mall.PosterActivity;
import top.solnevan.mall.ScanActivity;
import top.solnevan.mall.SettingsActivity;

/**
 * Runnable for the entries of SettingsActivity; {@code action} selects
 * which entry runs.
 */
public final class SettingsActionRunnable implements Runnable {

    static final int SHOW_DEVICE_INFO = 0;
    static final int OPEN_AGREEMENT = 1;
    static final int SHOW_ABOUT = 2;
    static final int CONFIRM_DELETE_ACCOUNT = 3;
    static final int CHANGE_PASSWORD = 4;
    static final int CHANGE_EMAIL_DIALOG = 5;
    static final int LOAD_DEVICES = 6;
    static final int OPEN_POSTER = 7;
    static final int OPEN_SCAN = 8;
    static final int LOAD_PREFS = 9;
    static final int CLEAR_CACHE = 10;
    static final int LOAD_CONFIG = 11;

    public final int action;
    public final SettingsActivity activity;

    public SettingsActionRunnable(SettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case SHOW_DEVICE_INFO:
                // versionCode stays 0 if the package lookup throws, and the dialog still shows.
                int versionCode = 0;
                try {
                    versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                } catch (Exception ignored) {
                }
                // The email line falls back to - when the user JSON lacks email, and shows a fixed
                // text when signed out.
                String info = Build.MANUFACTURER + " " + Build.MODEL
                        + "\n系统 Android " + Build.VERSION.RELEASE + "（API " + Build.VERSION.SDK_INT + "）"
                        + "\n分辨率 " + activity.getResources().getDisplayMetrics().widthPixels + "×" + activity.getResources().getDisplayMetrics().heightPixels
                        + "\n应用版本 v" + activity.getVersionName() + "（" + versionCode + "）"
                        + "\n登录邮箱 " + (AppUtils.isLoggedIn() ? AppUtils.getUser().optString("email", "-") : "未登录");
                new AlertDialog.Builder(activity)
                        .setTitle("本机信息")
                        .setMessage(info)
                        .setPositiveButton("知道了", null)
                        .show();
                break;
            case OPEN_AGREEMENT:
                activity.startActivity(new Intent(activity, AgreementActivity.class));
                break;
            case SHOW_ABOUT:
                new AlertDialog.Builder(activity)
                        .setTitle("关于好物小铺")
                        .setMessage("好物小铺 v4.4\n\n全场正品 · 极速发货 · 七天无理由退换\n" +
                                "客服时间 9:00-22:00\n\n" +
                                "本 App 仅用于购买本站商品，账号与订单数据仅保存在本站服务器。")
                        .setPositiveButton("知道了", null)
                        .show();
                break;
            case CONFIRM_DELETE_ACCOUNT:
                // Account changes need a session. When logged out, the branch sends the user to
                // login and shows no dialog; the same guard repeats below.
                if (!AppUtils.isLoggedIn()) {
                    activity.requireLogin();
                    break;
                }
                // Deletion starts only from the positive button, via SettingsDialogListener mode
                // 1; the negative button only dismisses.
                new AlertDialog.Builder(activity)
                        .setTitle("注销账号")
                        .setMessage("注销立即生效：账号会被匿名化、所有设备强制下线，之后无法再用该邮箱登录，也无法找回。历史订单按法规保留。确定注销？")
                        .setNegativeButton("再想想", null)
                        .setPositiveButton("立即注销", new SettingsDialogListener(activity, 1))
                        .show();
                break;
            case CHANGE_PASSWORD:
                if (!AppUtils.isLoggedIn()) {
                    activity.requireLogin();
                    break;
                }
                LinearLayout box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                box.setPadding(AppUtils.dpToPx(activity, 20), AppUtils.dpToPx(activity, 8), AppUtils.dpToPx(activity, 20), 0);
                EditText oldPw = activity.createInputField("原密码（没设过可留空）", true);
                EditText newPw = activity.createInputField("新密码：至少 8 位，含字母和数字", true);
                EditText newPw2 = activity.createInputField("再输一次新密码", true);
                box.addView(oldPw);
                box.addView(newPw);
                box.addView(newPw2);
                // PasswordChangeListener gets the three fields themselves rather than their text,
                // since they are still empty when the dialog opens.
                new AlertDialog.Builder(activity)
                        .setTitle("修改密码")
                        .setView(box)
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确认修改", new PasswordChangeListener(activity, oldPw, newPw, newPw2))
                        .show();
                break;
            case CHANGE_EMAIL_DIALOG:
                if (!AppUtils.isLoggedIn()) {
                    activity.requireLogin();
                    break;
                }
                LinearLayout lay = new LinearLayout(activity);
                lay.setOrientation(LinearLayout.VERTICAL);
                lay.setPadding(AppUtils.dpToPx(activity, 20), AppUtils.dpToPx(activity, 8), AppUtils.dpToPx(activity, 20), 0);
                EditText mail = activity.createInputField("新邮箱地址", false);
                // Setting the input type after creation replaces whatever createInputField set,
                // giving the email keyboard.
                mail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                EditText code = activity.createInputField("6 位验证码", false);
                TextView getCode = new TextView(activity);
                getCode.setText("获取验证码");
                getCode.setTextSize(12.5f);
                getCode.setTextColor(0xFFC79A4B);
                getCode.setPadding(0, AppUtils.dpToPx(activity, 6), 0, AppUtils.dpToPx(activity, 8));
                lay.addView(mail);
                lay.addView(code);
                lay.addView(getCode);
                // The label's clicks go to FormClickListener in mode 1, together with the mail
                // field and the label itself, before the dialog is shown.
                getCode.setOnClickListener(new FormClickListener(activity, mail, getCode, 1));
                // SubmitDialogListener receives the mail and code fields for the confirm button.
                new AlertDialog.Builder(activity)
                        .setTitle("换绑邮箱")
                        .setView(lay)
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确认换绑", new SubmitDialogListener(activity, mail, code))
                        .show();
                break;
            case LOAD_DEVICES:
                if (!AppUtils.isLoggedIn()) {
                    activity.requireLogin();
                    break;
                }
                // SettingsResponseHandler modes 0, 1 and 2 pair with user/devices, user/prefs and
                // config respectively.
                ApiClient.get("user/devices", new SettingsResponseHandler(activity, 0));
                break;
            case OPEN_POSTER:
                // The poster, scan and agreement screens open without a login check.
                activity.startActivity(new Intent(activity, PosterActivity.class));
                break;
            case OPEN_SCAN:
                activity.startActivity(new Intent(activity, ScanActivity.class));
                break;
            case LOAD_PREFS:
                if (!AppUtils.isLoggedIn()) {
                    activity.requireLogin();
                    break;
                }
                ApiClient.get("user/prefs", new SettingsResponseHandler(activity, 1));
                break;
            case CLEAR_CACHE:
                // Cache size is the byte total of both cache folders divided by 1048576 (2 to the
                // 20th). For example, 5767168 bytes gives 5.5 MB, and Locale.CHINA keeps the
                // decimal separator a point.
                long cache = 0;
                cache += SettingsActivity.dirSize(activity.getCacheDir());
                cache += SettingsActivity.dirSize(activity.getExternalCacheDir());
                String size = String.format(Locale.CHINA, "%.1f MB", cache / 1048576.0);
                // Clearing starts only from the positive button, via SettingsDialogListener mode
                // 0.
                new AlertDialog.Builder(activity)
                        .setTitle("清除缓存")
                        .setMessage("当前缓存 " + size + "\n清除后图片需要重新加载，不影响订单与账号。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("清除", new SettingsDialogListener(activity, 0))
                        .show();
                break;
            // Any unlisted action, LOAD_CONFIG included, fetches config, and this branch has no
            // login check.
            default:
                ApiClient.get("config", new SettingsResponseHandler(activity, 2));
                break;
        }
    }
}
