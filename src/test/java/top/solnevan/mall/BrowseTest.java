/*
 * Robolectric tests that walk through launch, the main tabs, home, category, search, product
 * detail and reviews against the test server's shop. Each test changes shop config or users under
 * the shop lock, launches an activity and drives it by tapping visible labels. It then checks
 * screen text, toasts and queued started intents. Splash timers and countdowns only run when the
 * looper is advanced by hand, so the tests choose how much time passes. started pops one queued
 * intent per call, so consecutive calls read consecutive launches.
 */
package top.solnevan.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.mall.ui.ApiClient;
import app.mall.ui.AppUtils;

/** Launch, the main tabs, home, category, search, product detail and reviews, as a user runs them. */
public class BrowseTest extends Harness {
    /** The activity the app started last, or null. */
    static Intent started() {
        // Each call removes the intent it returns, so the next call yields the following launch,
        // not the same one again.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    static String target(Intent i) {
        return i.getComponent().getShortClassName();
    }

    /**
     * Turns the splash ad on with the given image and link and a 4 second countdown, changing
     * config under the shop lock like the other shop edits.
     */
    void splashAd(String img, String url) throws Exception {
        synchronized (server.shop) {
            server.shop.config.put("splash_enable", 1).put("splash_img", img).put("splash_url", url).put("splash_seconds", 4);
        }
    }

    @Test
    public void launchShowsTheAdAndSkipsOnce() throws Exception {
        splashAd(server.origin() + "/img/p1.png", "https://ad.example/sale");
        SplashActivity s = launch(SplashActivity.class, new Intent());
        assertTrue(screen(s), screen(s).contains("跳过 4\n广告"));
        // Child 2 of the skip button's parent is the ad image; a non-null drawable shows that the
        // image at the server URL loaded.
        assertNotNull(((ImageView) ((ViewGroup) s.skipButton.getParent()).getChildAt(2)).getDrawable());
        // One second of looper time turns the label from 4 to 3, which is the text the tap looks
        // for.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tap(s, "跳过 3");
        assertEquals(".MainActivity", target(started()));
        assertTrue(s.isFinishing());
        // A second skip after leaving, plus five more seconds for the countdown, must start
        // nothing, so navigation happens only once.
        s.skipButton.performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(started());
    }

