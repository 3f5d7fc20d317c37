/*
 * Turns replies on the settings page into dialogs, with kind choosing the branch. The login-device
 * list is drawn as rows with a sign-out link for every other device, the notification reply
 * becomes four checkboxes saved through SaveNotifyListener, and the version reply is compared with
 * the installed version code to offer a download. All views are built in code and sized in dp, and
 * the dialog actions go through ActionClickListener kind 6, SaveNotifyListener and
 * MultiActionDialogListener kind 1, each of which holds this handler.
 */
package app.mall.ui;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.SettingsActivity;

/** 设置页回调：登录设备 / 通知设置 / 版本检查。 */
public final class SettingsResponseHandler implements ResultCallback {
    /**
     * 0 login devices, 1 notification settings, any other value the version check.
     */
    public final int kind;
    public final SettingsActivity activity;

    public SettingsResponseHandler(SettingsActivity a, int k) { this.activity = a; this.kind = k; }

    @Override
    public final void onResult(String err, int code, String body) {
        SettingsActivity a = this.activity;
        switch (kind) {
            case 0: { // 登录设备
                if (code != 0) {
                    AppUtils.showToast(a, err);
                } else {
                    try {
                        JSONArray arr = new JSONArray(body);
                        LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL);
                        box.setPadding(SettingsActivity.dp(a, 16), AppUtils.dpToPxInt(a, 6), AppUtils.dpToPxInt(a, 16), 0);
                        // An empty list still opens the dialog, showing a single placeholder line.
                        if (arr.length() == 0) {
                            TextView emptyText = new TextView(a); emptyText.setText("暂无登录设备"); box.addView(emptyText);
                        }
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject d = arr.optJSONObject(i);
                            LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL);
                            row.setPadding(0, AppUtils.dpToPxInt(a, 9), 0, AppUtils.dpToPxInt(a, 9));
                            LinearLayout col = new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL);
                            TextView dn = new TextView(a); dn.setText(d.optString("device"));
                            dn.setTextSize(13.5f); dn.setTextColor(0xFF1B1D21);
                            col.addView(dn);
                            SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
                            // created_at is in seconds and is scaled to milliseconds, so
                            // 1700000000 becomes 1700000000000.
                            Date t = new Date(d.optLong("created_at") * 1000L);
                            TextView meta = new TextView(a);
                            // Shown as month-day hour:minute, and the current device gets a
                            // suffix.
                            meta.setText(fmt.format(t) + (d.optInt("current") == 1 ? " · 当前设备" : ""));
                            meta.setTextSize(10.5f); meta.setTextColor(0xFFA5A29C);
                            col.addView(meta);
                            row.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                            // Only devices other than the current one get the sign-out link.
                            if (d.optInt("current") == 0) {
                                TextView kick = new TextView(a);
                                kick.setText("下线"); kick.setTextSize(11.5f); kick.setTextColor(0xFFE8461E);
                                kick.setPadding(AppUtils.dpToPxInt(a, 10), AppUtils.dpToPxInt(a, 4), 0, AppUtils.dpToPxInt(a, 4));
                                kick.setOnClickListener(new ActionClickListener(this, d, 6));
                                row.addView(kick);
                            }
                            box.addView(row);
                            // Dividers go between rows, never after the last one.
                            if (i < arr.length() - 1) box.addView(a.createDivider());
                        }
                        new AlertDialog.Builder(a).setTitle("登录设备").setView(box)
                                .setPositiveButton("关闭", null).show();
                    } catch (Exception e) { AppUtils.showToast(a, "登录设备读取失败"); }
                }
                break;
            }
            case 1: { // 通知设置读取
                JSONObject o = null;
                // A null body is parsed as an empty object, and unparsable text leaves o null.
                try { o = new JSONObject(body == null ? "{}" : body); } catch (Exception ignore) {}
                // A failed request or an unparsable reply opens no dialog, so default choices can't
                // be saved over the stored settings.
                if (code != 0 || o == null) { AppUtils.showToast(a, code != 0 ? err : "通知设置读取失败"); break; }
                // Chat, order and stock are on when the key is missing, while promo is off unless
                // it is explicitly 1.
                final CheckBox chat  = SettingsActivity.createCheckBox(a, "客服回复通知", o == null || o.optInt("notify_chat", 1)  == 1);
                final CheckBox order = SettingsActivity.createCheckBox(a, "订单状态通知", o == null || o.optInt("notify_order", 1) == 1);
                final CheckBox stock = SettingsActivity.createCheckBox(a, "到货 / 降价提醒", o == null || o.optInt("notify_stock", 1) == 1);
                final CheckBox promo = SettingsActivity.createCheckBox(a, "活动与优惠推送", o != null && o.optInt("notify_promo", 0) == 1);
                LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL);
                box.setPadding(AppUtils.dpToPxInt(a, 18), AppUtils.dpToPxInt(a, 8), AppUtils.dpToPxInt(a, 18), 0);
                box.addView(chat); box.addView(order); box.addView(stock); box.addView(promo);
                new AlertDialog.Builder(a).setTitle("通知设置").setView(box)
                        .setNegativeButton("取消", null)
                        .setPositiveButton("保存", new SaveNotifyListener(this, chat, order, stock, promo))
                        .show();
                break;
            }
            default: { // 版本检查
                // A failed request is shown as such, not as being on the latest version.
                if (code != 0) { AppUtils.showToast(a, err); break; }
                // Fallback download page, replaced only by a non-empty apk_url.
                String url = "https://www.mall.example/download/";
                String name = "";
                int srv;
                JSONObject o;
                try {
                    o = new JSONObject(body == null ? "{}" : body);
                    srv = o.optInt("version", 0);
                } catch (Exception ignore) { srv = 0; o = null; }
                if (o != null) {
                    try {
                        name = o.optString("version_name", "");
                        if (o.optString("apk_url", "").length() > 0) url = o.optString("apk_url");
                    } catch (Exception ignore) {}
                }
                int curCode = 0;
                // 读取当前安装的 versionCode
                try { curCode = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode; } catch (Exception ignore) {}
                // Only a strictly higher code prompts: server 42 against installed 41 opens the
                // dialog, and equal codes show the toast.
                if (srv > curCode) {
                    new AlertDialog.Builder(a)
                            .setTitle("发现新版本 " + (name.length() > 0 ? "v" + name : ""))
                            .setMessage("当前 v" + a.getVersionName() + "，最新 v" + name + "\n\n修复问题与体验优化，建议更新。")
                            .setNegativeButton("稍后", null)
                            .setPositiveButton("去下载", new MultiActionDialogListener(this, url, 1))
                            .show();
                } else AppUtils.showToast(a, "已是最新版本 v" + a.getVersionName());
                break;
            }
        }
    }
}
