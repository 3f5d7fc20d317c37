/*
 * Builds the points screen in code: a title bar over a scroll view holding a hero card with the
 * balance, the sign-in streak and the sign-in button, then a rules card and a detail card. The
 * balance view, streak view, detail list and button are kept as fields so they can be updated
 * after the content is set. They start at the placeholder text "0" and "0 days". The click
 * listener is attached after setContentView, and the "points/me" request is sent last, once every
 * field it could reach is assigned.
 */
package top.solnevan.mall;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.mall.ui.TargetClickListener;
import app.mall.ui.ApiClient;
import app.mall.ui.AppUtils;
import app.mall.ui.FontScaleActivity;
import app.mall.ui.PointsCallback;
import app.mall.ui.TouchScaleListener;

public class PointsActivity extends FontScaleActivity {
    /**
     * An empty vertical container inside the detail card; no rows are added to it in this file.
     */
    public LinearLayout detailList;
    public TextView balanceView;
    public TextView streakView;
    public TextView signInButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.appContext = getApplicationContext();
        ViewGroup root = AppUtils.createColumnLayout(this);
        root.addView(AppUtils.createTitleBar(this, "我的积分", null, null));
        ScrollView scroll = new ScrollView(this);
        // Height 0 with weight 1 makes the scroll view fill the height left below the title bar.
        scroll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is twice the sides, leaving room below the last card when scrolled to
        // the end.
        container.setPadding(AppUtils.dpToPx(this, 12.0f), AppUtils.dpToPx(this, 12.0f), AppUtils.dpToPx(this, 12.0f), AppUtils.dpToPx(this, 24.0f));
        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setBackgroundResource(R.drawable.bg_points_hero);
        hero.setPadding(AppUtils.dpToPx(this, 18.0f), AppUtils.dpToPx(this, 18.0f), AppUtils.dpToPx(this, 18.0f), AppUtils.dpToPx(this, 18.0f));
        TextView tvBalanceLabel = AppUtils.createTextView(this, "可用积分", 12.5f, -855638017);
        hero.addView(tvBalanceLabel);
        this.balanceView = AppUtils.createTextView(this, "0", 34.0f, Color.WHITE);
        this.balanceView.getPaint().setFakeBoldText(true);
        hero.addView(this.balanceView);
        this.streakView = AppUtils.createTextView(this, "连续签到 0 天", 12.5f, -855638017);
        hero.addView(this.streakView);
        this.signInButton = new TextView(this);
        this.signInButton.setText("立即签到");
        this.signInButton.setTextSize(14.0f);
        this.signInButton.setTextColor(-45056);
        this.signInButton.setGravity(Gravity.CENTER);
        this.signInButton.setBackgroundResource(R.drawable.bg_pill_white);
        LinearLayout.LayoutParams signParams = AppUtils.createMarginParams(AppUtils.dpToPx(this, 108.0f), AppUtils.dpToPx(this, 38.0f), AppUtils.dpToPx(this, 14.0f));
        hero.addView(this.signInButton, signParams);
        // The touch listener is separate from the click listener set at the end of onCreate; both
        // stay attached to the button.
        this.signInButton.setOnTouchListener(new TouchScaleListener(1));
        container.addView(hero, AppUtils.createMarginParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        ViewGroup rulesCard = AppUtils.createCard(this);
        container.addView(rulesCard, AppUtils.createMarginParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(this, 12.0f)));
        TextView rulesTitle = AppUtils.createTextView(this, "积分规则", 15.0f, -15263718);
        rulesTitle.getPaint().setFakeBoldText(true);
        rulesCard.addView(rulesTitle);
        // These figures are display text only; nothing in this file enforces them.
        TextView rulesText = AppUtils.createTextView(this, "· 每天签到得积分，连续 7 天翻倍\n· 下单按实付金额返积分\n· 评价商品得积分\n· 下单时可用积分抵扣，最多抵 30%", 12.5f, -8748921);
        LinearLayout.LayoutParams rulesParams = AppUtils.createMarginParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(this, 8.0f));
        rulesCard.addView(rulesText, rulesParams);
        ViewGroup detailCard = AppUtils.createCard(this);
        container.addView(detailCard, AppUtils.createMarginParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(this, 12.0f)));
        TextView detailTitle = AppUtils.createTextView(this, "积分明细", 15.0f, -15263718);
        detailTitle.getPaint().setFakeBoldText(true);
        detailCard.addView(detailTitle);
        this.detailList = new LinearLayout(this);
        this.detailList.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams detailParams = AppUtils.createMarginParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(this, 6.0f));
        detailCard.addView(this.detailList, detailParams);
        scroll.addView(container);
        root.addView(scroll);
        setContentView(root);
        this.signInButton.setOnClickListener(new TargetClickListener(this, 7));
        // Until this request's callback acts, the hero card keeps its placeholder values.
        ApiClient.get("points/me", new PointsCallback(this, 0));
    }
}