    @Test
    public void splashAdLinkAndItsFallbacks() throws Exception {
        splashAd(server.origin() + "/img/p2.png", "https://ad.example/sale");
        SplashActivity s = launch(SplashActivity.class, new Intent());
        ((ViewGroup) s.skipButton.getParent()).getChildAt(2).performClick();
        // A tap on the ad image queues two launches, MainActivity and then the ad link; the
        // started call on the next line reads the second one.
        assertEquals(".MainActivity", target(started()));
        assertEquals("https://ad.example/sale", started().getDataString());
        // the countdown runs out
        s = launch(SplashActivity.class, new Intent());
        // Three one-second steps take the 4 second countdown down to 1; the fourth step ends it
        // and opens main.
        for (int i = 0; i < 3; i++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("跳过 1", s.skipButton.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(".MainActivity", target(started()));
        // an ad image that does not load gives way after 1.8 s
        splashAd(server.origin() + "/img/none.png", "");
        s = launch(SplashActivity.class, new Intent());
        // 1800 ms of looper time with no tap is enough for the fallback to open main.
        ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);
        assertEquals(".MainActivity", target(started()));
        // a VIP member skips the ad
        splashAd(server.origin() + "/img/p1.png", "");
        synchronized (server.shop) {
            // VIP validity runs one day from now in epoch seconds; with it the splash navigates
            // during launch, so navigated is already set.
            server.shop.user("test@example.com").vipExpireAt = System.currentTimeMillis() / 1000 + 86400;
        }
        login("test@example.com");
        s = launch(SplashActivity.class, new Intent());
        assertTrue(s.navigated);
        assertEquals(".MainActivity", target(started()));
    }

    @Test
    public void forcedUpdateHoldsTheLaunch() throws Exception {
        synchronized (server.shop) {
            // The forced update has a newer name and a download link, yet this first launch passes
            // because the app's version 21 is not older than the config's.
            server.shop.config.put("force_update", 1).put("version_name", "5.2.0").put("apk_url", "https://dl.example/mall.apk");
        }
        launch(SplashActivity.class, new Intent());
        assertNull("version 21 is not newer", ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(".MainActivity", target(started()));
        synchronized (server.shop) {
            // Raising the config version to 22 is what makes the update apply.
            server.shop.config.put("version", 22);
        }
        SplashActivity s = launch(SplashActivity.class, new Intent());
        // Six seconds is past both the countdown and the five second fallback, yet the dialog
        // still holds main back.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(d).getTitle());
        assertTrue(shadowOf(d).getMessage().toString().contains("最新版本：v5.2.0"));
        assertTrue(d.isShowing());
        assertNull(started());
        // Confirming opens the download link and leaves the splash open.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://dl.example/mall.apk", started().getDataString());
        assertFalse(s.isFinishing());
        s = launch(SplashActivity.class, new Intent());
        // Refusing the update finishes the splash and starts nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(s.isFinishing());
        assertNull(started());
    }

    @Test
    public void withoutAConfigReplyMainFollowsAfterFiveSeconds() throws Exception {
        ApiClient.registerDevice();
        // The splash launches while this thread holds the shop lock, which the test relies on to
        // keep the config reply back. Only the fallback can move on: nothing has started at 4 s,
        // and the splash is finishing at 5 s.
        synchronized (server.shop) {
            SplashActivity s = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup().get();
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
            assertNull(started());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(s.isFinishing());
        }
        // Once the lock is released the reply arrives during settle, and it must not start a
        // second main.
        assertEquals(".MainActivity", target(started()));
        settle();
        assertNull("the late reply moves nothing", started());
    }

    @Test
    public void mainTabsSwitchTintAndCountTheCart() throws Exception {
        // The badge counts quantities, not rows: qty 2 plus 1 for the row without qty gives 3,
        // while the cart tab title counts the 2 rows.
        AppUtils.saveCart(new JSONArray("[{\"id\":1,\"qty\":2},{\"id\":2}]"));
        MainActivity m = launch(MainActivity.class, new Intent());
        assertEquals("3", ((TextView) m.findViewById(R.id.cartBadge)).getText().toString());
        ViewGroup tabs = m.findViewById(R.id.container);
        int[] labels = {R.id.txHome, R.id.txCat, R.id.txCart, R.id.txMine};
        String[] names = {"首页", "分类", "购物车", "我的"};
        // Visits tabs 1, 2, 3 and then 0; after each tap only that tab's container child is
        // visible and only its label has the selected tint.
        for (int t : new int[] {1, 2, 3, 0}) {
            tap(m, names[t]);
            for (int i = 0; i < 4; i++) {
                assertEquals(i == t ? View.VISIBLE : View.GONE, tabs.getChildAt(i).getVisibility());
                assertEquals(i == t ? 0xFFF0C98A : 0xFF9C978D, ((TextView) m.findViewById(labels[i])).getCurrentTextColor());
            }
        }
        tap(m, "我的");
        assertTrue(screen(m).contains("点击登录"));
        tap(m, "购物车");
        assertTrue(screen(m).contains("购物车（2）"));
    }

    @Test
    public void homeShowsTheShopAndOpensItsScreens() throws Exception {
        MainActivity m = launch(MainActivity.class, new Intent());
        String home = screen(m);
        assertTrue(home, home.contains("数码配件\n家居生活\n美妆个护\n食品饮料\n会员卡密\n户外运动\n领券中心\n签到有礼\n会员中心\n在线客服"));
        assertTrue(home, home.contains("￥5\n  无门槛\n￥20\n  满100\n9.0折\n  满50\n领券中心 ›"));
        assertTrue(home, home.contains("限时秒杀"));
        assertTrue(home, home.contains("无线蓝牙耳机 Pro\n¥199.00\n65W"));
        assertTrue(home, home.contains("视频会员月卡\n新品上架\n¥15.00\n已售 2300"));
        ViewGroup root = m.findViewById(R.id.homeRoot);
        ViewGroup bar = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        ViewGroup pill = (ViewGroup) root.getChildAt(1);
        // Five seconds of looper time moves the home notice on to a text that was not shown at
        // first.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(screen(m).contains("正品行货 · 假一赔十"));
        // Seconds left until 23:59:59 today, the end the flash sale countdown is expected to
        // match.
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        long left = (end.getTimeInMillis() - System.currentTimeMillis()) / 1000;
        // The countdown reads hours, separator, minutes, separator, seconds, so indexes 0, 2 and 4
        // hold the numbers; 01, 02, 03 gives 3723 s. The 5 s tolerance covers time passing between
        // the two readings.
        String[] hms = texts(((ViewGroup) find(root, "限时秒杀").getParent()).getChildAt(1)).split("\n");
        long shown = Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[2]) * 60 + Long.parseLong(hms[4]);
        assertTrue(shown + " vs " + left, Math.abs(shown - left) <= 5);

        // Child 1 of the top bar opens chat only for a logged-in user; a guest is sent to login
        // instead.
        bar.getChildAt(1).performClick();
        assertEquals(".LoginActivity", target(started()));
        login("test@example.com");
        bar.getChildAt(1).performClick();
        assertEquals(".ChatActivity", target(started()));
        pill.performClick();
        assertEquals(".SearchActivity", target(started()));
        // Child 1 of the search pill is the keyword field. The padded keyword must arrive trimmed
        // both from the button and from editor action 3, IME_ACTION_SEARCH.
        EditText input = (EditText) pill.getChildAt(1);
        input.setText(" 咖啡 ");
        tap(m, "搜索");
        assertEquals("咖啡", started().getStringExtra("kw"));
        input.onEditorAction(3);
        assertEquals("咖啡", started().getStringExtra("kw"));
        tap(m, "领券中心 ›");
        assertEquals(".CouponActivity", target(started()));
        tap(m, "￥20");
        assertEquals(".CouponActivity", target(started()));
        tap(m, "食品饮料");
        // The food tile passes category id 4 on to search.
        assertEquals(4, started().getIntExtra("cat_id", 0));
        tap(m, "北欧陶瓷马克杯");
        Intent detail = started();
        assertEquals(".DetailActivity", target(detail));
        assertEquals(4, detail.getIntExtra("id", 0));
    }

    @Test
    public void categoryTabLoadsEachCategory() throws Exception {
        MainActivity m = launch(MainActivity.class, new Intent());
        tap(m, "分类");
        View tab = m.findViewById(R.id.catProducts);
        assertTrue(texts(tab).contains("无线蓝牙耳机 Pro") && texts(tab).contains("视频会员月卡"));
        tap(m, "美妆个护");
        assertEquals("美妆个护", ((TextView) m.findViewById(R.id.catTitle)).getText().toString());
        // The exact text pins the full product card order: badge, name, subtitle, price, original
        // price, sold count.
        assertEquals("特价\n氨基酸洁面乳\n温和清洁 · 120g\n¥59\n¥79\n已售500\n保湿补水面膜 10 片\n玻尿酸精华\n¥49.9\n已售230\n", texts(tab));
        tap(m, "户外运动");
        // An empty category clears the list and shows the empty view; choosing another category
        // hides it again.
        assertEquals("", texts(tab));
        assertEquals(View.VISIBLE, m.findViewById(R.id.catEmpty).getVisibility());
        tap(m, "数码配件");
        assertEquals(View.GONE, m.findViewById(R.id.catEmpty).getVisibility());
        tap(m, "65W 氮化镓快充头");
        assertEquals(2, started().getIntExtra("id", 0));
        tap(m, "搜索商品");
        assertEquals(".SearchActivity", target(started()));
    }

    @Test
    public void searchByButtonKeyboardCategoryAndTag() throws Exception {
        SearchActivity s = launch(SearchActivity.class, new Intent());
        assertTrue(screen(s).contains("热门分类\n数码配件\n家居生活\n美妆个护\n食品饮料\n会员卡密\n"));
        s.keywordInput.setText(" 咖啡 ");
        tap(s, "搜索");
        assertEquals("特价\n挂耳咖啡 20 包\n中深烘焙 · 现磨风味\n¥45\n¥68\n已售980\n", texts(s.listLayout));
        s.keywordInput.setText("充");
        s.keywordInput.onEditorAction(3);
        // The editor-action path is settled by hand before the list is read.
        settle();
        assertTrue(texts(s.listLayout).contains("65W 氮化镓快充头") && texts(s.listLayout).contains("磁吸充电宝 10000mAh"));
        s.keywordInput.setText("不存在");
        tap(s, "搜索");
        assertEquals(View.VISIBLE, s.emptyLayout.getVisibility());
        assertEquals("", texts(s.listLayout));
        // With an empty keyword, tapping a hot category searches by category and hides both the
        // hot box and the empty view.
        s.keywordInput.setText("");
        tap(s, "美妆个护");
        assertEquals(View.GONE, s.hotBoxLayout.getVisibility());
        assertEquals(View.GONE, s.emptyLayout.getVisibility());
        assertTrue(texts(s.listLayout).startsWith("特价\n氨基酸洁面乳"));
        tap(s, "保湿补水面膜 10 片");
        assertEquals(7, started().getIntExtra("id", 0));
        // A cat_id extra at launch lists only that category, so no digital product appears.
        s = launch(SearchActivity.class, new Intent().putExtra("cat_id", 4));
        assertTrue(texts(s.listLayout).contains("挂耳咖啡 20 包\n") && texts(s.listLayout).contains("每日坚果 30 袋\n"));
        assertFalse(texts(s.listLayout).contains("无线蓝牙耳机"));
    }

    @Test
    public void detailFavouriteQuantityCartAndBuy() throws Exception {
        synchronized (server.shop) {
            // 600 spent is silver at 9.8 折, so the member price is 129.00 × 0.98 = 126.42.
            server.shop.user("test@example.com").totalSpent = 600;
        }
        login("test@example.com");
        DetailActivity d = launch(DetailActivity.class, new Intent().putExtra("id", 3));
        assertTrue(screen(d), screen(d).contains("♡\n￥129.00\n会员价 ￥126.42（9.8 折）\n磁吸充电宝 10000mAh\n无线磁吸 · 轻薄机身\n已售 45 · 库存 3\n已选\n1 件\n›\n暂无评价"));
        tap(d, "♡");
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        // favorites.get(1) holds the product ids favourited under key 1; the first tap adds
        // product 3 and the second tap removes it.
        assertTrue(server.shop.favorites.get(1).contains(3));
        tap(d, "♥");
        assertEquals("♡", ((TextView) d.findViewById(R.id.favBtn)).getText().toString());
        assertFalse(server.shop.favorites.get(1).contains(3));

        tap(d, "已选");
        Dialog sheet = ShadowDialog.getLatestDialog();
        TextView qty = sheet.findViewById(R.id.qtyValue);
        assertTrue(texts(qty.getRootView()).contains("库存 3 件"));
        // Minus at 1 keeps the quantity at 1.
        sheet.findViewById(R.id.qtyMinus).performClick();
        assertEquals("1", qty.getText().toString());
        // Three plus taps go 1→2→3; the third reaches the stock of 3, so the value stays 3 and the
        // limit toast shows.
        for (int i = 0; i < 3; i++) sheet.findViewById(R.id.qtyPlus).performClick();
        assertEquals("3", qty.getText().toString());
        assertEquals("已经到库存上限", ShadowToast.getTextOfLatestToast());
        sheet.findViewById(R.id.specConfirm).performClick();
        assertEquals("3 件", ((TextView) d.findViewById(R.id.specValue)).getText().toString());

        tap(d, "加入购物车");
        // Adding to the cart stores one row with the chosen quantity, and a fresh main screen's
        // badge reads it back.
        JSONObject row = AppUtils.getCart().getJSONObject(0);
        assertEquals(1, AppUtils.getCart().length());
        assertEquals(3, row.getInt("id"));
        assertEquals(3, row.getInt("qty"));
        MainActivity m = launch(MainActivity.class, new Intent());
        assertEquals("3", ((TextView) m.findViewById(R.id.cartBadge)).getText().toString());

        tap(d, "立即购买");
        Intent buy = started();
        assertEquals(".CheckoutActivity", target(buy));
        // Buy now hands the single item, with quantity 3, to checkout as a JSON string extra.
        JSONArray items = new JSONArray(buy.getStringExtra("items"));
        assertEquals(1, items.length());
        assertEquals(3, items.getJSONObject(0).getInt("qty"));
        tap(d, "查看评价 ›");
        assertEquals(3, started().getIntExtra("product_id", 0));
        tap(d, "客服");
        assertEquals(".ChatActivity", target(started()));
    }

    @Test
    public void loggedOutDetailAsksForLoginAndAnUnknownProductSaysSo() throws Exception {
        DetailActivity d = launch(DetailActivity.class, new Intent().putExtra("id", 1));
        // Guests see the price and the original price with a login hint in place of a member
        // price.
        assertTrue(screen(d), screen(d).contains("￥199.00\n￥299.00\n登录后会员下单可享折扣\n"));
        // Favourite, buy and service each need a session and send a guest to login, so no
        // favourite gets stored.
        for (String t : new String[] {"♡", "立即购买", "客服"}) {
            tap(d, t);
            assertEquals(t, ".LoginActivity", target(started()));
        }
        assertTrue(server.shop.favorites.isEmpty());
        launch(DetailActivity.class, new Intent().putExtra("id", 99));
        assertEquals("商品不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewWrittenShowsInTheListAndOnTheProduct() throws Exception {
        ReviewActivity r = launch(ReviewActivity.class, new Intent().putExtra("product_id", 2));
        // With no reviews the score shows 5.0.
        assertTrue(screen(r).contains("综合评分 5.0 分\n0 条评价\n还没有评价，来做第一个"));
        tap(r, "写评价");
        assertEquals("登录后才能评价", ShadowToast.getTextOfLatestToast());
        login("test@example.com");

        // Whitespace-only text is refused after trimming, and no review is stored.
        write(r, 0, "   ");
        assertEquals("评价内容不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(server.shop.reviews.isEmpty());
        // Three taps give 3 stars; the text is stored trimmed, and the score becomes 3.0 for one
        // review, on the detail page too.
        write(r, 3, " 充电很快 ");
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.shop.reviews.size());
        assertTrue(screen(r), screen(r).contains("综合评分 3.0 分\n1 条评价\n测试用户\n★★★☆☆\n充电很快\n"));
        DetailActivity d = launch(DetailActivity.class, new Intent().putExtra("id", 2));
        assertEquals("★ 3.0 分 · 1 条评价", ((TextView) d.findViewById(R.id.ratingText)).getText().toString());
    }

    /** Opens the review dialog, taps the stars `taps` times from 5 (5 → 1 → 2 …), writes text and posts. */
    static void write(ReviewActivity r, int taps, String text) {
        tap(r, "写评价");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The stars view is found by its five-star text, so it has to be looked up before any tap
        // changes that text.
        TextView stars = find(dialog.getWindow().getDecorView(), "★★★★★");
        for (int i = 0; i < taps; i++) stars.performClick();
        ((EditText) ((ViewGroup) stars.getParent()).getChildAt(1)).setText(text);
        // Posts the review and settles, so the list has reloaded before the caller checks it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }
}
