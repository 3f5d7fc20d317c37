/*
 * Hosts the four main tabs (home, category, cart, mine) inside one FrameLayout and switches
 * between them without recreating anything. onCreate inflates every tab view once, wraps each in
 * its page controller and wires the bottom nav items, then calls show(0). show(int) is the single
 * switch point: it hides the other views, restyles and animates the nav icons, fades the new view
 * in and asks that tab's controller to load or redraw. The field current remembers the visible tab
 * so onResume refreshes only that tab, and every switch or resume also recomputes the cart badge.
 */
package top.solnevan.mall;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.mall.ui.ActionRunnable;
import app.mall.ui.AppUtils;
import app.mall.ui.CartView;
import app.mall.ui.CategoryPanel;
import app.mall.ui.FontScaleActivity;
import app.mall.ui.HomePage;
import app.mall.ui.IndexClickListener;
import app.mall.ui.MinePanel;
import app.mall.ui.PermissionHelper;
import app.mall.ui.TouchScaleListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FontScaleActivity {
    private static final int[] NAVS  = {R.id.navHome, R.id.navCat, R.id.navCart, R.id.navMine};
    private static final int[] ICONS = {R.id.icHome, R.id.icCat, R.id.icCart, R.id.icMine};
    private static final int[] LABELS = {R.id.txHome, R.id.txCat, R.id.txCart, R.id.txMine};

    private FrameLayout container;
    private View homeView, catView, cartView, mineView;
    private HomePage home;
    private CategoryPanel cat;
    private CartView cart;
    private MinePanel mine;
    private int current = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before any page controller is built, so AppUtils calls made while they are set
        // up already have a context.
        AppUtils.appContext = getApplicationContext();
        setContentView(R.layout.activity_main);

        container = findViewById(R.id.container);
        // Inflated without attaching so the container supplies layout params, then each view is
        // added once below; later switches only change visibility, so every tab keeps its view
        // state.
        homeView = getLayoutInflater().inflate(R.layout.view_home, container, false);
        catView = getLayoutInflater().inflate(R.layout.view_category, container, false);
        cartView = getLayoutInflater().inflate(R.layout.view_cart, container, false);
        mineView = getLayoutInflater().inflate(R.layout.view_mine, container, false);
        container.addView(homeView); container.addView(catView);
        container.addView(cartView); container.addView(mineView);

        // The controllers need the inflated views, and show(0) further down dereferences them, so
        // this block must stay between the inflation and the first show call.
        home = new HomePage(this, homeView);
        cat = new CategoryPanel(this, catView);
        cart = new CartView(this, cartView);
        mine = new MinePanel(this, mineView);

        for (int i = 0; i < NAVS.length; i++) {
            View nav = findViewById(NAVS[i]);
            nav.setOnClickListener(new IndexClickListener(this, i, 1));
            nav.setOnTouchListener(new TouchScaleListener(0));
        }

        show(0);
        // 启动后台消息轮询
        try { startService(new Intent(this, PollService.class)); } catch (Exception ignored) {}
        // Android 13+ 请求运行时通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && PermissionHelper.checkNotificationPermission(this) != PackageManager.PERMISSION_GRANTED)
            PermissionHelper.requestNotificationPermission(this, new String[]{"android.permission.POST_NOTIFICATIONS"});
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only reload home data when needed (not on every resume)
        if (current == 0 && home != null && (!home.loaded || System.currentTimeMillis() - home.lastLoadTime >= 12*1000)) {
            home.loadData();
        }
        if (current == 1 && cat != null) cat.loadCategories();
        if (current == 2) cart.render();
        if (current == 3) mine.refresh();
        // The badge is recomputed from the stored cart on every resume, whichever tab is showing.
        updateBadge();
    }

    /** 切换一级 Tab */
    public void show(int idx) {
        // Read by onResume to decide which tab to refresh.
        current = idx;
        View[] views = {homeView, catView, cartView, mineView};
        for (int i = 0; i < views.length; i++) {
            // GONE rather than INVISIBLE, so hidden tabs take no layout space inside the
            // FrameLayout.
            views[i].setVisibility(i == idx ? View.VISIBLE : View.GONE);
        }
        // Update nav states
        for (int i = 0; i < NAVS.length; i++) {
            boolean active = i == idx;
            ImageView ic = findViewById(ICONS[i]);
            ic.setColorFilter(active ? 0xFFF0C98A : 0xFF9C978D);
            TextView tx = findViewById(LABELS[i]);
            tx.setTextColor(active ? 0xFFF0C98A : 0xFF9C978D);
            // Cancelling and resetting the scale makes a previously active icon drop back to 1x
            // and stops repeated taps from stacking animations.
            ic.animate().cancel();
            ic.setScaleX(1f); ic.setScaleY(1f);
            if (active) {
                ic.animate().scaleX(1.1f).scaleY(1.1f).setDuration(280)
                        .setInterpolator(new OvershootInterpolator(3f)).start();
                // Posted at 300 ms, just after the 280 ms overshoot scale-up has finished.
                ic.postDelayed(new ActionRunnable(ic, 2), 300);
            }
        }
        // Animate content crossfade
        views[idx].setAlpha(0f);
        views[idx].animate().alpha(1f).setDuration(160).start();
        // Load tab-specific data
        if (idx == 0 && (!home.loaded || System.currentTimeMillis() - home.lastLoadTime >= 12*1000)) home.loadData();
        if (idx == 1) cat.loadCategories();
        if (idx == 2) cart.render();
        if (idx == 3) mine.refresh();
        updateBadge();
    }

    public void updateBadge() {
        TextView badge = findViewById(R.id.cartBadge);
        // The layout may lack a badge, in which case nothing is shown.
        if (badge == null) return;
        JSONArray cart = AppUtils.getCart();
        int total = 0;
        for (int i = 0; i < cart.length(); i++) {
            JSONObject it = cart.optJSONObject(i);
            // An entry without "qty" counts as 1 and non-object entries are skipped: quantities 2,
            // missing, 3 give 6.
            if (it != null) total += it.optInt("qty", 1);
        }
        // Zero hides the badge; totals above 99 are capped as "99+".
        if (total <= 0) badge.setVisibility(View.GONE);
        else { badge.setVisibility(View.VISIBLE); badge.setText(total > 99 ? "99+" : String.valueOf(total)); }
    }

    public void openDetail(int productId) {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("id", productId);
        startActivity(intent);
    }
}
