/*
 * Robolectric tests that drive the account screens as a user would and check both the UI and the
 * shop model held by the test server. Each test sets up the shop under its monitor, logs in
 * through the Harness helpers, then launches or taps into a screen. It then reads toasts, dialog
 * text and started intents, using helpers from LoginFlowTest to find the alert, its views and its
 * buttons. Shop users, sessions and appeals are only touched inside synchronized (server.shop)
 * blocks. Started intents come from a queue, so each check consumes the intent it inspects.
 */
package top.solnevan.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.solnevan.mall.LoginFlowTest.alert;
import static top.solnevan.mall.LoginFlowTest.all;
import static top.solnevan.mall.LoginFlowTest.mineTab;
import static top.solnevan.mall.LoginFlowTest.press;
import static top.solnevan.mall.LoginFlowTest.toast;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.mall.ui.AppUtils;

/** The mine tab, member levels, settings, the kicked and banned paths, the appeal. */
public class AccountScreensTest extends Harness {
    /**
     * Pops the next queued started intent from the application shadow, so two calls in a row
     * return two different launches, and an empty queue gives null.
     */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Fails with a NullPointerException when nothing was started, so a missing navigation shows up
     * as a test failure.
     */
    static String opened() {
        return started().getComponent().getShortClassName();
    }

    /**
     * Gathers every text of the latest alert dialog, so one substring check can cover the title,
     * message and row labels together.
     */
    static String dialogText() {
        return texts(alert().getWindow().getDecorView());
    }

    /**
     * Returns the latest alert's edit fields in view order. In the password dialog 0, 1 and 2 are
     * the current, new and repeated password; in the rebind dialog they are the email and then the
     * code.
     */
    static List<EditText> fields() {
        return all(alert().getWindow().getDecorView(), EditText.class);
    }

    /**
     * Logs the test user in a second time under another device name and returns that session,
     * which gives the settings screen a second device to list and revoke.
     */
    JSONObject otherDevice() throws Exception {
        synchronized (server.shop) { return server.shop.login(server.shop.user("test@example.com"), "other", "Pixel 9 / Android 15"); }
    }

    /**
     * Looks the session up by its token, so the argument must be a session from otherDevice; an
     * unknown token would throw.
     */
    boolean revoked(JSONObject session) throws Exception {
        synchronized (server.shop) { return server.shop.sessions.get(session.getString("token")).revoked; }
    }

    @Test
    public void mineTabShowsTheLevelProgressOpensEveryEntryAndLogsOut() throws Exception {
        // No one is logged in yet, so the head shows the guest text.
        MainActivity main = mineTab().get();
        assertTrue(texts(main.findViewById(R.id.mineHead)).startsWith("易\n点击登录\n未登录\n登录后查看会员价"));
        tap(main, "点击登录");
        assertEquals(".LoginActivity", opened());

        // 800 spent is the silver level. The expected 1200 to gold and progress 40 both fit a 2000
        // threshold: 800 / 2000 = 40 %.
        synchronized (server.shop) { server.shop.user("test@example.com").totalSpent = 800; }
        login("test@example.com");
        main.show(3);
        settle();
        assertTrue(texts(main.findViewById(R.id.mineHead)).startsWith("测\n测试用户\n银卡会员\n会员价 9.8 折"));
        assertTrue(texts(main.findViewById(R.id.memberCard)).contains("累计消费 ￥800.00，再消费 ￥1200.00 升级金卡会员"));
        assertEquals(40, ((ProgressBar) main.findViewById(R.id.lvProgress)).getProgress());
        String[][] entries = {{"设置", ".SettingsActivity"}, {"全部订单 ›", ".OrdersActivity"}, {"待付款", ".OrdersActivity"},
            {"待收货", ".OrdersActivity"}, {"已完成", ".OrdersActivity"}, {"优惠券", ".CouponActivity"}, {"我的收藏", ".FavoritesActivity"},
            {"积分签到", ".PointsActivity"}, {"收货地址", ".AddressActivity"}, {"在线客服", ".ChatActivity"}, {"开通会员", ".VipActivity"},
            {"会员权益", ".MemberActivity"}};
        // Expected status extra for each entry index. Only indexes 1 to 4, the order rows, are
        // checked: all orders -1, awaiting payment 0, awaiting receipt 1, completed 2. The 0 at
        // index 0 belongs to settings and is never compared.
        int[] status = {0, -1, 0, 1, 2};
        for (int i = 0; i < entries.length; i++) {
            tap(main, entries[i][0]);
            Intent it = started();
            assertEquals(entries[i][0], entries[i][1], it.getComponent().getShortClassName());
            // The default 9 is outside the expected values, so an order intent without a status
            // extra fails here.
            if (i > 0 && i < status.length) assertEquals(status[i], it.getIntExtra("status", 9));
        }
        tap(main, "关于我们");
        assertTrue(dialogText().contains("关于星辰优选"));

        tap(main, "退出登录");
        assertEquals("已退出登录", toast());
        assertFalse(AppUtils.isLoggedIn());
        assertTrue(texts(main.findViewById(R.id.mineHead)).startsWith("易\n点击登录"));
        assertEquals(View.GONE, main.findViewById(R.id.goLogout).getVisibility());
    }

