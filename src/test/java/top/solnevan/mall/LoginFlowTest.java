/*
 * Drives LoginActivity, ResetActivity and the agreement screen through their real views against
 * the replacement shop, reading results from toasts, dialogs, saved prefs and the shop's own maps,
 * the latter under its lock. Taps go through Harness.tap, which calls settle() so worker replies
 * land before the assertions. slide() reads the open captcha's gap straight from the shop and
 * turns it into a touch on the dialog's SeekBar, so in these tests a tap that opens the slider is
 * followed by slide().
 */
package top.solnevan.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.mall.ui.AppUtils;
import shop.ShopServer;

/** Password login with the slider, email-code login, register, the agreement, reset. */
public class LoginFlowTest extends Harness {
    /**
     * Collects v and every descendant that is an instance of c, depth first in child order and
     * hidden views included; slide() relies on that order, taking the first ImageView as the
     * 320-wide background and the second as the piece.
     */
    static <T extends View> List<T> all(View v, Class<T> c) {
        List<T> out = new ArrayList<>();
        if (c.isInstance(v)) out.add(c.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), c));
        return out;
    }

    /**
     * Decor view of the most recent dialog; it throws if no dialog has been shown yet.
     */
    static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Text of the most recent toast, so a check after a step that shows no toast still sees the
     * previous one.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Drags the open slider dialog's SeekBar by touch and drops the piece at the gap, or 80 units off it. */
    static void slide(ShopServer server, boolean atGap) {
        List<ImageView> images = all(dialogView(), ImageView.class);
        // The background image's parent serves as the track whose width scales the 320-unit
        // picture to screen pixels.
        View track = (View) images.get(0).getParent();
        SeekBar bar = all(dialogView(), SeekBar.class).get(0);
        int gap;
        // Takes the first pending slider, so the test must leave exactly one in the map before
        // calling this.
        synchronized (server.shop) { gap = server.shop.sliders.values().iterator().next(); }
        // Off the gap it moves 80 units toward the middle, keeping the drop inside the picture:
        // gap 200 gives 120, gap 40 gives 120.
        int x320 = atGap ? gap : gap + (gap > 160 ? -80 : 80);
        // Scales picture units to track pixels, then divides by the distance the piece can travel;
        // e.g. track 640, piece 104, x320 100: 100*640/320 = 200, 200/536 ≈ 0.373.
        float progress = x320 * track.getWidth() / 320f / (track.getWidth() - images.get(1).getWidth());
        // Maps progress into the bar's inner width, so 0 lands at the left padding and 1 at the
        // width minus the right padding.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        // A down and an up at the same x with no moves between, so the thumb jumps to x before it
        // is released.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        settle();
    }

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * which is an AlertDialog button constant, clicked on the most recent alert.
     */
    static void press(int which) {
        alert().getButton(which).performClick();
        settle();
    }

    /**
     * Builds MainActivity, lets its first loads arrive and switches to tab index 3; the controller
     * is returned so a test can pause and resume the screen to make it reload.
     */
    static ActivityController<MainActivity> mineTab() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        c.get().show(3);
        settle();
        return c;
    }

    /**
     * Each slider request gets a new id, which lets the tests tell a fresh captcha from the one
     * before.
     */
    String sliderId() {
        synchronized (server.shop) { return server.shop.sliders.keySet().iterator().next(); }
    }

    @Test
    public void passwordLoginDropsThePieceAtTheGapAndShowsTheUserOnTheMineTab() throws Exception {
        ActivityController<MainActivity> main = mineTab();
        tap(main.get(), "点击登录");
        LoginActivity a = (LoginActivity) next();
        a.accountInput.setText("test@example.com");
        a.passwordInput.setText("test1234");
        tap(a, "登录");
        List<ImageView> images = all(dialogView(), ImageView.class);
        // The decoded bitmaps keep the shop's 320 and 52 pixel widths.
        assertEquals(320, ((BitmapDrawable) images.get(0).getDrawable()).getBitmap().getWidth());
        assertEquals(52, ((BitmapDrawable) images.get(1).getDrawable()).getBitmap().getWidth());
        String first = sliderId();
        slide(server, false);
        assertEquals("安全验证未通过，请重试", toast());
        assertFalse(AppUtils.isLoggedIn());
        // The failed drop used up the captcha on the shop's side, leaving no pending slider.
        assertTrue(server.shop.sliders.isEmpty());

        tap(a, "登录");
        String second = sliderId();
        assertNotEquals(first, second);
        find(dialogView(), "看不清？换一张").performClick();
        settle();
        synchronized (server.shop) {
            // The refresh left the old slider stored beside the new one; removing the old one
            // leaves a single entry for slide() to read.
            assertNotNull(server.shop.sliders.remove(second));
            assertEquals(1, server.shop.sliders.size());
        }
        slide(server, true);
        assertEquals("登录成功", toast());
        assertTrue(a.isFinishing());
        assertFalse(AppUtils.getPrefs().getString("sk", "").isEmpty());
        // The saved token must be one the shop holds a session for.
        assertTrue(server.shop.sessions.containsKey(AppUtils.getPrefs().getString("token", "")));
        assertEquals("test@example.com", AppUtils.getUser().getString("email"));
        // Pausing and resuming makes the main screen re-read the stored user for its header.
        main.pause().resume();
        settle();
        String shown = texts(main.get().findViewById(R.id.mineHead));
        assertTrue(shown, shown.contains("测试用户\n普通会员"));
    }

    @Test
    public void passwordLoginRefusesAnEmptyAccountOrAShortPasswordBeforeTheSliderAndAWrongPasswordAfterIt() {
        LoginActivity a = launch(LoginActivity.class, null);
        // An empty account is refused by a toast before any captcha opens.
        a.passwordInput.setText("test1234");
        tap(a, "登录");
        assertEquals("请填写账号和密码（密码至少 6 位）", toast());
        a.accountInput.setText("tester");
        a.passwordInput.setText("12345");
        tap(a, "登录");
        assertEquals("请填写账号和密码（密码至少 6 位）", toast());
        // Neither refusal opened a dialog, so the local checks run before the slider.
        assertNull(ShadowDialog.getLatestDialog());
        // Six characters pass the local check; the account then fails on the shop after a correct
        // slide and the screen stays open.
        a.passwordInput.setText("123456");
        tap(a, "登录");
        slide(server, true);
        assertEquals("账号或密码错误", toast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void emailCodeLoginSendsTheCodeAfterTheSliderCountsDownAndCreatesTheAccount() throws Exception {
        LoginActivity a = launch(LoginActivity.class, null);
        tap(a, "验证码登录");
        // A value without an @ gets the same refusal as an empty field, and no slider opens.
        a.accountInput.setText("new.example.com");
        tap(a, "获取验证码");
        assertEquals("请先填写邮箱地址", toast());
        assertNull(ShadowDialog.getLatestDialog());
        a.accountInput.setText("new@example.com");
        tap(a, "获取验证码");
        slide(server, true);
        assertEquals("验证码已发送，10 分钟内有效", toast());
        // The countdown starts at 60 and disables the button until it ends.
        assertEquals("60 s 后重发", a.sendCodeButton.getText().toString());
        assertFalse(a.sendCodeButton.isEnabled());
        a.codeInput.setText("12345");
        tap(a, "登录");
        assertEquals("请填写 6 位验证码", toast());
        // Advancing the main looper 61 seconds runs every countdown tick, restoring the label and
        // re-enabling the button.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals("获取验证码", a.sendCodeButton.getText().toString());
        assertTrue(a.sendCodeButton.isEnabled());

        a.codeInput.setText(server.shop.lastCode("new@example.com", "login"));
        tap(a, "登录");
        assertEquals("登录成功", toast());
        assertTrue(a.isFinishing());
        // Logging in with an unknown address created the account, its nickname taken from the part
        // before the @.
        assertEquals("new", AppUtils.getUser().getString("nickname"));
        assertEquals(AppUtils.getUser().getInt("id"), server.shop.user("new@example.com").id);
    }

    @Test
    public void registerRefusesEachFieldInTurnThenRegistersAndLogsIn() throws Exception {
        LoginActivity a = launch(LoginActivity.class, null);
        tap(a, "注册");
        // Each row is account, code, nickname, password and the expected toast; each row fixes one
        // more field, so its toast shows the checks run in field order.
        String[][] steps = {{"reg", "", "", "", "请填写邮箱"}, {"reg@example.com", "123", "", "", "请填写 6 位验证码"},
            {"reg@example.com", "123456", "R", "", "昵称至少 2 个字"}, {"reg@example.com", "123456", "Reg", "12345", "密码至少 6 位"}};
        for (String[] s : steps) {
            a.accountInput.setText(s[0]);
            a.codeInput.setText(s[1]);
            a.nicknameInput.setText(s[2]);
            a.passwordInput.setText(s[3]);
            tap(a, "注册并登录");
            assertEquals(s[4], toast());
        }
        // None of the refused attempts reached the shop: only the seeded user exists.
        assertEquals(1, server.shop.users.size());
        // The code request uses the account left by the last row; the nickname from that row is
        // also kept.
        tap(a, "获取验证码");
        slide(server, true);
        a.codeInput.setText(server.shop.lastCode("reg@example.com", "register"));
        a.passwordInput.setText("secret1");
        tap(a, "注册并登录");
        assertEquals("注册成功", toast());
        assertTrue(a.isFinishing());
        assertEquals("Reg", AppUtils.getUser().getString("nickname"));
        // The shop stores the chosen nickname as the username.
        assertEquals("Reg", server.shop.user("reg@example.com").username);
    }

    @Test
    public void untickingShowsTheTermsSubmitsNothingAndTheAgreementScreenCloses() throws Exception {
        LoginActivity a = launch(LoginActivity.class, null);
        a.accountInput.setText("test@example.com");
        a.passwordInput.setText("test1234");
        // With the box ticked, tapping the line unticks it and shows the terms dialog.
        tap(a, "我已阅读并同意《用户协议》与《隐私政策》");
        assertEquals("用户协议与隐私政策", shadowOf(alert()).getTitle().toString());
        press(AlertDialog.BUTTON_NEGATIVE);
        // With the box unticked, login is refused and no slider is requested.
        tap(a, "登录");
        assertEquals("请先阅读并同意用户协议", toast());
        assertTrue(server.shop.sliders.isEmpty());
        // Tapping while unticked ticks the box directly; tapping again shows the dialog, whose
        // positive button ticks it back.
        tap(a, "我已阅读并同意《用户协议》与《隐私政策》");
        assertTrue(a.agreed);
        tap(a, "我已阅读并同意《用户协议》与《隐私政策》");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.agreed);

        SettingsActivity settings = launch(SettingsActivity.class, null);
        tap(settings, "用户协议与隐私政策");
        Activity terms = next();
        assertTrue(texts(terms.getWindow().getDecorView()).contains("示例商店 用户协议"));
        tap(terms, "我已阅读并同意");
        assertTrue(terms.isFinishing());
        // Accepting on the terms screen finishes it with RESULT_OK; the back arrow below also
        // finishes it.
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        tap(settings, "用户协议与隐私政策");
        terms = next();
        tap(terms, "‹");
        assertTrue(terms.isFinishing());
    }

    @Test
    public void resetSendsTheResetCodeAfterTheSliderAndChangesThePassword() throws Exception {
        LoginActivity login = launch(LoginActivity.class, null);
        tap(login, "忘记密码？");
        ResetActivity a = (ResetActivity) next();
        tap(a, "获取验证码");
        assertEquals("请先填邮箱", toast());
        a.emailInput.setText("test@example.com");
        tap(a, "获取验证码");
        slide(server, true);
        // The reset screen's countdown label uses a shorter form than the login screen's.
        assertEquals("60s", a.sendCodeView.getText().toString());
        a.codeInput.setText(server.shop.lastCode("test@example.com", "reset"));
        a.newPasswordInput.setText("abc1234");
        a.confirmPasswordInput.setText("abc1234");
        tap(a, "重置密码");
        // Seven characters are refused here, while login accepts six.
        assertEquals("新密码至少 8 位", toast());
        a.newPasswordInput.setText("abcd12345");
        tap(a, "重置密码");
        assertEquals("两次输入不一致", toast());
        a.confirmPasswordInput.setText("abcd12345");
        tap(a, "重置密码");
        assertEquals("密码已重置，请重新登录", toast());
        assertTrue(a.isFinishing());

        // The old password now fails and the new one works, each attempt needing its own slide.
        login.accountInput.setText("test@example.com");
        login.passwordInput.setText("test1234");
        tap(login, "登录");
        slide(server, true);
        assertEquals("账号或密码错误", toast());
        login.passwordInput.setText("abcd12345");
        tap(login, "登录");
        slide(server, true);
        assertEquals("登录成功", toast());
    }
}
