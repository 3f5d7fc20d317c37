/*
 * Builds the settings screen entirely in code: a header row with a back control, then a scrolling
 * column of titled cards whose rows each run a SettingsActionRunnable when tapped. Layout is
 * produced by small builders that append to or feed sectionsLayout, so the order of calls in
 * onCreate is the on-screen order. The static helpers for sizing and clearing directories, along
 * with getVersionName, createInputField, createCheckBox, requireLogin and mainHandler, are public
 * for code holding this activity. A logout row is added only when a user is logged in at creation
 * time.
 */
package top.solnevan.mall;

import static app.mall.ui.AppUtils.dpToPx;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import app.mall.ui.AppUtils;
import app.mall.ui.FontScaleActivity;
import app.mall.ui.RunnableClickListener;
import app.mall.ui.SettingsActionRunnable;
import app.mall.ui.SettingsClickListener;
import app.mall.ui.TouchScaleListener;

public class SettingsActivity extends FontScaleActivity {
    /**
     * The column that every section title, card and the logout row is appended to. It is null
     * until onCreate assigns it, so the builders that add to it must run after that.
     */
    public LinearLayout sectionsLayout;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Thin wrapper so code holding only the activity can convert dp to pixels.
     */
    public static int dp(SettingsActivity activity, int value) {
        return dpToPx(activity, value);
    }

    /**
     * Builds a checkbox with 6dp of vertical padding but does not add it to any layout; the caller
     * must do that.
     */
    public static CheckBox createCheckBox(SettingsActivity activity, String text, boolean checked) {
        CheckBox box = new CheckBox(activity); box.setText(text); box.setTextSize(13.5f); box.setChecked(checked);
        box.setPadding(0, dpToPx(activity,6), 0, dpToPx(activity,6));
        return box;
    }

