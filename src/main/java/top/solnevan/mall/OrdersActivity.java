/*
 * Shows the user's orders under four filter tabs, with each order drawn as a card built in code.
 * onCreate turns the optional "status" extra into selectedTab and builds the tab bar. If the user
 * is logged in, it requests "orders"; otherwise it opens the login screen and closes. renderOrders
 * is static and takes the activity: it reads the shared orders list and selectedTab as they are at
 * call time and rebuilds every card, so changing either has no visible effect until it runs again.
 * buildTabs likewise has to be re-run after selectedTab changes for the highlight to move.
 */
package top.solnevan.mall;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.mall.ui.ActionClickListener;
import app.mall.ui.ApiClient;
import app.mall.ui.AppUtils;
import app.mall.ui.FontScaleActivity;
import app.mall.ui.ImageLoader;
import app.mall.ui.OrderClickListener;
import app.mall.ui.OrdersCallback;
import app.mall.ui.OrdersClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersActivity extends FontScaleActivity {
    /**
     * Index into tabTitles, from 0 to 3. It drives both the tab highlight in buildTabs and the
     * card filter in renderOrders.
     */
    public int selectedTab = 0;
    /**
     * Raw order objects. renderOrders reads pay_status, status, order_no, items, total,
     * coupon_amount, points_amount, express_company, express_no and id from each.
     */
    public final ArrayList<JSONObject> orders = new ArrayList<>();
    /**
     * The array length sets how many tabs are built, and each index must match a branch of the
     * filter in renderOrders.
     */
    public final String[] tabTitles = {"全部", "待付款", "待收货", "已完成"};
    public LinearLayout orderList;
    public LinearLayout tabBar;
    public LinearLayout emptyView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.appContext = getApplicationContext();
        setContentView(R.layout.activity_orders);
        this.orderList = findViewById(R.id.list);
        this.tabBar = findViewById(R.id.tabs);
        this.emptyView = findViewById(R.id.empty);
        findViewById(R.id.back).setOnClickListener(new OrdersClickListener(this, 0));
        findViewById(R.id.refresh).setOnClickListener(new OrdersClickListener(this, 1));
        // Map the requested order status to its tab index
        int extra = getIntent().getIntExtra("status", -1);
        // Tab indices sit one above the status values: 0 gives tab 1, 1 gives tab 2 and 2 gives
        // tab 3. A missing extra (-1) or any other value falls back to tab 0.
        if (extra == 0) {
            this.selectedTab = 1;
        } else if (extra == 1) {
            this.selectedTab = 2;
        } else if (extra == 2) {
            this.selectedTab = 3;
        } else {
            this.selectedTab = 0;
        }
        // Tabs are built before the login check, so they are drawn even on a pass that finishes
        // straight away.
        buildTabs();
        // When not logged in, no order request is made and the activity finishes after starting
        // LoginActivity.
        if (!AppUtils.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            // This is the only fetch in this file, so orderList holds no cards until something
            // calls renderOrders.
            ApiClient.get("orders", new OrdersCallback(this, 1));
        }
    }

    /**
     * Clears the bar first, so repeated calls after a tab change replace the tabs instead of
     * appending a second set. Each tab is a vertical column holding the label and an 18x2 dp
     * indicator.
     */
    public final void buildTabs() {
        this.tabBar.removeAllViews();
        for (int i = 0; i < this.tabTitles.length; i++) {
            TextView tab = new TextView(this);
            tab.setText(this.tabTitles[i]);
            tab.setTextSize(14.5f);
            tab.setPadding(AppUtils.dpToPx(this, 16.0f), 0, AppUtils.dpToPx(this, 16.0f), 0);
            tab.setGravity(Gravity.CENTER);
            boolean selected = i == this.selectedTab;
            tab.setTextColor(selected ? -45056 : -8748921);
            tab.getPaint().setFakeBoldText(selected);
            // The listener gets the tab index with code 0, while the card buttons below pass an
            // order or product id with codes 1 to 3.
            tab.setOnClickListener(new OrderClickListener(this, i, 0));
            LinearLayout column = new LinearLayout(this);
            // A vertical column, so the indicator sits below the label.
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER);
            column.addView(tab);
            // Underline shown only under the selected tab
            View indicator = new View(this);
            // Transparent for unselected tabs, so they keep the indicator's space and their labels
            // line up with the selected one.
            indicator.setBackgroundColor(i == this.selectedTab ? -45056 : Color.TRANSPARENT);
            LinearLayout.LayoutParams indicatorLp = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, 18.0f), AppUtils.dpToPx(this, 2.0f));
            indicatorLp.topMargin = AppUtils.dpToPx(this, 5.0f);
            column.addView(indicator, indicatorLp);
            this.tabBar.addView(column);
        }
    }

    /**
     * Rebuilds the whole list from activity.orders, counting the cards added so the empty view can
     * be toggled at the end. It touches views, so it must run on the main thread.
     */
    public static void renderOrders(OrdersActivity activity) {
        activity.orderList.removeAllViews();
        int shown = 0;
        for (int i = 0; i < activity.orders.size(); i++) {
            JSONObject order = activity.orders.get(i);
            // optInt returns 0 for a missing key, so an order without pay_status or status counts
            // as unpaid and open and appears under tab 1.
            int payStatus = order.optInt("pay_status");
            int status = order.optInt("status");
            // Keep only the orders matching the selected tab
            if (activity.selectedTab == 0 || ((activity.selectedTab == 1 && payStatus == 0 && status == 0) || ((activity.selectedTab == 2 && payStatus == 1 && status == 0) || (activity.selectedTab == 3 && status == 1)))) {
                LinearLayout card = new LinearLayout(activity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setBackgroundResource(R.drawable.bg_card);
                card.setPadding(AppUtils.dpToPx(activity, 14.0f), AppUtils.dpToPx(activity, 12.0f), AppUtils.dpToPx(activity, 14.0f), AppUtils.dpToPx(activity, 12.0f));
                LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cardLp.bottomMargin = AppUtils.dpToPx(activity, 10.0f);
                card.setLayoutParams(cardLp);
                int orderPayStatus = order.optInt("pay_status");
                int orderStatus = order.optInt("status");
                // The defaults cover the unpaid case. The checks are ordered so status 3 wins,
                // then status 1, then pay_status 1. For example, status 3 with pay_status 1 shows
                // the cancelled label, and any other status with pay_status 0 keeps the default.
                String statusText = "待付款";
                int statusColor = -45056;
                if (orderStatus == 3) {
                    statusText = "已取消";
                    statusColor = -8748921;
                } else if (orderStatus == 1) {
                    statusText = "已完成";
                    statusColor = -15040713;
                } else if (orderPayStatus == 1) {
                    statusText = "待收货";
                    statusColor = -14716949;
                }
                LinearLayout head = new LinearLayout(activity);
                head.setOrientation(LinearLayout.HORIZONTAL);
                TextView orderNo = new TextView(activity);
                orderNo.setText("订单号 " + order.optString("order_no"));
                orderNo.setTextSize(12.5f);
                orderNo.setTextColor(-8748921);
                // Width 0 with weight 1 lets the order number take the leftover width, which
                // pushes the status label to the right edge.
                orderNo.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                TextView statusView = new TextView(activity);
                statusView.setText(statusText);
                statusView.setTextSize(13.5f);
                statusView.setTextColor(statusColor);
                statusView.getPaint().setFakeBoldText(true);
                head.addView(orderNo);
                head.addView(statusView);
                card.addView(head);
                View divider = new View(activity);
                divider.setBackgroundColor(-986637);
                LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                dividerLp.topMargin = AppUtils.dpToPx(activity, 10.0f);
                dividerLp.bottomMargin = AppUtils.dpToPx(activity, 4.0f);
                card.addView(divider, dividerLp);
                // Items may be absent; the loop's null guard then draws no lines. Entries that are
                // not objects are skipped in the loop but still count toward the total at the
                // foot.
                JSONArray items = order.optJSONArray("items");
                for (int j = 0; items != null && j < items.length(); j++) {
                    JSONObject item = items.optJSONObject(j);
                    if (item != null) {
                        LinearLayout line = new LinearLayout(activity);
                        line.setOrientation(LinearLayout.HORIZONTAL);
                        line.setGravity(Gravity.CENTER_VERTICAL);
                        line.setPadding(0, AppUtils.dpToPx(activity, 8.0f), 0, 0);
                        ImageView thumb = new ImageView(activity);
                        thumb.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dpToPx(activity, 56.0f), AppUtils.dpToPx(activity, 56.0f)));
                        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        thumb.setBackgroundColor(-1117965);
                        // optString returns an empty string when "cover" is missing, and that
                        // value is still handed to the loader.
                        ImageLoader.loadImage(thumb, item.optString("cover"));
                        line.addView(thumb);
                        LinearLayout mid = new LinearLayout(activity);
                        mid.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams midLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        midLp.leftMargin = AppUtils.dpToPx(activity, 10.0f);
                        mid.setLayoutParams(midLp);
                        TextView title = new TextView(activity);
                        title.setText(item.optString("title"));
                        title.setTextSize(13.0f);
                        title.setTextColor(-15263718);
                        title.setMaxLines(2);
                        mid.addView(title);
                        TextView spec = new TextView(activity);
                        // A missing qty shows as 1.
                        spec.setText("数量 " + item.optInt("qty", 1));
                        spec.setTextSize(11.0f);
                        spec.setTextColor(-8748921);
                        spec.setPadding(0, AppUtils.dpToPx(activity, 3.0f), 0, 0);
                        mid.addView(spec);
                        line.addView(mid);
                        TextView price = new TextView(activity);
                        // This is the stored per-item price; it is not multiplied by qty.
                        price.setText("￥" + AppUtils.formatAmount(item.optDouble("price", 0.0d)));
                        price.setTextSize(13.5f);
                        price.setTextColor(-13947085);
                        line.addView(price);
                        card.addView(line);
                    }
                }
                LinearLayout foot = new LinearLayout(activity);
                foot.setOrientation(LinearLayout.HORIZONTAL);
                foot.setGravity(Gravity.CENTER_VERTICAL);
                foot.setPadding(0, AppUtils.dpToPx(activity, 10.0f), 0, 0);
                TextView count = new TextView(activity);
                // Counts entries in items, not quantities. For example, one entry with qty 3 shows
                // 1 here.
                count.setText("共 " + (items == null ? 0 : items.length()) + " 件");
                count.setTextSize(12.5f);
                count.setTextColor(-8748921);
                count.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                foot.addView(count);
                TextView total = new TextView(activity);
                total.setText("实付 ￥" + AppUtils.formatAmount(order.optDouble("total", 0.0d)));
                total.setTextSize(14.0f);
                total.setTextColor(-53971);
                total.getPaint().setFakeBoldText(true);
                foot.addView(total);
                // Appears only when either discount is positive and shows their sum, so coupon 5
                // plus points 2.5 prints formatAmount(7.5). It is added before foot, so it sits
                // above the total row.
                if (order.optDouble("coupon_amount", 0.0d) > 0.0d || order.optDouble("points_amount", 0.0d) > 0.0d) {
                    TextView saved = new TextView(activity);
                    saved.setText("已优惠 ￥" + AppUtils.formatAmount(order.optDouble("coupon_amount", 0.0d) + order.optDouble("points_amount", 0.0d)));
                    saved.setTextSize(11.5f);
                    saved.setTextColor(-1686016);
                    saved.setGravity(Gravity.RIGHT);
                    saved.setPadding(0, AppUtils.dpToPx(activity, 4.0f), 0, 0);
                    card.addView(saved);
                }
                card.addView(foot);
                // Only pay_status and a non-empty express_no are checked, so paid orders that are
                // completed or cancelled also show this row.
                if (orderPayStatus == 1 && order.optString("express_no").length() > 0) {
                    LinearLayout logistics = new LinearLayout(activity);
                    logistics.setOrientation(LinearLayout.HORIZONTAL);
                    logistics.setGravity(Gravity.CENTER_VERTICAL);
                    logistics.setBackgroundResource(R.drawable.bg_input);
                    logistics.setPadding(AppUtils.dpToPx(activity, 10.0f), AppUtils.dpToPx(activity, 8.0f), AppUtils.dpToPx(activity, 10.0f), AppUtils.dpToPx(activity, 8.0f));
                    LinearLayout.LayoutParams logLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    logLp.topMargin = AppUtils.dpToPx(activity, 10.0f);
                    TextView express = new TextView(activity);
                    // When the company key is missing, optString's default text is used in its
                    // place.
                    express.setText("物流：" + order.optString("express_company", "快递") + " " + order.optString("express_no"));
                    express.setTextSize(12.0f);
                    express.setTextColor(-12960446);
                    express.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                    TextView copy = new TextView(activity);
                    copy.setText("复制单号");
                    copy.setTextSize(11.5f);
                    copy.setTextColor(-45056);
                    // The copy action receives the tracking number itself with code 5.
                    copy.setOnClickListener(new ActionClickListener(activity, order.optString("express_no"), 5));
                    logistics.addView(express);
                    logistics.addView(copy);
                    card.addView(logistics, logLp);
                }
                // A missing id becomes 0 and is still passed to both buttons below.
                int orderId = order.optInt("id");
                // Unpaid open orders get cancel (code 1) and pay (code 2), both carrying the order
                // id.
                if (orderPayStatus == 0 && orderStatus == 0) {
                    LinearLayout actions = new LinearLayout(activity);
                    actions.setOrientation(LinearLayout.HORIZONTAL);
                    actions.setGravity(Gravity.RIGHT);
                    actions.setPadding(0, AppUtils.dpToPx(activity, 12.0f), 0, 0);
                    TextView btnCancelOrder = new TextView(activity);
                    btnCancelOrder.setText("取消订单");
                    btnCancelOrder.setTextSize(12.0f);
                    btnCancelOrder.setTextColor(-10854296);
                    btnCancelOrder.setPadding(AppUtils.dpToPx(activity, 16.0f), AppUtils.dpToPx(activity, 8.0f), AppUtils.dpToPx(activity, 16.0f), AppUtils.dpToPx(activity, 8.0f));
                    btnCancelOrder.setBackgroundResource(R.drawable.bg_btn_gray);
                    btnCancelOrder.setOnClickListener(new OrderClickListener(activity, orderId, 1));
                    TextView btnPay = new TextView(activity);
                    btnPay.setText("立即支付");
                    btnPay.setTextSize(12.0f);
                    btnPay.setTextColor(Color.WHITE);
                    btnPay.setPadding(AppUtils.dpToPx(activity, 18.0f), AppUtils.dpToPx(activity, 8.0f), AppUtils.dpToPx(activity, 18.0f), AppUtils.dpToPx(activity, 8.0f));
                    btnPay.setBackgroundResource(R.drawable.bg_btn_primary);
                    btnPay.setOnClickListener(new OrderClickListener(activity, orderId, 2));
                    LinearLayout.LayoutParams payLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    payLp.leftMargin = AppUtils.dpToPx(activity, 10.0f);
                    actions.addView(btnCancelOrder);
                    actions.addView(btnPay, payLp);
                    card.addView(actions);
                } else if (orderPayStatus == 1 && items != null && items.length() > 0) {
                    LinearLayout reviewActions = new LinearLayout(activity);
                    reviewActions.setGravity(Gravity.RIGHT);
                    reviewActions.setPadding(0, AppUtils.dpToPx(activity, 12.0f), 0, 0);
                    // Only the first item's product_id is used, and it stays 0 if that entry is
                    // not an object.
                    int firstProductId = 0;
                    if (items.optJSONObject(0) != null) {
                        firstProductId = items.optJSONObject(0).optInt("product_id");
                    }
                    TextView btnReview = new TextView(activity);
                    btnReview.setText("评价商品");
                    btnReview.setTextSize(12.0f);
                    btnReview.setTextColor(-45056);
                    btnReview.setPadding(AppUtils.dpToPx(activity, 16.0f), AppUtils.dpToPx(activity, 8.0f), AppUtils.dpToPx(activity, 16.0f), AppUtils.dpToPx(activity, 8.0f));
                    btnReview.setBackgroundResource(R.drawable.bg_tag);
                    btnReview.setOnClickListener(new OrderClickListener(activity, firstProductId, 3));
                    reviewActions.addView(btnReview);
                    card.addView(reviewActions);
                }
                activity.orderList.addView(card);
                shown++;
            }
        }
        // The empty view is shown when no order passed the filter, which includes an empty orders
        // list.
        activity.emptyView.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
    }
}