    @Test
    public void memberLevelsShowTheCurrentLevelProgressAndEveryLevelsBenefits() throws Exception {
        // 2600 spent is gold. 2400 more to black means a 5000 threshold, and 2600 / 5000 gives the
        // expected 52.
        synchronized (server.shop) { server.shop.user("test@example.com").totalSpent = 2600; }
        login("test@example.com");
        MemberActivity a = launch(MemberActivity.class, null);
        String shown = texts(a.getWindow().getDecorView());
        assertTrue(shown, shown.contains("金卡会员\n9.5 折\n累计消费 ￥2600.00\n再消费 ￥2400.00 升级黑卡会员"));
        assertEquals(52, a.curProgress.getProgress());
        assertTrue(shown, shown.contains("普通会员\n无折扣\n注册即享\n·\n下单返积分\n·\n生日礼包\n银卡会员\n9.8 折\n满 ￥500.00"));
        assertTrue(shown, shown.contains("黑卡会员\n9.0 折\n满 ￥5000.00\n·\n全场 9 折\n·\n专属客服\n·\n优先发货"));
    }

    @Test
    public void memberLevelsAskALoggedOutUserToLogInAndShowTheTopLevelAsReached() throws Exception {
        // A logged-out user gets the login tip, but all four level cards are still listed.
        MemberActivity out = launch(MemberActivity.class, null);
        assertEquals("登录后可查看当前等级与成长进度", out.curTip.getText().toString());
        assertEquals(4, out.levelList.getChildCount());
        // 6000 is past the 5000 top threshold, so the bar is full and the tip says the top level
        // is reached.
        synchronized (server.shop) { server.shop.user("test@example.com").totalSpent = 6000; }
        login("test@example.com");
        MemberActivity top = launch(MemberActivity.class, null);
        assertEquals("黑卡会员", top.curLevel.getText().toString());
        assertEquals("已是最高等级，感谢你的支持", top.curTip.getText().toString());
        assertEquals(100, top.curProgress.getProgress());
    }

