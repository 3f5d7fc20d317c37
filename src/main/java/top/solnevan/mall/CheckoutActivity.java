/*
 * Order confirmation, built in code. The "items" extra is the JSON array of goods from buy-now or
 * the cart. onCreate draws the address, goods, coupon, points and remark cards over a bottom bar
 * with the payable amount and the submit button, wires CheckoutClickListener 0-4, then requests
 * address/list and points/me for CheckoutCallback 0 and 1. The public fields are the state the
 * listener, the callback and the coupon chooser read and write.
 */
package top.solnevan.mall;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.mall.ui.ApiClient;
import app.mall.ui.AppUtils;
import app.mall.ui.CheckoutCallback;
import app.mall.ui.CheckoutClickListener;
import app.mall.ui.FontScaleActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** 确认订单 */
public class CheckoutActivity extends FontScaleActivity {
    public JSONArray items = new JSONArray();
    public int addressId;
    public String contactName = "", contactPhone = "", addressText = "";
    public int couponId;
    public double couponDiscount;
    public String couponTitle = "";
    public int availablePoints, pointsUsed;
    public double pointsDiscount;
    public TextView addressView, couponView, pointsView, payableView, submitButton;
    public EditText remarkInput;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.appContext = getApplicationContext();
        try {
            items = new JSONArray(getIntent().getStringExtra("items"));
        } catch (Exception ignored) {
        }
        ViewGroup root = AppUtils.createColumnLayout(this);
        LinearLayout bar = AppUtils.createTitleBar(this, "确认订单", null, null);
        // The title bar's first child is its back arrow.
        bar.getChildAt(0).setOnClickListener(new CheckoutClickListener(this, 0));
        root.addView(bar);
        ScrollView sv = new ScrollView(this);
        sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(AppUtils.dpToPx(this, 12), 0, AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 24));

        LinearLayout addressCard = AppUtils.createCard(this);
        addressView = AppUtils.createTextView(this, "请选择收货地址 ›", 14.5f, -15263718);
        addressCard.addView(addressView);
        addressCard.setOnClickListener(new CheckoutClickListener(this, 1));
        body.addView(addressCard, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(this, 12)));

        LinearLayout goodsCard = AppUtils.createCard(this);
        for (int i = 0; i < items.length(); i++) {
            JSONObject g = items.optJSONObject(i);
            if (g == null) continue;
            LinearLayout line = new LinearLayout(this);
            line.setPadding(0, AppUtils.dpToPx(this, 4), 0, AppUtils.dpToPx(this, 4));
            TextView title = AppUtils.createTextView(this, g.optString("title"), 13.5f, -15263718);
            title.setMaxLines(2);
            line.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            line.addView(AppUtils.createTextView(this, "￥" + AppUtils.formatAmount(g.optDouble("price", 0)) + " ×" + g.optInt("qty", 1), 13.5f, -13947085));
            goodsCard.addView(line);
        }
        body.addView(goodsCard, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(this, 12)));

        couponView = AppUtils.createTextView(this, "选择优惠券 ›", 13.5f, -53971);
        body.addView(buildRow("优惠券", couponView, 2), AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(this, 12)));
        pointsView = AppUtils.createTextView(this, "暂无积分", 13.5f, -8748921);
        body.addView(buildRow("积分抵扣", pointsView, 3), AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(this, 12)));

        remarkInput = AppUtils.createInput(this, "订单备注（选填）", AppUtils.dpToPx(this, 44));
        body.addView(remarkInput, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(this, 44), AppUtils.dpToPx(this, 12)));
        sv.addView(body);
        root.addView(sv);

        LinearLayout footer = new LinearLayout(this);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setBackgroundColor(Color.WHITE);
        footer.setPadding(AppUtils.dpToPx(this, 16), AppUtils.dpToPx(this, 8), AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 10));
        payableView = AppUtils.createTextView(this, "", 16f, -53971);
        payableView.getPaint().setFakeBoldText(true);
        footer.addView(payableView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        submitButton = AppUtils.createButton(this, "提交订单");
        submitButton.setOnClickListener(new CheckoutClickListener(this, 4));
        footer.addView(submitButton, new LinearLayout.LayoutParams(AppUtils.dpToPx(this, 120), AppUtils.dpToPx(this, 44)));
        root.addView(footer);

        setContentView(root);
        refreshPayable();
        ApiClient.get("address/list", new CheckoutCallback(this, 0));
        ApiClient.get("points/me", new CheckoutCallback(this, 1));
    }

    /** A card row with a label on the left and value on the right, tapping it runs the given kind. */
    private LinearLayout buildRow(String label, TextView value, int kind) {
        LinearLayout row = AppUtils.createCard(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(AppUtils.createTextView(this, label, 14f, -15263718), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(value);
        row.setOnClickListener(new CheckoutClickListener(this, kind));
        return row;
    }

    /** Sum of price × qty over the goods; a missing qty counts as 1, as in the order request. */
    public final double goodsTotal() {
        double sum = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject g = items.optJSONObject(i);
            if (g != null) sum += g.optDouble("price", 0) * g.optInt("qty", 1);
        }
        return sum;
    }

    /**
     * The member level's discount, read as the detail screen reads it (no level or 1 takes nothing
     * off), the coupon and the points are taken from the goods total, kept from going below 0.
     */
    public final void refreshPayable() {
        JSONObject lvl = AppUtils.getUser().optJSONObject("level");
        double discount = lvl == null ? 1 : lvl.optDouble("discount", 1);
        double member = discount > 0 && discount < 1 ? Math.round(goodsTotal() * (1 - discount) * 100) / 100.0 : 0;
        payableView.setText("实付 ￥" + AppUtils.formatAmount(Math.max(0, goodsTotal() - member - couponDiscount - pointsDiscount)));
    }

    public final void setAddress(int id, String name, String phone, String text) {
        addressId = id;
        contactName = name;
        contactPhone = phone;
        addressText = text;
        addressView.setText(name + "  " + phone + "\n" + text);
    }

    /** The address picked in AddressActivity (request code 21 from CheckoutClickListener kind 1). */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 21 && resultCode == RESULT_OK) {
            setAddress(data.getIntExtra("id", 0), data.getStringExtra("name"), data.getStringExtra("phone"), data.getStringExtra("text"));
        }
    }
}
