/*
 * Drives the profile tab: the constructor looks up its views and attaches a click listener to
 * every entry, and refresh fills them according to login state. When logged out it shows fixed
 * placeholder text. When logged in it first binds the cached user from AppUtils.getUser, then
 * issues "me" and "levels" requests handled by LevelCallback. openOrders and openLogin are shared
 * with the listeners, so every order entry checks login the same way.
 */
package app.mall.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import top.solnevan.mall.LoginActivity;
import top.solnevan.mall.OrdersActivity;
import top.solnevan.mall.R;

public final class MinePanel {
    public final Activity activity;
    public final TextView avatarText;
    public final TextView nameText;
    public final TextView cardLevelText;
    public final TextView cardSpentText;
    public final TextView cardTipText;
    public final ProgressBar levelProgress;
    public final View logoutButton;
    public final TextView discountText;
    public final TextView levelText;

    /**
     * The view must contain every id used below except goVip, which is checked first; a missing
     * required id makes setOnClickListener throw NullPointerException.
     */
    public MinePanel(Activity activity, View view) {
        this.activity = activity;
        this.avatarText = view.findViewById(R.id.avatar);
        this.nameText = view.findViewById(R.id.mineName);
        this.levelText = view.findViewById(R.id.mineLevel);
        this.discountText = view.findViewById(R.id.mineDiscount);
        this.cardLevelText = view.findViewById(R.id.cardLevel);
        this.cardSpentText = view.findViewById(R.id.cardSpent);
        this.cardTipText = view.findViewById(R.id.cardTip);
        this.levelProgress = view.findViewById(R.id.lvProgress);
        this.logoutButton = view.findViewById(R.id.goLogout);

        // The numbers match MineClickListener's switch; orderAll2 gets 6, which falls into its
        // default branch and also lists all orders.
        view.findViewById(R.id.mineHead).setOnClickListener(new MineClickListener(this, 0));
        view.findViewById(R.id.mineSetting).setOnClickListener(new MineClickListener(this, 1));
        view.findViewById(R.id.allOrders).setOnClickListener(new MineClickListener(this, 2));
        view.findViewById(R.id.orderUnpaid).setOnClickListener(new MineClickListener(this, 3));
        view.findViewById(R.id.orderPaid).setOnClickListener(new MineClickListener(this, 4));
        view.findViewById(R.id.orderDone).setOnClickListener(new MineClickListener(this, 5));
        view.findViewById(R.id.orderAll2).setOnClickListener(new MineClickListener(this, 6));
        // ActivityNavClickListener and MenuClickListener receive the activity directly and number their
        // actions on their own, separately from MineClickListener.
        view.findViewById(R.id.goCoupons).setOnClickListener(new ActivityNavClickListener(activity, 7));
        view.findViewById(R.id.goFav).setOnClickListener(new ActivityNavClickListener(activity, 8));
        view.findViewById(R.id.goPoints).setOnClickListener(new ActivityNavClickListener(activity, 3));
        view.findViewById(R.id.goAddress).setOnClickListener(new ActivityNavClickListener(activity, 4));
        view.findViewById(R.id.goChat).setOnClickListener(new MenuClickListener(this, activity, 0));
        view.findViewById(R.id.goBenefit).setOnClickListener(new ActivityNavClickListener(activity, 5));

        // One listener instance serves both the card and the optional VIP entry, so both behave
        // the same.
        MenuClickListener memberClick = new MenuClickListener(this, activity, 1);
        view.findViewById(R.id.memberCard).setOnClickListener(memberClick);
        if (view.findViewById(R.id.goVip) != null) {
            view.findViewById(R.id.goVip).setOnClickListener(memberClick);
        }

        view.findViewById(R.id.goAbout).setOnClickListener(new ActivityNavClickListener(activity, 6));
        this.logoutButton.setOnClickListener(new MenuClickListener(this, activity, 2));
    }

    /**
     * Static, with an explicit owner, so listeners can call it; the status is passed through
     * unchanged as the "status" extra, with -1 coming from the all-orders entries.
     */
    public static void openOrders(MinePanel owner, int status) {
        if (!AppUtils.isLoggedIn()) {
            owner.openLogin();
            return;
        }
        Intent intent = new Intent(owner.activity, OrdersActivity.class);
        intent.putExtra("status", status);
        owner.activity.startActivity(intent);
    }

    public final void openLogin() {
        this.activity.startActivity(new Intent(this.activity, LoginActivity.class));
    }

    public final void refresh() {
        // Logged-out state resets every field, including the progress bar, and hides logout.
        if (!AppUtils.isLoggedIn()) {
            this.nameText.setText("点击登录");
            this.levelText.setText("未登录");
            this.discountText.setText("登录后查看会员价");
            this.avatarText.setText("易");
            this.cardLevelText.setText("未登录");
            this.cardSpentText.setText("登录后显示");
            this.cardTipText.setText("点击上方头像即可登录或注册");
            this.levelProgress.setProgress(0);
            if (this.logoutButton != null) this.logoutButton.setVisibility(View.GONE);
            return;
        }
        if (this.logoutButton != null) this.logoutButton.setVisibility(View.VISIBLE);
        // Binding the cached user first fills the panel at once, before the two requests below
        // complete.
        bindProfile(AppUtils.getUser(), null);
        ApiClient.get("me", new LevelCallback(this, 0));
        ApiClient.get("levels", new LevelCallback(this, 1));
    }

    public final void bindProfile(JSONObject user, JSONObject currentLevel) {
        // nickname takes priority over username even when it is present but empty, which is why an
        // empty result is replaced by the default on the next line. A null nickname counts as
        // missing.
        String display = user.isNull("nickname") ? user.optString("username", "会员") : user.optString("nickname");
        if (display.length() == 0) display = "会员";
        this.nameText.setText(display);
        // display is never empty at this point, so taking the first character cannot throw.
        this.avatarText.setText(display.substring(0, 1));

        // A level passed by the caller overrides the one nested in the user object.
        JSONObject level = currentLevel != null ? currentLevel : user.optJSONObject("level");
        String levelName = (level != null && level.optString("name").length() > 0) ? level.optString("name") : "普通会员";
        double discount = level != null ? level.optDouble("discount", 1.0) : 1.0;
        this.levelText.setText(levelName);
        this.cardLevelText.setText(levelName);
        // discount is a fraction of the full price. Example: 0.85 gives Math.round(85) / 10.0 =
        // 8.5, shown as 8.5 折; any value of 0.999 or above counts as no discount.
        this.discountText.setText(discount >= 0.999 ? "暂无会员折扣" : "会员价 " + (Math.round(discount * 100) / 10.0) + " 折");

        long expire = user.optLong("vip_expire_at", 0);
        int active = user.optInt("vip_active", 0);
        // vip_expire_at is epoch seconds and is shown only when vip_active is 1 and the expiry is
        // positive; otherwise total_spent is shown through AppUtils.formatAmount.
        this.cardSpentText.setText(active == 1 && expire > 0 ? "会员有效期至 " + new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(expire * 1000)) : "累计消费 ￥" + AppUtils.formatAmount(user.optDouble("total_spent", 0)));
    }
}
