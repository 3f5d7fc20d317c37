/*
 * Exercises customer chat, the background PollService with its notifications, the promotion poster
 * and the QR scanner, with the main looper's clock advanced by tick so timed polls run on demand.
 * Chat tests open ChatActivity through its controller so they can pause it and check that its
 * polling stops. Poll tests start PollService from MainActivity and compare the notifications it
 * posts against messages and orders added to server.shop. The poster and scanner tests build and
 * read QR codes with ZXing: decode reads a bitmap, while frame and picture draw codes into camera
 * frames and album images for ScanActivity.
 */
package top.solnevan.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import app.mall.ui.AppUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Customer chat, the background poll and its notifications, the promotion poster, the QR scanner. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatPollPosterScanTest extends Harness {
    /**
     * The link read back from scanned codes, so the scanner's link handling can be checked against
     * it.
     */
    static final String LINK = "https://www.shopwell.example/p/3";

    static void tick(int seconds) {
        // Moves the main looper's clock forward by the given seconds so delayed polls fire, then
        // waits for the requests they start.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        settle();
    }

    /** Mine tab → 在线客服, as a user opens the chat; its controller, to leave the screen. */
    ActivityController<ChatActivity> openChat() {
        MainActivity main = launch(MainActivity.class, new Intent());
        tap(main, "我的");
        tap(main, "在线客服");
        // Built through a controller rather than launch so the test can later pause the screen.
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        settle();
        return c;
    }

    /** The chat's bubbles, "<" for the shop's on the left and ">" for the user's on the right. */
    static String bubbles(ChatActivity c) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < c.messageList.getChildCount(); i++) {
            TextView t = (TextView) c.messageList.getChildAt(i);
            // Shop messages are laid out with START gravity and the user's with END, so the prefix
            // gives the side.
            sb.append(((LinearLayout.LayoutParams) t.getLayoutParams()).gravity == Gravity.START ? "<" : ">").append(t.getText()).append('\n');
        }
        return sb.toString();
    }

    int chatCount() {
        synchronized (server.shop) {
            return server.shop.chat.size();
        }
    }

    @Test
    public void chatLoadsSendsPollsAndTransfers() throws Exception {
        login("test@example.com");
        synchronized (server.shop) {
            // The third argument picks the sender: 1 shows on the shop's side, 0 on the user's.
            server.shop.say(1, "您好，有什么可以帮您", 1);
            server.shop.say(1, "我想问下发货", 0);
        }
        ActivityController<ChatActivity> ctl = openChat();
        ChatActivity c = ctl.get();
        // Five seconds lets the first load finish before the bubbles are compared.
        tick(5);
        assertEquals("<您好，有什么可以帮您\n>我想问下发货\n", bubbles(c));

        // Surrounding spaces are trimmed before sending, and the box is cleared once the message
        // goes out.
        c.inputBox.setText("  多久发货  ");
        tap(c, "发送");
        assertEquals("", c.inputBox.getText().toString());
        assertEquals("<您好，有什么可以帮您\n>我想问下发货\n>多久发货\n<付款后 48 小时内发货，发货后可在「我的订单」查看物流单号。\n", bubbles(c));

        synchronized (server.shop) {
            server.shop.say(1, "新到的客服消息", 1);
        }
        // Three seconds is enough for the open screen's poll to pick up a message added on the
        // server.
        tick(3);
        assertTrue(bubbles(c), bubbles(c).endsWith("<新到的客服消息\n"));
        c.inputBox.setText("我想问一下尺码");
        // A quick question is sent as its own text and leaves whatever is typed in the input box
        // untouched.
        tap(c, "怎么退换货");
        assertEquals("我想问一下尺码", c.inputBox.getText().toString());
        assertTrue(bubbles(c), bubbles(c).endsWith(">怎么退换货\n<未发货的订单可在「我的订单」直接取消；已发货的请点「转人工」。\n"));

        // Switching to a human changes the title, hides the button and records chatMode human on
        // the server.
        tap(c, "转人工");
        assertEquals("已转人工，请稍候", ShadowToast.getTextOfLatestToast());
        assertEquals("人工客服", c.titleView.getText().toString());
        assertEquals(View.GONE, c.toHumanButton.getVisibility());
        assertTrue(bubbles(c), bubbles(c).endsWith("<已为你转接人工客服，请稍候…\n"));
        synchronized (server.shop) {
            assertEquals("human", server.shop.user("test@example.com").chatMode);
        }

        tap(c, "‹");
        assertTrue(c.isFinishing());
        // After pause, six seconds of ticks add no bubble: polling ends with the screen.
        ctl.pause();
        int shown = c.messageList.getChildCount();
        synchronized (server.shop) {
            server.shop.say(1, "离开后的消息", 1);
        }
        tick(6);
        assertEquals(shown, c.messageList.getChildCount());
    }

    @Test
    public void chatSendsNoEmptyMessageRestoresAFailedOneAndNeedsALogin() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        tap(main, "我的");
        // Without login, opening chat goes to the login screen instead.
        tap(main, "在线客服");
        assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        login("test@example.com");
        ActivityController<ChatActivity> ctl = openChat();
        ChatActivity c = ctl.get();
        c.inputBox.setText("   ");
        // Blank input sends nothing to the server and adds no bubble.
        tap(c, "发送");
        assertEquals(0, chatCount());
        assertEquals(0, c.messageList.getChildCount());

        // With the stub server down the send fails: the text goes back into the box and the button
        // is enabled again.
        server.stop();
        c.inputBox.setText("在吗");
        tap(c, "发送");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("网络异常"));
        assertEquals("在吗", c.inputBox.getText().toString());
        assertTrue(c.sendButton.isEnabled());
        assertEquals(0, c.messageList.getChildCount());
        ctl.pause();
    }

    static List<Notification> notes() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String note(Notification n) {
        // Channel, title, text and the short class of the activity the notification opens, joined
        // by "|" for one-line comparisons.
        return n.getChannelId() + "|" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + "|" + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName();
    }

    /** MainActivity starts PollService; the service is then created and started as the system does. */
    PollService startPoll() {
        ChatActivity.chatVisible = false; // static, so a chat screen another test left open is not taken as shown
        launch(MainActivity.class, new Intent());
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PollService.class.getName(), i.getComponent().getClassName());
        // Creates the service and delivers one start command, as the system would after
        // MainActivity's startService.
        return Robolectric.buildService(PollService.class, i).create().startCommand(0, 1).get();
    }

    @Test
    public void pollNotifiesNewAdminMessagesAndShippedOrdersOnce() throws Exception {
        login("test@example.com");
        synchronized (server.shop) {
            server.shop.say(1, "早先的客服消息", 1);
        }
        PollService svc = startPoll();
        tick(4);
        // The message that existed before the service started raises no notification; the first
        // poll just records last_chat as the baseline.
        assertEquals(0, notes().size());
        assertTrue(svc.prefs.getInt("last_chat", 0) > 0);

        synchronized (server.shop) {
            server.shop.say(1, "我自己发的", 0);
        }
        // A message from the user side is never notified.
        tick(60);
        assertEquals(0, notes().size());

        synchronized (server.shop) {
            server.shop.say(1, "客服回复一", 1);
            server.shop.say(1, "客服回复二", 1);
            // Order 501 is paid, at status 2 and has a tracking number, so it counts as shipped;
            // 502 has status 1 and no tracking number and is not notified.
            server.shop.orders.add(new JSONObject().put("id", 501).put("order_no", "SO501").put("user_id", 1).put("pay_status", 1).put("status", 2).put("express_no", "SF123"));
            server.shop.orders.add(new JSONObject().put("id", 502).put("order_no", "SO502").put("user_id", 1).put("pay_status", 1).put("status", 1).put("express_no", ""));
        }
        tick(60);
        // Two shop replies give one chat notification carrying the latest text, plus the shipping
        // notice.
        assertEquals(2, notes().size());
        assertEquals("chat|星禾优选客服|客服回复二|.ChatActivity", note(notes().get(0)));
        assertEquals("order|你的订单已发货|订单 SO501 已发出，物流单号 SF123，点此查看|.OrdersActivity", note(notes().get(1)));

        ((NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        tick(60);
        assertEquals(0, notes().size());
    }

    @Test
    public void pollStaysSilentWhileChatIsShownOrLoggedOut() throws Exception {
        login("test@example.com");
        synchronized (server.shop) {
            server.shop.say(1, "早先的客服消息", 1);
        }
        startPoll();
        tick(4);
        // While chatVisible is true, new shop messages raise no notification.
        ChatActivity.chatVisible = true;
        synchronized (server.shop) {
            server.shop.say(1, "聊天页里看到的", 1);
        }
        tick(60);
        ChatActivity.chatVisible = false;
        assertEquals(0, notes().size());

        // Clearing the prefs drops the login, after which polling stays silent.
        AppUtils.getPrefs().edit().clear().apply();
        synchronized (server.shop) {
            server.shop.say(1, "登出后的消息", 1);
        }
        tick(60);
        assertEquals(0, notes().size());
    }

    /** Mine tab → the settings gear → the entry named t. */
    Activity fromSettings(String t) throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        tap(main, "我的");
        // The settings entry is the gear view; next() then yields SettingsActivity, and after the
        // tap the activity the entry opened.
        main.findViewById(R.id.mineSetting).performClick();
        settle();
        tap(next(), t);
        return next();
    }

    static String decode(Bitmap b) throws Exception {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        // Feeds the ARGB pixels to ZXing as luminance and returns the decoded text, throwing when
        // no code is found.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    @Test
    public void posterHoldsTheInviteQrAndSavesAndShares() throws Exception {
        login("test@example.com");
        PosterActivity p = (PosterActivity) fromSettings("推广海报");
        Bitmap b = p.poster;
        assertEquals(900, b.getWidth());
        assertEquals(1320, b.getHeight());
        assertEquals("https://www.shopwell.example/?ref=YS1", decode(b));
        int lit = 0;
        // Counts pixels in the dark bar's row 120 that differ from the bar colour; more than ten
        // means brand text was drawn there.
        for (int x = 60; x < 400; x++) lit += b.getPixel(x, 120) == 0xFF17181C ? 0 : 1; // the brand text in the dark bar
        assertTrue(lit > 10);

        ShadowContentResolver cr = shadowOf(p.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Captures the bytes the poster writes to the media store entry, so the saved PNG can be
        // decoded again.
        cr.registerOutputStream(Uri.parse("content://media/external/images/media/1"), saved);
        tap(p, "保存到相册");
        assertEquals("已保存到相册，可直接发朋友圈", ShadowToast.getTextOfLatestToast());
        assertEquals("image/png", cr.getInsertStatements().get(0).getContentValues().getAsString("mime_type"));
        assertEquals("https://www.shopwell.example/?ref=YS1", decode(BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size())));

        tap(p, "分享给好友");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing sends the same media URI the save produced, wrapped in a chooser.
        assertEquals(p.savedUri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    static BitMatrix qr(String text, int size) throws Exception {
        // The UTF-8 hint lets non-ASCII text such as 满100减20 encode.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
    }

    /** An NV21 preview frame of w×h, white, holding text's QR code when text is not null. */
    static byte[] frame(String text, int w, int h) throws Exception {
        // NV21 is a w×h luma plane followed by half as many interleaved chroma bytes, hence w × h
        // × 3 / 2.
        byte[] f = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(f, (byte) 255);
        // With null text a 1×1 matrix stands in, and the text != null check keeps any pixel from
        // being drawn.
        BitMatrix m = text == null ? new BitMatrix(1) : qr(text, 300);
        // Only luma bytes are darkened, with the 300-pixel code offset by 170 across and 90 down;
        // this needs a preview at least 470 wide and 390 tall.
        for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) if (m.get(x, y) && text != null) f[(y + 90) * w + x + 170] = 0;
        return f;
    }

    /** Feeds one frame to the camera past the scanner's 400 ms throttle, and returns the dialog it raised. */
    static AlertDialog feed(Camera cam, String text) throws Exception {
        // Waits 450 ms so the scanner's 400 ms throttle does not drop the frame.
        Thread.sleep(450);
        Camera.Size s = cam.getParameters().getPreviewSize();
        shadowOf(cam).invokePreviewCallback(frame(text, s.width, s.height));
        settle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when the newest dialog is an earlier, dismissed one, so a frame with no
        // code reads as null.
        return d != null && d.isShowing() ? d : null;
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        settle();
    }

    @Test
    public void scannerDecodesCameraFrames() throws Exception {
        ScanActivity a = (ScanActivity) fromSettings("扫一扫");
        // With no camera permission yet, the scanner asks for it on opening.
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // the surface comes up while the permission dialog is still open; the camera waits for the grant
        for (SurfaceHolder.Callback cb : shadowOf(a.previewView).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(a.previewView.getHolder());
        // A surface alone does not open the camera before the grant, and the screen stays open.
        assertNull(a.camera);
        assertFalse(a.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Request code 7 is the one the scanner checks, and the grant opens the camera and starts
        // its preview.
        a.onRequestPermissionsResult(7, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        Camera cam = a.camera;
        assertTrue(shadowOf(cam).isPreviewing());

        assertNull(feed(cam, null));
        AlertDialog d = feed(cam, LINK);
        assertEquals("识别到链接", shadowOf(d).getTitle());
        assertEquals(LINK, shadowOf(d).getMessage());
        assertEquals("识别成功", a.hintView.getText().toString());
        // A decoded frame stops the preview until the dialog is answered.
        assertFalse(shadowOf(cam).isPreviewing());
        press(d, AlertDialog.BUTTON_NEGATIVE);
        // The negative button closes the dialog and restarts the preview.
        assertTrue(shadowOf(cam).isPreviewing());

        d = feed(cam, "满100减20");
        // Text that is not a link gets a different title; its positive button copies the text and
        // scanning resumes.
        assertEquals("识别结果", shadowOf(d).getTitle());
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("满100减20", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(shadowOf(cam).isPreviewing());

        // For a link, the positive button opens it in a view intent and closes the scanner.
        press(feed(cam, LINK), AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(LINK, view.getDataString());
        assertTrue(a.isFinishing());
    }

    /** A PNG picture, white, holding text's QR code when text is not null. */
    static ByteArrayInputStream picture(String text) {
        try {
            Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
            b.eraseColor(0xFFFFFFFF);
            BitMatrix m = text == null ? new BitMatrix(1) : qr(text, 400);
            // Draws the 400-pixel code at the image's origin; a null text leaves the image white.
            for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) if (m.get(x, y) && text != null) b.setPixel(x, y, 0xFF000000);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
            return new ByteArrayInputStream(o.toByteArray());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void scannerDecodesAlbumPicturesAndCloses() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity a = (ScanActivity) fromSettings("扫一扫");
        // With the permission already granted, the scanner asks for none.
        assertNull(shadowOf(a).getLastRequestedPermission());
        Uri plain = Uri.parse("content://media/external/images/media/7"), coded = Uri.parse("content://media/external/images/media/8");
        // Two album images: one plain white, one holding a code, served through the content
        // resolver.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(plain, () -> picture(null));
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(coded, () -> picture("COUPON-2024"));

        tap(a, "相册");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A picture with no code sets the hint text and shows a toast instead of a dialog.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(plain));
        settle();
        assertEquals("这张图里没找到二维码", a.hintView.getText().toString());
        assertEquals("没识别到二维码，换张清晰的试试", ShadowToast.getTextOfLatestToast());

        // The same pick intent is answered again, this time with the coded image.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(coded));
        settle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("识别结果", shadowOf(d).getTitle());
        assertEquals("COUPON-2024", shadowOf(d).getMessage());

        tap(a, "‹");
        assertTrue(a.isFinishing());
    }

    @Test
    public void scannerClosesWhenTheCameraIsRefused() {
        ScanActivity a = launch(ScanActivity.class, new Intent());
        // -1 is PERMISSION_DENIED; refusing closes the scanner with a toast.
        a.onRequestPermissionsResult(7, new String[] {Manifest.permission.CAMERA}, new int[] {-1});
        assertEquals("没有相机权限，无法扫码", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
