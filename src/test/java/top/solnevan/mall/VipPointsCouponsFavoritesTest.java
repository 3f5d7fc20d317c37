/*
 * Tests the member screens, VipActivity, PointsActivity, CouponActivity and FavoritesActivity,
 * against the replacement shop, usually after Harness.login stores a session. Tests change the
 * shop's records under its lock, then read screen text, toasts, started intents and the shop's
 * lists. A reply can start another request just as settle() looks, so await() repeats settle()
 * until a text appears or disappears. Several checks rely on the shop's starting data: the seeded
 * user's 200 points, the coupon order and the products with ids 2 and 5.
 */
package top.solnevan.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.ZoneId;

import shop.Shop;

public class VipPointsCouponsFavoritesTest extends Harness {
    /**
     * All shown text of the activity, one line per TextView.
     */
    static String screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** settle() until a shows s (or no longer does): a reply may start the next request just as settle() looks. */
    static void await(Activity a, String s, boolean shown) {
        // At most 50 rounds, then it returns quietly and the next assertion reports the failure.
        for (int i = 0; i < 50 && (find(a.getWindow().getDecorView(), s) != null) != shown; i++) settle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Pops the next started intent, so each call consumes one and the order of calls matters.
     */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void redeem(VipActivity a, String code) {
        tap(a, "兑换码");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((FrameLayout) shadowOf(d).getView()).getChildAt(0)).setText(code);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Taps the claim or use button of the coupon card at index i. */
    static void tapCard(CouponActivity a, int i) {
        ViewGroup card = (ViewGroup) a.couponList.getChildAt(i);
        // The card's last child is its claim or use button; i follows couponList's child order.
        card.getChildAt(card.getChildCount() - 1).performClick();
        settle();
    }

    @Test
    public void vipShowsPlansMovesTheChoiceAndBuysUnpaid() throws Exception {
        login("test@example.com");
        synchronized (server.shop) {
            Shop.User u = server.shop.user("test@example.com");
            // Set on the shop's record under its lock, since the server thread reads it while
            // answering.
            u.totalSpent = 2500;
            u.vipExpireAt = LocalDateTime.of(2030, 1, 15, 12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
        }
        VipActivity a = launch(VipActivity.class, new Intent());
        String s = screen(a);
        assertTrue(s, s.contains("金卡会员\n有效期至 2030-01-15\n当前享 9.5 折会员价"));
        assertTrue(s, s.contains("月卡\n￥15.00\n￥25.00\n30 天有效期\n季卡\n热销\n￥40.00\n￥75.00\n90 天有效期\n年卡\n最划算\n￥128.00"));
        assertTrue(s, s.contains("会员折扣\n金卡 95 折、黑卡 9 折") && s.contains("新品优先购"));
        // The first plan is chosen when the screen opens.
        assertEquals("￥15.00 月卡 · 30 天", a.totalPrice.getText() + " " + a.totalHint.getText());

        tap(a, "年卡");
        assertEquals("￥128.00 年卡 · 365 天", a.totalPrice.getText() + " " + a.totalHint.getText());
        // The chosen and unchosen plan titles use different colours.
        assertEquals(-7710208, find(a.planList, "年卡").getCurrentTextColor());
        assertEquals(-15263718, find(a.planList, "月卡").getCurrentTextColor());

        // Buying makes one unpaid order for plan 3, the yearly plan chosen above, and opens a view
        // intent for that order's payment page.
        tap(a, "立即开通");
        JSONObject order;
        synchronized (server.shop) {
            assertEquals(1, server.shop.vipOrders.size());
            order = server.shop.vipOrders.get(0);
        }
        assertEquals(3, order.getInt("plan_id"));
        assertEquals(0, order.getInt("pay_status"));
        Intent pay = started();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertTrue(pay.getDataString(), pay.getDataString().endsWith("/pay?no=" + order.getString("order_no")));
        // The buy button is enabled again once the order reply has been handled.
        assertTrue(a.payBtn.isEnabled());

        tap(a, "等级说明 ›");
        assertEquals(MemberActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void pointsSignInRaisesTheBalanceAndLogsIt() throws Exception {
        login("test@example.com");
        PointsActivity a = launch(PointsActivity.class, new Intent());
        String s = screen(a);
        assertTrue(s, s.contains("可用积分\n200\n连续签到 0 天\n立即签到 +5"));
        assertTrue(s, s.contains("积分明细\n还没有积分记录"));

        // Signing in adds 5 to the seeded 200 and starts a one-day streak.
        tap(a, "立即签到 +5");
        assertEquals("签到成功 +5", toast());
        // The screen reloads after the sign-in reply, so the new state may arrive a round later.
        await(a, "今日已签到", true);
        s = screen(a);
        assertTrue(s, s.contains("可用积分\n205\n连续签到 1 天\n今日已签到"));
        assertTrue(s, s.contains("积分明细\n每日签到\n+5"));
        assertFalse(a.signInButton.isEnabled());
        // The pop animations ran and their end actions brought both views back to full size.
        assertEquals(1f, a.balanceView.getScaleX(), 0.001f);
        assertEquals(1f, a.signInButton.getScaleX(), 0.001f);
        synchronized (server.shop) {
            assertEquals(205, server.shop.user("test@example.com").points);
        }
    }

    @Test
    public void couponCentreClaimsListsMineAndUsesIt() throws Exception {
        login("test@example.com");
        CouponActivity a = launch(CouponActivity.class, new Intent());
        String end;
        synchronized (server.shop) {
            // Every card is checked against this one end date, so the seeded coupons are expected
            // to share it.
            end = server.shop.coupons.get(0).getString("end_at");
        }
        String s = screen(a);
        assertTrue(s, s.contains("可领取\n我的券\n￥5\n新人无门槛券\n无门槛 · 有效期至 " + end + "\n领取\n￥20\n满100减20\n满100 可用 · 有效期至 " + end + "\n领取"));
        assertTrue(s, s.contains("9.0折\n全场9折券\n满50 可用"));

        // Card 1 is the spend-100-save-20 coupon; after the claim only its label changes.
        tapCard(a, 1);
        assertEquals("领取成功", toast());
        await(a, "已领取", true);
        s = screen(a);
        assertTrue(s, s.contains("满100减20\n满100 可用 · 有效期至 " + end + "\n已领取\n"));
        assertTrue(s, s.contains("新人无门槛券\n无门槛 · 有效期至 " + end + "\n领取\n"));
        synchronized (server.shop) {
            assertEquals(1, server.shop.userCoupons.size());
            // The one stored user coupon is coupon 2.
            assertEquals(2, server.shop.userCoupons.get(0).getInt("coupon_id"));
        }

        // The mine tab lists only claimed coupons, and the use button closes the screen.
        tap(a, "我的券");
        s = screen(a);
        assertTrue(s, s.contains("我的券\n￥20\n满100减20\n满100 可用 · 有效期至 " + end + "\n去使用\n"));
        assertFalse(s, s.contains("新人无门槛券"));
        tap(a, "去使用");
        assertTrue(a.isFinishing());
    }

    @Test
    public void favouritesFollowTheDetailPage() throws Exception {
        login("test@example.com");
        // The controller is kept so the list can be paused and resumed around the detail visits.
        ActivityController<FavoritesActivity> c = Robolectric.buildActivity(FavoritesActivity.class).setup();
        FavoritesActivity f = c.get();
        await(f, "还没有收藏，去逛逛吧", true);
        assertEquals("‹\n我的收藏\n还没有收藏，去逛逛吧\n", screen(f));

        c.pause();
        // Products 2 and 5 are favourited from their detail pages through the hollow heart.
        for (int id : new int[] {2, 5}) {
            DetailActivity d = launch(DetailActivity.class, new Intent().putExtra("id", id));
            tap(d, "♡");
            assertEquals("已收藏", toast());
        }
        // Resuming reloads the favourites, now listing both products.
        c.resume();
        await(f, "记忆棉护颈枕", true);
        String s = screen(f);
        assertTrue(s, s.contains("65W 氮化镓快充头\n三口快充 · 折叠插脚\n¥89") && s.contains("记忆棉护颈枕\n慢回弹 · 可拆洗\n¥99"));

        // Tapping an item opens its detail page, which shows the filled heart; tapping that
        // removes the favourite.
        tap(f, "记忆棉护颈枕");
        c.pause();
        Activity d = next();
        assertTrue(d instanceof DetailActivity);
        assertTrue(screen(d), screen(d).contains("♥\n￥99.00"));
        tap(d, "♥");
        assertEquals("已取消收藏", toast());
        c.resume();
        await(f, "记忆棉护颈枕", false);
        s = screen(f);
        assertTrue(s, s.contains("65W 氮化镓快充头"));
        assertFalse(s, s.contains("记忆棉护颈枕"));
        synchronized (server.shop) {
            // The shop's favourites entry 1 now holds only product 2.
            assertEquals("[2]", server.shop.favorites.get(1).toString());
        }
    }

    @Test
    public void badCodesSecondSignInAndSecondClaimAreRefused() throws Exception {
        login("test@example.com");
        VipActivity v = launch(VipActivity.class, new Intent());
        // The padded lowercase code fails the local format check; the well-formed one below is
        // refused by the shop.
        redeem(v, "  abc1234  ");
        assertEquals("兑换码格式不对", toast());
        redeem(v, "YSAB12CD34EF56");
        assertEquals("兑换码无效", toast());
        assertEquals("未开通付费会员", v.curExpire.getText().toString());

        // Screens opened before the first sign-in and claim still offer them.
        PointsActivity p1 = launch(PointsActivity.class, new Intent());
        PointsActivity p2 = launch(PointsActivity.class, new Intent());
        tap(p1, "立即签到 +5");
        await(p1, "今日已签到", true);
        // The second screen still offers sign-in, but the shop refuses it and the button stays
        // enabled.
        tap(p2, "立即签到 +5");
        assertEquals("今天已经签到过了", toast());
        assertTrue(p2.signInButton.isEnabled());

        CouponActivity c1 = launch(CouponActivity.class, new Intent());
        CouponActivity c2 = launch(CouponActivity.class, new Intent());
        tapCard(c1, 0);
        // Both screens claim card 0; the shop refuses the second claim.
        tapCard(c2, 0);
        assertEquals("已经领过了", toast());
        synchronized (server.shop) {
            // Only one sign-in was credited and only one coupon stored.
            assertEquals(205, server.shop.user("test@example.com").points);
            assertEquals(1, server.shop.userCoupons.size());
        }
    }

    @Test
    public void loggedOutScreensAskForALogin() throws Exception {
        VipActivity v = launch(VipActivity.class, new Intent());
        // Without a session the level label shows the logged-out text.
        assertEquals("未登录", v.curLevel.getText().toString());
        tap(v, "兑换码");
        assertEquals("请先登录", toast());
        // Buying while logged out starts LoginActivity instead of an order.
        tap(v, "立即开通");
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());

        // The points screen asks for a login as soon as it opens.
        launch(PointsActivity.class, new Intent());
        assertEquals("请先登录", toast());

        CouponActivity c = launch(CouponActivity.class, new Intent());
        tapCard(c, 0);
        assertEquals("请先登录", toast());
        tap(c, "我的券");
        // The mine tab shows a login prompt instead of coupons.
        assertTrue(screen(c).contains("登录后查看我的券"));

        FavoritesActivity f = launch(FavoritesActivity.class, new Intent());
        assertTrue(screen(f).contains("登录后查看收藏"));
        synchronized (server.shop) {
            // None of the logged-out taps created an order or a coupon.
            assertTrue(server.shop.vipOrders.isEmpty() && server.shop.userCoupons.isEmpty());
        }
    }
}
