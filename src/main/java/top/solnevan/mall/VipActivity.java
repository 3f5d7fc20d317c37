/*
 * Shows the membership screen: a fixed grid of perks, a grid of purchasable plans fetched from the
 * "plans" endpoint, and the signed-in user's level and expiry fetched from "me". onCreate wires
 * the views and starts both requests, and the JSON replies are handed to VipResponseHandler along
 * with this activity. The static renderPlans, updateTotal and bindMemberInfo take the activity
 * explicitly and write into its public view fields, so code outside this class can drive the
 * screen. The plans array and selectedIndex are the shared state that plan rendering and the total
 * footer both read.
 */
package top.solnevan.mall;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.mall.ui.AppUtils;
import app.mall.ui.ApiClient;
import app.mall.ui.FontScaleActivity;
import app.mall.ui.IndexClickListener;
import app.mall.ui.TouchScaleListener;
import app.mall.ui.VipClickListener;
import app.mall.ui.VipResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipActivity extends FontScaleActivity {

  public LinearLayout planList;
  public LinearLayout benefitList;
  public TextView curLevel;
  public TextView curExpire;
  public TextView curDesc;
  public TextView totalPrice;
  public TextView totalHint;
  public TextView payBtn;

  /**
   * Starts empty rather than null, so renderPlans shows its empty message and updateTotal returns
   * quietly if they run before any plan data is stored.
   */
  public JSONArray plans = new JSONArray();
  /**
   * Index into plans of the highlighted plan. renderPlans draws that cell with the "on"
   * background, and updateTotal shows its price; an index past the end leaves the footer
   * unchanged.
   */
  public int selectedIndex = 0;

  /**
   * Each entry is a {title, description} pair. drawBenefits reads exactly eight of them by index,
   * so its loop bound must track this table's length.
   */
  public static final String[][] benefits = {
    {"会员折扣", "金卡 95 折、黑卡 9 折，下单自动抵扣"},
    {"专属优惠券", "每月可领会员专享券"},
    {"优先发货", "现货订单优先出库"},
    {"专属客服", "客服通道优先接入人工"},
    {"积分加倍", "下单返积分翻倍"},
    {"生日礼券", "生日当月赠无门槛券"},
    {"七天无理由", "退换货优先处理"},
    {"新品优先购", "限量商品提前开售"}
  };

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The application context, not the activity, goes into the shared static, so that static never
    // keeps this screen alive after it closes.
    AppUtils.appContext = getApplicationContext();
    setContentView(R.layout.activity_vip);
    overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);

    planList = findViewById(R.id.planList);
    benefitList = findViewById(R.id.benefitList);
    curLevel = findViewById(R.id.curLevel);
    curExpire = findViewById(R.id.curExpire);
    curDesc = findViewById(R.id.curDesc);
    totalPrice = findViewById(R.id.totalPrice);
    totalHint = findViewById(R.id.totalHint);
    payBtn = findViewById(R.id.payBtn);

    findViewById(R.id.back).setOnClickListener(new VipClickListener(VipActivity.this, 0));
    findViewById(R.id.benefitsLink).setOnClickListener(new VipClickListener(VipActivity.this, 1));
    findViewById(R.id.redeemLink).setOnClickListener(new VipClickListener(VipActivity.this, 2));
    payBtn.setOnClickListener(new VipClickListener(VipActivity.this, 3));
    payBtn.setOnTouchListener(new TouchScaleListener(1));

    AppUtils.animateIn(findViewById(R.id.vipHero), 0);

    // Perks are local constants, so they are drawn at once, while plans and member info only
    // appear after their network replies.
    drawBenefits();
    ApiClient.get("plans", new VipResponseHandler(VipActivity.this, 2));
    // The first fill of the level card. onResume repeats it, so the card also updates after the
    // user signs in or pays on another screen and comes back.
    refreshLoginState();
  }

  @Override
  public final void onResume() {
    super.onResume();
    refreshLoginState();
  }

  /**
   * Lays out the perks two per row. With eight entries, even indices 0, 2, 4 and 6 each start a
   * new row, giving four rows. Every row after the first gets an 8dp top gap.
   */
  private void drawBenefits() {
    benefitList.removeAllViews();
    LinearLayout row = null;
    for (int i = 0; i < 8; i++) {
      if (i % 2 == 0) {
        row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (i > 0) rp.topMargin = AppUtils.dpToPx(VipActivity.this, 8);
        row.setLayoutParams(rp);
        benefitList.addView(row);
      }
      LinearLayout cell = new LinearLayout(VipActivity.this);
      cell.setOrientation(LinearLayout.VERTICAL);
      cell.setBackgroundResource(R.drawable.bg_card);
      cell.setPadding(AppUtils.dpToPx(VipActivity.this, 12), AppUtils.dpToPx(VipActivity.this, 12),
                                AppUtils.dpToPx(VipActivity.this, 12), AppUtils.dpToPx(VipActivity.this, 12));
      TextView t = AppUtils.createTextView(VipActivity.this, benefits[i][0], 13.5f, -7710208);
      t.getPaint().setFakeBoldText(true);
      cell.addView(t);
      cell.addView(AppUtils.createTextView(VipActivity.this, benefits[i][1], 11f, -8748921),
                            AppUtils.createMarginParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                                    AppUtils.dpToPx(VipActivity.this, 4)));
      // Zero width with weight 1 splits the row evenly between the two cells. The 5dp inner
      // margins on the left cell's right side and the right cell's left side add up to a 10dp
      // gutter.
      LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      if (i % 2 == 0) cp.rightMargin = AppUtils.dpToPx(VipActivity.this, 5);
      else cp.leftMargin = AppUtils.dpToPx(VipActivity.this, 5);
      row.addView(cell, cp);
    }
  }

  /**
   * Rebuilds the plan grid from context.plans, two per row like the perks. An empty array shows a
   * notice and dims and disables the pay button instead.
   */
  public static void renderPlans(VipActivity context) {
    context.planList.removeAllViews();
    if (context.plans.length() == 0) {
      TextView empty = AppUtils.createTextView(context, "暂无可开通的套餐，请稍后再来", 13f, -5722443);
      context.planList.addView(empty);
      context.payBtn.setEnabled(false);
      context.payBtn.setAlpha(0.5f);
      return;
    }

    LinearLayout row = null;
    for (int i = 0; i < context.plans.length(); i++) {
      if (i % 2 == 0) {
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (i > 0) rp.topMargin = AppUtils.dpToPx(context, 10);
        row.setLayoutParams(rp);
        context.planList.addView(row);
      }

      final JSONObject p = context.plans.optJSONObject(i);
      // A non-object entry gets no cell, but its index still counts toward the pairing, so its
      // slot in the row stays empty.
      if (p == null) continue;
      // Copied into a final local so the click listener gets this cell's own index.
      final int idx = i;
      final boolean sel = (i == context.selectedIndex);

      LinearLayout cell = new LinearLayout(context);
      cell.setOrientation(LinearLayout.VERTICAL);
      cell.setBackgroundResource(sel ? R.drawable.bg_plan2_on : R.drawable.bg_plan2);
      cell.setPadding(AppUtils.dpToPx(context, 14), AppUtils.dpToPx(context, 14),
                                AppUtils.dpToPx(context, 12), AppUtils.dpToPx(context, 12));
      cell.setClickable(true);
      cell.setFocusable(true);

      // 名称 + 标签
      LinearLayout titleRow = new LinearLayout(context);
      titleRow.setGravity(Gravity.CENTER_VERTICAL);
      TextView name = AppUtils.createTextView(context, p.optString("name"), 14f,
                                sel ? -7710208 : -15263718);
      name.getPaint().setFakeBoldText(true);
      titleRow.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      String tag = p.optString("tag");
      if (tag.length() > 0) {
        TextView tagView = AppUtils.createTextView(context, tag, 9.5f, 0xFFFFFFFF);
        tagView.setBackgroundResource(R.drawable.bg_tag_dark);
        tagView.setPadding(AppUtils.dpToPx(context, 5), 0, AppUtils.dpToPx(context, 5), 0);
        titleRow.addView(tagView);
      }
      cell.addView(titleRow);

      // 价格
      LinearLayout priceRow = new LinearLayout(context);
      priceRow.setGravity(Gravity.BOTTOM);
      priceRow.setPadding(0, AppUtils.dpToPx(context, 8), 0, 0);
      TextView price = AppUtils.createTextView(context, "￥" + AppUtils.formatAmount(p.optDouble("price", 0)), 22f, -53971);
      price.getPaint().setFakeBoldText(true);
      priceRow.addView(price);
      double orig = p.optDouble("original_price", 0);
      // The struck-through original price appears only when it is strictly higher. For example,
      // price 199 with original_price 299 shows both, while an equal or missing original_price
      // (which reads as 0) shows only the price.
      if (orig > p.optDouble("price", 0)) {
        TextView origin = AppUtils.createTextView(context, "￥" + AppUtils.formatAmount(orig), 11f, -5722443);
        origin.setPaintFlags(origin.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        op.leftMargin = AppUtils.dpToPx(context, 6); op.bottomMargin = AppUtils.dpToPx(context, 3);
        priceRow.addView(origin, op);
      }
      cell.addView(priceRow);

      TextView dur = AppUtils.createTextView(context, p.optInt("days") + " 天有效期", 11f, -8748921);
      cell.addView(dur, AppUtils.createMarginParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        AppUtils.dpToPx(context, 3)));

      cell.setOnClickListener(new IndexClickListener(context, idx, 3));
      LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      if (i % 2 == 0) cp.rightMargin = AppUtils.dpToPx(context, 5);
      else cp.leftMargin = AppUtils.dpToPx(context, 5);
      row.addView(cell, cp);
      // Cells enter one after another: the delay grows by 40 per index, so the third plan (i=2)
      // gets 80.
      AppUtils.animateIn(cell, i * 40);
    }
  }

  /**
   * Fills the footer from the selected plan's price, name and days.
   */
  public static void updateTotal(VipActivity context) {
    JSONObject p = context.plans.optJSONObject(context.selectedIndex);
    if (p == null) return;
    context.totalPrice.setText("￥" + AppUtils.formatAmount(p.optDouble("price", 0)));
    context.totalHint.setText(p.optString("name") + " · " + p.optInt("days") + " 天");
  }

  /**
   * Fills the level card from the "me" object. With no "level" object, the name falls back to the
   * default level label and the discount falls back to 1.0.
   */
  public static void bindMemberInfo(VipActivity context, JSONObject me) {
    JSONObject level = me.optJSONObject("level");
    String lvlName = level != null ? level.optString("name") : "普通会员";
    context.curLevel.setText(lvlName);
    long expireAt = me.optLong("vip_expire_at", 0);
    // Paid status needs both vip_active == 1 and a positive expiry. The expiry timestamp is not
    // compared with the current time here.
    boolean vipActive = me.optInt("vip_active", 0) == 1 && expireAt > 0;
    if (vipActive) {
      // vip_expire_at is read as seconds since the epoch, so it is multiplied by 1000 to get the
      // milliseconds Date expects. The date is formatted in the device's default time zone.
      String exp = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(expireAt * 1000));
      context.curExpire.setText("有效期至 " + exp);
      double disc = level != null ? level.optDouble("discount", 1.0) : 1.0;
      // Converts a multiplier to the 折 figure with at most two decimals. For example, 0.95 × 1000
      // = 950, rounded stays 950, and 950 / 100 gives 9.5, shown as "9.5 折"; 0.9 gives "9.0 折".
      disc = Math.round(disc * 1000.0) / 100.0;
      context.curDesc.setText("当前享 " + disc + " 折会员价，续费可顺延有效期");
    } else {
      context.curExpire.setText("未开通付费会员");
      context.curDesc.setText("累计消费 ￥" + AppUtils.formatAmount(me.optDouble("total_spent", 0)) + "，开通会员立即享折扣");
    }
  }

  /**
   * Signed-out users get placeholder text and no network call. Signed-in users get a "me" request,
   * whose reply is handled by VipResponseHandler.
   */
  public final void refreshLoginState() {
    if (!AppUtils.isLoggedIn()) {
      curLevel.setText("未登录");
      curExpire.setText("登录后查看");
      curDesc.setText("登录后可开通会员，享会员价与专属客服");
      return;
    }
    ApiClient.get("me", new VipResponseHandler(VipActivity.this, 1));
  }

}