    @Test
    public void settingsChangePasswordEmailKickADeviceAndDeleteTheAccount() throws Exception {
        login("test@example.com");
        JSONObject other = otherDevice();
        SettingsActivity a = launch(SettingsActivity.class, null);
        // Each case is new password, repeat, expected toast. A seven-character password is too
        // short, a mismatch is refused, and only the third case changes the password; that also
        // revokes other sessions while this one stays logged in.
        String[][] pw = {{"abc1234", "abc1234", "新密码至少 8 位"}, {"abcd12345", "abcd1234", "两次输入不一致"}, {"abcd12345", "abcd12345", "密码已修改，其他设备已下线"}};
        for (String[] p : pw) {
            tap(a, "修改密码");
            // The seeded user's current password; every case can reuse it because the first two
            // fail.
            fields().get(0).setText("test1234");
            fields().get(1).setText(p[0]);
            fields().get(2).setText(p[1]);
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(p[2], toast());
        }
        assertTrue(revoked(other));
        assertTrue(AppUtils.isLoggedIn());

        // The password change already revoked the first extra session, so a fresh one is needed to
        // fill the device list.
        other = otherDevice();
        tap(a, "登录设备管理");
        // The list must mark this device and name the other one; after its logout button is tapped
        // and the request settles, that model is gone from the refreshed dialog.
        assertTrue(dialogText(), dialogText().contains(" · 当前设备\nPixel 9 / Android 15\n"));
        find(alert().getWindow().getDecorView(), "下线").performClick();
        settle();
        assertEquals("已下线该设备", toast());
        assertTrue(revoked(other));
        assertFalse(dialogText().contains("Pixel 9"));

        tap(a, "换绑邮箱");
        // An address without a proper domain is refused before any code is sent.
        fields().get(0).setText("a@b");
        find(alert().getWindow().getDecorView(), "获取验证码").performClick();
        assertEquals("请先填邮箱", toast());
        fields().get(0).setText("new@example.com");
        find(alert().getWindow().getDecorView(), "获取验证码").performClick();
        // Settling lets the code request finish, so the button switches to its 60 second resend
        // countdown.
        settle();
        assertTrue(dialogText().contains("60 秒后可重发"));
        // The code is read directly from the shop's record for this address and the rebind
        // purpose.
        fields().get(1).setText(server.shop.lastCode("new@example.com", "rebind"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("邮箱已更换", toast());
        // users.get(0) is the seeded test user, now holding the new email.
        assertEquals("new@example.com", server.shop.users.get(0).email);

        tap(a, "注销账号");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("账号已注销并下线", toast());
        assertFalse(AppUtils.isLoggedIn());
        assertTrue(a.isFinishing());
        LoginActivity login = (LoginActivity) next();
        // The new email and password worked before deletion and must now fail, which shows the
        // account is gone rather than just logged out.
        login.accountInput.setText("new@example.com");
        login.passwordInput.setText("abcd12345");
        tap(login, "登录");
        LoginFlowTest.slide(server, true);
        assertEquals("账号或密码错误", toast());
    }

    @Test
    public void settingsShowInfoSaveNotificationsClearTheCacheCheckTheVersionAndLogOut() throws Exception {
        login("test@example.com");
        SettingsActivity a = launch(SettingsActivity.class, null);
        tap(a, "本机信息");
        assertTrue(dialogText(), dialogText().contains("应用版本 v5.1.1（21）\n登录邮箱 test@example.com"));
        tap(a, "关于云杉优选");
        assertTrue(dialogText().contains("客服时间 9:00-22:00"));
        tap(a, "推广海报");
        assertEquals(".PosterActivity", opened());
        tap(a, "扫一扫");
        assertEquals(".ScanActivity", opened());

        tap(a, "通知设置");
        // Four boxes in dialog order. The saved JSON below maps the first to notify_chat and the
        // fourth to notify_promo; the first starts checked and the fourth unchecked.
        List<CheckBox> boxes = all(alert().getWindow().getDecorView(), CheckBox.class);
        assertTrue(boxes.get(0).isChecked() && !boxes.get(3).isChecked());
        boxes.get(0).setChecked(false);
        boxes.get(3).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("已保存", toast());
        // The untouched order and stock keys stay 1.
        assertEquals("{\"notify_chat\":0,\"notify_order\":1,\"notify_stock\":1,\"notify_promo\":1}", server.shop.users.get(0).prefs.toString());

        File cached = new File(a.getCacheDir(), "img/cover.bin");
        cached.getParentFile().mkdirs();
        // 3 × 1048576 bytes is exactly 3 MiB, which the dialog reports as 3.0 MB.
        Files.write(cached.toPath(), new byte[3 * 1048576]);
        tap(a, "清除缓存");
        assertTrue(dialogText().contains("当前缓存 3.0 MB"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("缓存已清除", toast());
        assertFalse(cached.exists());
        tap(a, "检查更新");
        assertEquals("已是最新版本 v5.1.1", toast());
        server.stop(); // the notification settings can't be read: no dialog of made-up choices to save
        // Keeps the dialog shown before the server stops, so the assertSame below proves no new
        // dialog opened.
        AlertDialog last = alert();
        tap(a, "通知设置");
        // The toast text is also the assertion message, so a wrong toast shows what was actually
        // shown.
        assertTrue(toast(), toast().startsWith("网络异常"));
        assertSame(last, alert());

        tap(a, "退出登录");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(AppUtils.isLoggedIn());
        assertEquals(".MainActivity", opened());
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsAccountRowsAskALoggedOutUserToLogIn() {
        SettingsActivity a = launch(SettingsActivity.class, null);
        // Each account row needs a session: the tap toasts a login request and queues a
        // LoginActivity intent, which opened consumes.
        for (String row : new String[] {"修改密码", "换绑邮箱", "登录设备管理", "通知设置", "注销账号"}) {
            tap(a, row);
            assertEquals("请先登录", toast());
            assertEquals(".LoginActivity", opened());
        }
        assertNull(find(a.getWindow().getDecorView(), "退出登录"));
    }

    @Test
    public void aKickedTokenLogsOutAndOpensLoginWithTheKickedToast() throws Exception {
        login("test@example.com");
        // Revokes the app's own session directly in the shop, found by the token the app saved in
        // prefs.
        synchronized (server.shop) { server.shop.sessions.get(AppUtils.getPrefs().getString("token", "")).revoked = true; }
        // Opening the mine tab with the revoked token logs the app out, empties the stored user to
        // a bare JSON object and starts login with the kicked extra set.
        mineTab();
        assertFalse(AppUtils.isLoggedIn());
        assertEquals("{}", AppUtils.getUser().toString());
        Intent it = started();
        assertTrue(it.getBooleanExtra("kicked", false));
        launch(LoginActivity.class, it);
        assertEquals("账号已在其他设备登录或已失效，请重新登录", toast());
    }

    @Test
    public void aBanShowsItsDialogOnceAndTheAppealIsSubmittedAndAnswered() throws Exception {
        // The flag is static and can survive earlier tests, so it is reset or the ban dialog might
        // not appear.
        AppUtils.banDialogShown = false;
        login("test@example.com");
        synchronized (server.shop) {
            tester().banned = true;
            tester().banReason = "刷单";
            // Only the year and month prefix of the unban time is asserted, so the local time zone
            // does not change the outcome.
            tester().banUntil = 2000000000L;
        }
        MainActivity main = mineTab().get();
        AlertDialog ban = alert();
        assertTrue(dialogText(), dialogText().startsWith("账号已被封禁\n原因：刷单\n解封时间：2033-05-"));
        // Leaving the mine tab and coming back must not open a second ban dialog; assertSame
        // checks that the latest alert is still the first one.
        main.show(0);
        main.show(3);
        settle();
        assertSame(ban, alert());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        AppealActivity a = (AppealActivity) next();
        assertTrue(texts(a.getWindow().getDecorView()).contains("原因：刷单"));
        // A reason this short is rejected with a write-more toast, and nothing reaches the shop's
        // appeals.
        a.reasonInput.setText("冤枉了");
        tap(a, "提交申诉");
        assertEquals("把情况写清楚一点", toast());
        assertTrue(server.shop.appeals.isEmpty());
        a.reasonInput.setText("我没有刷单，请核实");
        tap(a, "提交申诉");
        assertEquals("申诉已提交，请等待处理", toast());
        assertEquals("处理中 · 我没有刷单，请核实\n", texts(a.recordList));
        // The appeal is approved with a reply on the server side; a fresh launch must reload the
        // record with that status and reply.
        synchronized (server.shop) { server.shop.appeals.get(0).put("status", 1).put("reply", "已核实"); }
        a = launch(AppealActivity.class, null);
        assertEquals("已通过 · 我没有刷单，请核实\n回复：已核实\n", texts(a.recordList));
    }

    @Test
    public void aBanWithoutAnEndTimeSaysSoAndExitLogsOut() throws Exception {
        AppUtils.banDialogShown = false;
        login("test@example.com");
        // With only the banned flag set, the dialog uses the default reason and, in place of an
        // end time, says the outcome comes through the appeal reply.
        synchronized (server.shop) { tester().banned = true; }
        MainActivity main = mineTab().get();
        assertTrue(dialogText(), dialogText().startsWith("账号已被封禁\n原因：违反平台规则\n处理结果会通过申诉回复告知"));
        // The negative button logs out and closes main.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(AppUtils.isLoggedIn());
        assertTrue(main.isFinishing());
    }

    /**
     * Callers that change the returned user hold the shop lock around the change.
     */
    shop.Shop.User tester() {
        return server.shop.user("test@example.com");
    }
}
