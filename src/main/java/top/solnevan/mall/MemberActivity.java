/*
 * Shows the user's membership level, discount, total spending and the list of all levels with
 * their benefits. onCreate looks up the view fields, then fires asynchronous ApiClient requests:
 * "me" only when logged in, "levels" always, each with a MemberCallback tagged by index. The
 * static helpers take the activity as an argument and write into its public view fields, so they
 * only work after onCreate has looked those views up. Discounts are fractions of the full price
 * and are printed as tenths, the way 折 is read.
 */
package top.solnevan.mall;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.mall.ui.ApiClient;
import app.mall.ui.AppUtils;
import app.mall.ui.FontScaleActivity;
import app.mall.ui.MemberCallback;
import app.mall.ui.MemberClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberActivity extends FontScaleActivity {
    public LinearLayout levelList;
    public TextView curLevel, curDiscount, curSpent, curTip;
    public ProgressBar curProgress;

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        AppUtils.appContext = getApplicationContext();
        setContentView(R.layout.activity_member);
        levelList = findViewById(R.id.levelList);
        curLevel = findViewById(R.id.curLevel);
        curDiscount = findViewById(R.id.curDiscount);
        curSpent = findViewById(R.id.curSpent);
        curTip = findViewById(R.id.curTip);
        curProgress = findViewById(R.id.curProgress);
        findViewById(R.id.back).setOnClickListener(new MemberClickListener(this, 0));
        // The VIP button is optional in the layout, so it is only wired when present.
        if (findViewById(R.id.openVip) != null) findViewById(R.id.openVip).setOnClickListener(new MemberClickListener(this, 1));
        if (AppUtils.isLoggedIn()) {
            ApiClient.get("me", new MemberCallback(this, 0));
        }
        ApiClient.get("levels", new MemberCallback(this, 1));
    }

    public static void bindCurrentLevel(MemberActivity a, JSONObject me) {
        JSONObject lvl = me.optJSONObject("level");
        // With no level object the user shows the default name and a discount of 1, meaning full
        // price.
        String name = lvl != null ? lvl.optString("name") : "普通会员";
        double discount = lvl != null ? lvl.optDouble("discount", 1) : 1;
        a.curLevel.setText(name);
        // 0.999 or more reads as no discount; otherwise the value is rounded to one decimal in
        // tenths: 0.85 gives round(85)/10.0 = 8.5 折, and 0.875 gives round(87.5) = 88, so 8.8 折.
        a.curDiscount.setText(discount >= 0.999 ? "无折扣" : (Math.round(discount*100)/10.0) + " 折");
        a.curSpent.setText("累计消费 ￥"+AppUtils.formatAmount(me.optDouble("total_spent", 0)));
    }

    public static LinearLayout buildLevelCard(MemberActivity a, JSONObject details) {
        LinearLayout c = new LinearLayout(a); c.setOrientation(LinearLayout.VERTICAL);
        c.setBackgroundResource(R.drawable.bg_card);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = AppUtils.dpToPx(a, 10); c.setLayoutParams(p);
        c.setPadding(AppUtils.dpToPx(a, 16), AppUtils.dpToPx(a, 16), AppUtils.dpToPx(a, 16), AppUtils.dpToPx(a, 16));
        LinearLayout head = new LinearLayout(a); head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = new TextView(a); name.setText(details.optString("name"));
        name.setTextSize(16); name.setTextColor(0xFF17181A); name.getPaint().setFakeBoldText(true);
        TextView disc = new TextView(a);
        double dd = details.optDouble("discount", 1);
        disc.setText(dd >= 0.999 ? "无折扣" : (Math.round(dd*100)/10.0)+" 折");
        disc.setTextSize(13); disc.setTextColor(0xFFFF5000); disc.setPadding(AppUtils.dpToPx(a, 10), 0, 0, 0);
        TextView sp = new TextView(a);
        double th = details.optDouble("threshold", 0);
        // A threshold of zero or less means the level is granted on registration.
        sp.setText(th <= 0 ? "注册即享" : "满 ￥"+AppUtils.formatAmount(th));
        sp.setTextSize(12); sp.setTextColor(0xFF7A8087); sp.setGravity(Gravity.RIGHT);
        // Zero width with weight 1 lets this text take the rest of the header row, so its right
        // gravity pushes it to the far edge.
        sp.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        head.addView(name); head.addView(disc); head.addView(sp);
        c.addView(head);
        String benefits = details.optString("benefits");
        if (benefits.length() > 0) {
            // Each non-blank line of "benefits" becomes its own dotted row; blank or
            // whitespace-only lines are dropped.
            for (String line : benefits.split("\n")) {
                String t = line.trim();
                if (t.length() == 0) continue;
                LinearLayout row = new LinearLayout(a); row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, AppUtils.dpToPx(a, 8), 0, 0);
                TextView dot = new TextView(a); dot.setText("·"); dot.setTextSize(15); dot.setTextColor(0xFFFF5000);
                TextView bt = new TextView(a); bt.setText(t); bt.setTextSize(13); bt.setTextColor(0xFF5A6068);
                bt.setPadding(AppUtils.dpToPx(a, 6), 0, 0, 0);
                row.addView(dot); row.addView(bt);
                c.addView(row);
            }
        }
        return c;
    }

    public static void updateProgress(MemberActivity a, JSONArray levels) {
        // Find next level above current user's level
        JSONObject me = AppUtils.getUser();
        double spent = me.optDouble("total_spent", 0);
        int lvlId = me.optInt("level_id", 1);
        JSONObject next = null;
        for (int i = 0; i < levels.length(); i++) {
            JSONObject l = levels.optJSONObject(i);
            if (l == null) continue;
            // Picks the first level in array order with a higher id and a threshold above the
            // amount spent, so it is the next level only if the array is in ascending order; that
            // condition also keeps th - spent positive below.
            if (l.optInt("id") > lvlId && l.optDouble("threshold", 0) > spent) {
                next = l; break;
            }
        }
        // Logged-out users get a prompt and an empty bar, even when a next level was found.
        if (!AppUtils.isLoggedIn()) { a.curTip.setText("登录后可查看当前等级与成长进度"); a.curProgress.setProgress(0); return; }
        if (next != null) {
            double th = next.optDouble("threshold", 0);
            // With 300 spent and a 1000 threshold, pct is 30; the clamp keeps it between 3 and
            // 100, so a small sliver always shows.
            int pct = th > 0 ? (int)(spent*100/th) : 0;
            a.curProgress.setProgress(Math.max(3, Math.min(100, pct)));
            a.curTip.setText("再消费 ￥"+AppUtils.formatAmount((th-spent))+" 升级"+next.optString("name"));
        } else {
            a.curProgress.setProgress(100); a.curTip.setText("已是最高等级，感谢你的支持");
        }
    }
}