    // 递归删除目录下的文件（保留目录本身）
    public static void clearDir(File dir) {
        if (dir != null && dir.exists()) {
            // listFiles returns null for a plain file or on an I/O error, so the loop is skipped.
            // Subdirectories are emptied but never deleted themselves.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (child.isDirectory()) clearDir(child); else child.delete();
                }
            }
        }
    }

    // 递归统计文件或目录的总字节数
    public static long dirSize(File file) {
        long total = 0L;
        if (file != null && file.exists()) {
            // A single file returns its own length. A null or missing path, or an unlistable
            // directory, counts as 0.
            if (file.isFile()) return file.length();
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) total += dirSize(child);
            }
        }
        return total;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.appContext = getApplicationContext();

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // fitsSystemWindows keeps the header clear of the status bar.
        root.setBackgroundColor(0xFFF6F3EE); root.setFitsSystemWindows(true);
        setContentView(root);

        // Hero header
        LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.VERTICAL);
        header.setBackgroundResource(R.drawable.bg_hero_ink);
        header.setPadding(dpToPx(this,16), dpToPx(this,18), dpToPx(this,16), dpToPx(this,20));

        LinearLayout headerRow = new LinearLayout(this); headerRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = new TextView(this); back.setText("‹"); back.setTextSize(26); back.setTextColor(Color.WHITE); back.setGravity(Gravity.CENTER);
        back.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(this,36), dpToPx(this,36)));
        back.setOnClickListener(new SettingsClickListener(this, 1));
        back.setOnTouchListener(new TouchScaleListener(1)); headerRow.addView(back);
        TextView title = new TextView(this); title.setText("设置"); title.setTextSize(19); title.setTextColor(Color.WHITE); title.setTypeface(Typeface.DEFAULT_BOLD); title.setPadding(dpToPx(this,4),0,0,0);
        headerRow.addView(title); header.addView(headerRow);
        TextView sub = new TextView(this); sub.setText("账号安全 · 通知 · 隐私"); sub.setTextSize(11); sub.setTextColor(0xFFBFA98A); sub.setPadding(dpToPx(this,40),dpToPx(this,6),0,0);
        header.addView(sub);
        root.addView(header);

        ScrollView sv = new ScrollView(this); sv.setVerticalScrollBarEnabled(false); sv.setFillViewport(true);
        sectionsLayout = new LinearLayout(this); sectionsLayout.setOrientation(LinearLayout.VERTICAL);
        sectionsLayout.setPadding(0, dpToPx(this,8), 0, dpToPx(this,26));
        sv.addView(sectionsLayout);
        // Match-parent width, height 0 and weight 1 make the scroll view fill whatever height
        // the header leaves.
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // 账号与安全
        addSectionTitle("账号与安全");
        LinearLayout accCard = createCardLayout();
        // Each row gets this activity and its own integer code. Across the page the codes are 0 to
        // 11, each used once; changing a code changes which action the row runs.
        accCard.addView(createMenuItem("修改密码", "定期更换，改完其它设备自动下线", 0xFF1B1D21, new SettingsActionRunnable(this, 4)), createMatchWrapParams());
        accCard.addView(createDivider());
        // A missing email falls back to an empty string, so the subtitle then shows only the
        // prefix.
        String email = AppUtils.getUser().optString("email", "");
        accCard.addView(createMenuItem("换绑邮箱", "当前 " + email, 0xFF1B1D21, new SettingsActionRunnable(this, 5)), createMatchWrapParams());
        accCard.addView(createDivider());
        accCard.addView(createMenuItem("登录设备管理", "查看已登录设备，可远程下线", 0xFF1B1D21, new SettingsActionRunnable(this, 6)), createMatchWrapParams());
        sectionsLayout.addView(accCard);

        // 推广
        addSectionTitle("推广");
        LinearLayout promoCard = createCardLayout();
        promoCard.addView(createMenuItem("推广海报", "生成专属二维码，保存后发朋友圈", 0xFF1B1D21, new SettingsActionRunnable(this, 7)), createMatchWrapParams());
        promoCard.addView(createDivider());
        promoCard.addView(createMenuItem("扫一扫", "识别二维码，直达商品或活动页", 0xFF1B1D21, new SettingsActionRunnable(this, 8)), createMatchWrapParams());
        sectionsLayout.addView(promoCard);

        // 通知
        addSectionTitle("通知");
        LinearLayout notifyCard = createCardLayout();
        notifyCard.addView(createMenuItem("通知设置", "客服回复 · 订单状态 · 到货提醒", 0xFF1B1D21, new SettingsActionRunnable(this, 9)), createMatchWrapParams());
        sectionsLayout.addView(notifyCard);

        // 通用
        addSectionTitle("通用");
        LinearLayout commonCard = createCardLayout();
        commonCard.addView(createMenuItem("清除缓存", "图片与临时文件", 0xFF1B1D21, new SettingsActionRunnable(this, 10)), createMatchWrapParams());
        commonCard.addView(createDivider());
        commonCard.addView(createMenuItem("检查更新", "当前 v4.4", 0xFF1B1D21, new SettingsActionRunnable(this, 11)), createMatchWrapParams());
        commonCard.addView(createDivider());
        commonCard.addView(createMenuItem("本机信息", "型号、系统版本、分辨率", 0xFF1B1D21, new SettingsActionRunnable(this, 0)), createMatchWrapParams());
        sectionsLayout.addView(commonCard);

        // 关于
        addSectionTitle("关于");
        LinearLayout aboutCard = createCardLayout();
        aboutCard.addView(createMenuItem("用户协议与隐私政策", "含第三方 SDK 清单", 0xFF1B1D21, new SettingsActionRunnable(this, 1)), createMatchWrapParams());
        aboutCard.addView(createDivider());
        aboutCard.addView(createMenuItem("关于云杉优选", "版本、客服时间、备案信息", 0xFF1B1D21, new SettingsActionRunnable(this, 2)), createMatchWrapParams());
        sectionsLayout.addView(aboutCard);

        // 危险项
        LinearLayout dangerCard = createCardLayout();
        // This card has no section title, and its row uses a distinct title colour.
        dangerCard.addView(createMenuItem("注销账号", "立即生效，账号匿名化并强制下线", 0xFFE8461E, new SettingsActionRunnable(this, 3)), createMatchWrapParams());
        sectionsLayout.addView(dangerCard);

        // 退出登录 (仅已登录显示)
        if (AppUtils.isLoggedIn()) {
            TextView logoutBtn = new TextView(this); logoutBtn.setText("退出登录"); logoutBtn.setTextSize(14.5f); logoutBtn.setTextColor(0xFF8A2B18);
            logoutBtn.setGravity(Gravity.CENTER); logoutBtn.setBackgroundResource(R.drawable.bg_card);
            logoutBtn.setPadding(0, dpToPx(this,15), 0, dpToPx(this,15));
            // The 14dp side margins match createCardLayout, so the button lines up with the cards
            // above it.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); lp.leftMargin = dpToPx(this,14); lp.rightMargin = dpToPx(this,14); lp.topMargin = dpToPx(this,14);
            logoutBtn.setLayoutParams(lp);
            logoutBtn.setOnClickListener(new SettingsClickListener(this, 0));
            logoutBtn.setOnTouchListener(new TouchScaleListener(1));
            sectionsLayout.addView(logoutBtn);
        }
    }

    public final void addSectionTitle(String text) {
        // Appends straight to sectionsLayout; calling it before the cards it heads keeps the title
        // above them.
        TextView tv = new TextView(this); tv.setText(text); tv.setTextSize(11.5f); tv.setTextColor(0xFFA5A29C); tv.setLetterSpacing(0.06f);
        tv.setPadding(dpToPx(this,26), dpToPx(this,16), dpToPx(this,26), dpToPx(this,7));
        sectionsLayout.addView(tv);
    }

    /**
     * Returns an empty card with match-width, wrap-height params and 14dp side margins. The caller
     * fills it and adds it to sectionsLayout.
     */
    public final LinearLayout createCardLayout() {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dpToPx(this,14); lp.rightMargin = dpToPx(this,14);
        card.setLayoutParams(lp); return card;
    }

    public final View createDivider() {
        View d = new View(this);
        d.setBackgroundColor(0xFFF0EBE3);
        // Thickness is density × 1.5 truncated, but never below 1px. For example, density 3 gives
        // 4px (from 4.5), and density 0.5 gives 0.75, which truncates to 0 and is raised to 1.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, (int)(getResources().getDisplayMetrics().density * 1.5)));
        // The 16dp left inset lines the divider up with the 16dp left padding of the menu rows.
        lp.leftMargin = dpToPx(this,16); d.setLayoutParams(lp); return d;
    }

    public final LinearLayout createMenuItem(String title, String subtitle, int titleColor, final Runnable action) {
        LinearLayout item = new LinearLayout(this); item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dpToPx(this,16), dpToPx(this,13), dpToPx(this,14), dpToPx(this,13));

        LinearLayout textCol = new LinearLayout(this); textCol.setOrientation(LinearLayout.VERTICAL);
        TextView t = new TextView(this); t.setText(title); t.setTextSize(14.5f); t.setTextColor(titleColor); textCol.addView(t);
        // A null or empty subtitle adds no second line. A long one stays on one line and is cut
        // with an ellipsis.
        if (subtitle != null && subtitle.length() > 0) {
            TextView s = new TextView(this); s.setText(subtitle); s.setTextSize(11); s.setTextColor(0xFFA5A29C);
            s.setPadding(0, dpToPx(this,3), 0, 0); s.setSingleLine(true); s.setEllipsize(TextUtils.TruncateAt.END);
            textCol.addView(s);
        }
        // Width 0 with weight 1 gives the text column all the space left of the arrow.
        item.addView(textCol, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        TextView arrow = new TextView(this); arrow.setText("›"); arrow.setTextSize(18); arrow.setTextColor(0xFFC9C2B6); item.addView(arrow);
        // The whole row is the tap target; the action runs through RunnableClickListener.
        item.setOnClickListener(new RunnableClickListener(action, 0));
        item.setOnTouchListener(new TouchScaleListener(1));
        return item;
    }

    public final EditText createInputField(String hint, boolean password) {
        EditText et = new EditText(this); et.setHint(hint); et.setTextSize(13.5f); et.setSingleLine(true);
        et.setPadding(0, dpToPx(this,10), 0, dpToPx(this,10)); et.setBackground(null); et.setHintTextColor(0xFFA5A29C);
        // Only a true flag masks the input; otherwise the default text input type is kept.
        if (password) et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return et;
    }

    public final String getVersionName() {
        try {
            // Any failure in the package lookup returns the fixed "4.x" instead.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "4.x";
        }
    }

    public final void requireLogin() {
        AppUtils.showToast(this, "请先登录");
        // Shows the prompt and opens LoginActivity without finishing this screen, so pressing back
        // returns here.
        startActivity(new Intent(this, LoginActivity.class));
    }

    public static LinearLayout.LayoutParams createMatchWrapParams() { return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); }

}
