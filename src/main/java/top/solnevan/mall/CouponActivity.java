/*
 * Coupon centre with two tabs: coupons to claim (tab 0) and the user's own (tab 1). The tabs go to
 * CouponTabListener, and loadCoupons sends the list for currentTab to CouponListHandler, which
 * draws the cards into couponList with the static builders below.
 */
package top.solnevan.mall;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.mall.ui.ApiClient;
import app.mall.ui.AppUtils;
import app.mall.ui.CouponListHandler;
import app.mall.ui.CouponTabListener;
import app.mall.ui.FontScaleActivity;

/** 领券中心：可领取 / 我的券 */
public class CouponActivity extends FontScaleActivity {
    public LinearLayout couponList;
    /** 0 可领取, 1 我的券. */
    public int currentTab = 0;
    public final TextView[] tabs = new TextView[2];

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.appContext = getApplicationContext();
        ViewGroup root = AppUtils.createColumnLayout(this);
        root.addView(AppUtils.createTitleBar(this, "领券中心", null, null));
        LinearLayout tabRow = new LinearLayout(this);
        tabRow.setBackgroundColor(Color.WHITE);
        String[] titles = {"可领取", "我的券"};
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = AppUtils.createTextView(this, titles[i], 14.5f, -8748921);
            tabs[i].setGravity(Gravity.CENTER);
            tabs[i].setOnClickListener(new CouponTabListener(this, i));
            tabRow.addView(tabs[i], new LinearLayout.LayoutParams(0, AppUtils.dpToPx(this, 44), 1));
        }
        root.addView(tabRow);
        ScrollView sv = new ScrollView(this);
        sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        couponList = new LinearLayout(this);
        couponList.setOrientation(LinearLayout.VERTICAL);
        couponList.setPadding(AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 2), AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 24));
        sv.addView(couponList);
        root.addView(sv);
        setContentView(root);
        updateTabs();
        loadCoupons();
    }

    /** The selected tab is orange and bold, the other grey. */
    public final void updateTabs() {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(i == currentTab ? -45056 : -8748921);
            tabs[i].getPaint().setFakeBoldText(i == currentTab);
        }
    }

    public final void loadCoupons() {
        if (currentTab == 0) ApiClient.get("coupon/list", new CouponListHandler(this, 0));
        else ApiClient.get("coupon/mine", new CouponListHandler(this, 1));
    }

    public static TextView buildEmptyView(CouponActivity a, String text) {
        TextView tv = AppUtils.createTextView(a, text, 13f, -5722443);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, AppUtils.dpToPx(a, 40), 0, 0);
        return tv;
    }

    /**
     * A horizontal card: the amount on the left, then name, threshold and expiry. The caller adds
     * its claim or use button as the last child.
     */
    public static LinearLayout buildCouponCard(CouponActivity a, String name, String type, double value, double minTotal, String endAt) {
        LinearLayout card = new LinearLayout(a);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.bg_coupon);
        card.setPadding(AppUtils.dpToPx(a, 14), AppUtils.dpToPx(a, 12), AppUtils.dpToPx(a, 14), AppUtils.dpToPx(a, 12));
        // Same display rule as the home coupon chips: 0.85 of type percent reads 8.5折.
        String val = "percent".equals(type) ? (Math.round(value * 100) / 10.0) + "折" : "￥" + AppUtils.formatAmount(value).replace(".00", "");
        TextView valueView = AppUtils.createTextView(a, val, 22f, -1554914);
        valueView.getPaint().setFakeBoldText(true);
        card.addView(valueView, new LinearLayout.LayoutParams(AppUtils.dpToPx(a, 84), LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout info = new LinearLayout(a);
        info.setOrientation(LinearLayout.VERTICAL);
        TextView nameView = AppUtils.createTextView(a, name, 14.5f, -15263718);
        nameView.getPaint().setFakeBoldText(true);
        info.addView(nameView);
        info.addView(AppUtils.createTextView(a, (minTotal > 0 ? "满" + (int) minTotal + " 可用" : "无门槛") + " · 有效期至 " + endAt, 11f, -8748921));
        card.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return card;
    }

    /** Small pill button; the caller sets its state, listener and size. */
    public static TextView buildTabButton(CouponActivity a, String text) {
        TextView tv = AppUtils.createTextView(a, text, 12.5f, Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundResource(R.drawable.bg_btn_primary);
        return tv;
    }
}
