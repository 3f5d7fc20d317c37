/*
 * Static helpers shared by the app's screens. They cover one private preferences file named "mall"
 * (token, user, cart, device id and key), price formatting, dp-to-pixel conversion, builders for
 * views made in code, system notifications and a slider captcha dialog. Every preference helper
 * goes through appContext, so appContext must be assigned before any of them runs, or getPrefs
 * throws a NullPointerException. Cart and user data are stored as JSON text, and the getters fall
 * back to an empty array or object when that text fails to parse. The captcha dialog hands its
 * views to SliderResetTask and SliderSeekListener, which share a one-slot slider id array.
 */
package app.mall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.R;

/**
 * 通用工具：SharedPreferences、Toast、dp 转换、设备信息、JSON 读取安全封装。
 */
public abstract class AppUtils {
    public static AlertDialog banDialog;
    public static boolean banDialogShown;
    /**
     * Context used by getPrefs. It must be set before any preference helper is called, otherwise
     * getPrefs dereferences null.
     */
    public static Context appContext;

    /**
     * Every helper fetches the same private "mall" file by name; the platform caches the instance
     * per name, so repeated calls return the same object.
     */
    public static SharedPreferences getPrefs() { return appContext.getSharedPreferences("mall", Context.MODE_PRIVATE); }
    /**
     * A user counts as logged in exactly when a non-empty "token" is stored; a missing key reads
     * as "" and so counts as logged out.
     */
    public static boolean isLoggedIn() { return !getPrefs().getString("token","").isEmpty(); }
    /**
     * Removes token, "sk" and the stored user, and resets "banned" to false. Cart, dev_id and
     * dev_key survive logout. apply() writes asynchronously.
     */
    public static void logout() { getPrefs().edit().remove("token").remove("sk").remove("user").putBoolean("banned",false).apply(); }
    /**
     * Parses the stored text again on every call, so changes to the returned array are kept only
     * after saveCart. Missing or corrupt text yields an empty array.
     */
    public static JSONArray getCart() { try{return new JSONArray(getPrefs().getString("cart","[]"));}catch(Exception e){return new JSONArray();} }
    public static void saveCart(JSONArray a) { getPrefs().edit().putString("cart",a.toString()).apply(); }
    public static JSONObject getUser() { try{return new JSONObject(getPrefs().getString("user","{}"));}catch(Exception e){return new JSONObject();} }
    /**
     * Null is stored as "{}", so getUser can always parse what was saved.
     */
    public static void saveUser(String j) { getPrefs().edit().putString("user", j!=null?j:"{}").apply(); }

    /** 解析 Base64（可带 data URI 前缀）图片，失败返回 null */
    public static Bitmap decodeBase64Bitmap(String data) {
        Bitmap bitmap = null;
        try {
            // Decoding starts after the first comma, so both "data:image/png;base64,AAAA" and a
            // bare Base64 string work; with no comma, indexOf returns -1 and substring starts at
            // 0. Null input or bad Base64 ends in the catch and yields null, and decodeByteArray
            // also returns null for bytes it can't decode.
            byte[] bytes = Base64.decode(data.substring(data.indexOf(",") + 1), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {}
        return bitmap;
    }

    public static int dpToPx(Context c, float dp) {
        DisplayMetrics m = c.getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 10dp at density
        // 2.75 gives 27.5 + 0.5 = 28.
        return (int)(dp * m.density + 0.5f);
    }

    /**
     * Creates a random UUID on the first call and stores it under "dev_id". Later calls return the
     * stored value, so it stays the same until app data is cleared.
     */
    public static String getDeviceId() {
        String id = getPrefs().getString("dev_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            getPrefs().edit().putString("dev_id", id).apply();
        }
        return id;
    }

    /**
     * On the first call, stores 32 SecureRandom bytes as a 64-character lowercase hex string under
     * "dev_key". Every later call reuses that string.
     */
    public static String getDeviceKey() {
        String key = getPrefs().getString("dev_key", "");
        if (key.isEmpty()) {
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < raw.length; i++) {
                // %02x formats a negative byte as its unsigned value, e.g. -1 becomes "ff", so
                // each byte always adds exactly two characters.
                sb.append(String.format("%02x", raw[i]));
            }
            key = sb.toString();
            getPrefs().edit().putString("dev_key", key).apply();
        }
        return key;
    }

    /**
     * Entries with no "checked" key count as checked, because optBoolean defaults to true here;
     * entries that aren't objects are skipped.
     */
    public static int countCheckedItems() {
        JSONArray cart = getCart();
        int cnt = 0;
        for (int i = 0; i < cart.length(); i++) {
            JSONObject o = cart.optJSONObject(i);
            if (o != null && o.optBoolean("checked", true)) cnt++;
        }
        return cnt;
    }

    /**
     * Locale.CHINA fixes a dot as the decimal separator and always gives two places, e.g. 12.5
     * becomes "12.50".
     */
    public static String formatAmount(double v) { return String.format(Locale.CHINA, "%.2f", v); }

    /**
     * Trims trailing zeros from the two-place form by looking only at the string's end. For
     * example, 12.00 becomes "12", 12.50 becomes "12.5" and 12.34 stays "12.34".
     */
    public static String formatPrice(double v) {
        String s = formatAmount(v);
        if (s.endsWith(".00")) return s.substring(0, s.length() - 3);
        if (s.endsWith("0")) return s.substring(0, s.length() - 1);
        return s;
    }

    public static void showToast(Context c, String m) { Toast.makeText(c, m, Toast.LENGTH_SHORT).show(); }

    /**
     * Int overload that passes straight to dpToPx, with the same rounding.
     */
    public static int dpToPxInt(Context c, int dp) { return dpToPx(c, dp); }

    public static TextView createTextView(Activity a, String text, float sp, int color) { TextView tv = new TextView(a); tv.setText(text); tv.setTextSize(sp); tv.setTextColor(color); return tv; }

    /**
     * White, bold, 15sp text on bg_btn_primary_ripple, full width and 46dp tall. Its params are
     * LinearLayout.LayoutParams, so it belongs inside a LinearLayout.
     */
    public static TextView createButton(Activity a, String text) { TextView tv = new TextView(a); tv.setText(text); tv.setTextSize(15); tv.setTextColor(0xFFFFFFFF); tv.getPaint().setFakeBoldText(true); tv.setGravity(Gravity.CENTER); tv.setBackgroundResource(R.drawable.bg_btn_primary_ripple); tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(a, 46))); tv.setOnTouchListener(new TouchScaleListener(1)); return tv; }

    /**
     * Vertical container with the bg_card background and 14dp padding on every side.
     */
    public static LinearLayout createCard(Activity a) {
        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setPadding(dpToPx(a,14), dpToPx(a,14), dpToPx(a,14), dpToPx(a,14));
        return card;
    }

    /** 标题栏：返回键、标题和可选的右侧按钮 */
    public static LinearLayout createTitleBar(Activity a, String title, String rightText, View.OnClickListener rightClick) {
        // Full-width white row, 52dp tall. The left padding is only 4dp because the back arrow has
        // its own 44dp-wide touch area.
        LinearLayout bar = new LinearLayout(a); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(0xFFFFFFFF); bar.setPadding(dpToPx(a, 4), 0, dpToPx(a, 16), 0); bar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(a, 52)));
        // The back arrow's click goes to FinishClickListener, and it gets the same
        // TouchScaleListener(1) as the other clickable views.
        TextView back = new TextView(a); back.setText("\u2039"); back.setTextSize(28); back.setTextColor(0xFF17181A); back.setGravity(Gravity.CENTER); back.setLayoutParams(new LinearLayout.LayoutParams(dpToPx(a, 44), dpToPx(a, 52))); back.setOnClickListener(new FinishClickListener()); back.setOnTouchListener(new TouchScaleListener(1)); bar.addView(back);
        // Zero width with weight 1 lets the title take all space between the back arrow and the
        // optional right text.
        TextView tv = new TextView(a); tv.setText(title); tv.setTextSize(17); tv.setTextColor(0xFF17181A); tv.getPaint().setFakeBoldText(true); bar.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Right text is added only when it is non-empty. Without rightClick it is still shown but
        // gets no listeners.
        if (rightText != null && !rightText.isEmpty()) {
            TextView r = new TextView(a); r.setText(rightText); r.setTextSize(13); r.setTextColor(0xFF7A8087); r.setPadding(dpToPx(a, 10), dpToPx(a, 8), 0, dpToPx(a, 8));
            if (rightClick != null) { r.setOnClickListener(rightClick); r.setOnTouchListener(new TouchScaleListener(1)); }
            bar.addView(r);
        }
        return bar;
    }

    /** 列式布局，背景淡灰 */
    public static LinearLayout createColumnLayout(Activity a) { LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFFF4F5F7); return root; }

    /** 进入动画：淡入 + 轻微放大回弹 */
    public static void animateIn(View v, int delayMs) {
        // Start values are applied before animate() so the view never shows at full size first.
        // Overshoot tension 1.4 takes the scale briefly past 1 before it settles, over 320ms after
        // delayMs.
        v.setAlpha(0f); v.setScaleX(0.9f); v.setScaleY(0.9f);
        v.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(delayMs).setDuration(320).setInterpolator(new OvershootInterpolator(1.4f)).start();
    }

    /** 输入框，高度不足 60dp 时为单行 */
    public static EditText createInput(Activity a, String hint, int heightPx) { EditText et = new EditText(a); et.setHint(hint); et.setTextSize(14); et.setSingleLine(heightPx < dpToPx(a, 60)); et.setBackgroundResource(R.drawable.bg_input); et.setPadding(dpToPx(a, 12), 0, dpToPx(a, 12), 0); et.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx)); return et; }

    /**
     * Params of the given width and height with only a top margin, given in pixels.
     */
    public static LinearLayout.LayoutParams createMarginParams(int w, int h, int topPx) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h); p.topMargin = topPx; return p; }

    /** 列表商品网格（2列） */
    public static void populateProductGrid(Context ctx, LinearLayout grid, ArrayList items, View.OnClickListener onClick) {
        // Clears the grid and lays items out two per horizontal row. Because a new row starts at
        // every even index, an odd count leaves one item alone in the last row.
        grid.removeAllViews(); LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            // Every row except the first gets a 10dp top margin.
            if (i % 2 == 0) { row = new LinearLayout(ctx); row.setOrientation(LinearLayout.HORIZONTAL); LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); if (i > 0) rp.topMargin = dpToPx(ctx, 10); row.setLayoutParams(rp); grid.addView(row); }
            // Elements of items must be JSONObjects; any other type throws ClassCastException.
            JSONObject p = (JSONObject) items.get(i);
            View v = LayoutInflater.from(ctx).inflate(R.layout.item_product, null, false);
            ((TextView) v.findViewById(R.id.title)).setText(p.optString("title"));
            // An empty or missing subtitle is replaced by a default caption.
            String sub = p.optString("subtitle", ""); ((TextView) v.findViewById(R.id.sub)).setText(sub != null && sub.length() > 0 ? sub : "正品 · 极速发货");
            ((TextView) v.findViewById(R.id.price)).setText("\u00a5" + formatPrice(p.optDouble("price", 0)));
            double ol = p.optDouble("old_price", 0); TextView opTv = (TextView) v.findViewById(R.id.oldPrice);
            // The struck-through old price and the flag view are made visible only when old_price
            // is greater than price. Otherwise they keep the visibility set in the layout.
            if (ol > p.optDouble("price", 0)) { opTv.setVisibility(View.VISIBLE); opTv.setText("\u00a5" + formatPrice(ol)); opTv.setPaintFlags(opTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); ((TextView) v.findViewById(R.id.flag)).setVisibility(View.VISIBLE); }
            int sales = p.optInt("sales", 0); TextView salesTv = (TextView) v.findViewById(R.id.sales);
            // A zero or missing sales count leaves the text empty.
            salesTv.setText(sales > 0 ? StringUtil.concat("已售", sales) : "");
            ImageLoader.loadImage((ImageView) v.findViewById(R.id.cover), p.optString("cover"));
            // The product object is stored as the tag, so the one shared onClick can tell which
            // item was tapped.
            v.setTag(p);
            v.setOnClickListener(onClick);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // A 5dp inner margin on each cell gives a 10dp gap between the two columns.
            if (i % 2 == 0) lp.rightMargin = dpToPx(ctx, 5); else lp.leftMargin = dpToPx(ctx, 5);
            row.addView(v, lp);
        }
    }

    /**
     * Notification channels exist only from API 26 (O), so on older versions this returns at once.
     * Creating a channel that already exists is allowed, so this may run before every
     * notification.
     */
    public static void createNotificationChannels(Context ctx) { if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return; NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE); if (nm == null) return; NotificationChannel chat = NotificationChannels.createChatChannel(); NotificationChannels.setChatChannelDescription(chat); NotificationChannel order = NotificationChannels.createOrderChannel(); NotificationChannels.setOrderChannelDescription(order); nm.createNotificationChannel(chat); nm.createNotificationChannel(order); }

    /** 发送系统通知 */
    public static void showNotification(Context ctx, int id, String channelId, String title, String content, Intent intent) {
        try {
            createNotificationChannels(ctx);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // NEW_TASK is needed when ctx is not an activity, such as a service; CLEAR_TOP reuses
            // an existing instance of the target activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The notification id doubles as the request code, so each id gets its own
            // PendingIntent, and UPDATE_CURRENT refreshes its extras. FLAG_IMMUTABLE is added from
            // API 23 (M), where it exists.
            PendingIntent pi = PendingIntent.getActivity(ctx, id, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b;
            // From API 26 the builder is tied to channelId; older versions have no channels and
            // use the plain constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = NotificationChannels.newNotificationBuilder(ctx, channelId);
            else b = new Notification.Builder(ctx);
            b.setSmallIcon(R.drawable.ic_chat).setContentTitle(title).setContentText(content).setStyle(new Notification.BigTextStyle().bigText(content)).setAutoCancel(true).setContentIntent(pi);
            // Posting again with the same id replaces the earlier notification. Any exception is
            // swallowed, so a failed notification fails silently.
            nm.notify(id, b.build());
        } catch (Exception ignore) {}
    }

    // ==================== 滑块验证码弹窗 ====================
    /** 弹出滑块验证码对话框 */
    public static void showCaptchaDialog(Context ctx, OnValueSelected cb) {
        final Dialog dlg = new Dialog(ctx);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        int pad = dpToPxInt(ctx, 16);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(ctx); title.setText("安全验证");
        title.setTextSize(17); title.setTextColor(0xFF1D2129); title.getPaint().setFakeBoldText(true);
        TextView hint = new TextView(ctx); hint.setText("拖动下方滑块，把拼图对准缺口");
        hint.setTextSize(13.5f); hint.setTextColor(0xFF86909C);
        hint.setPadding(0, dpToPxInt(ctx, 4), 0, dpToPxInt(ctx, 12));

        // 图像区域：背景 + 拼图覆盖层
        final FrameLayout imgFrame = new FrameLayout(ctx);
        // FIT_XY stretches the background image to fill the whole 150dp area.
        final ImageView ivBg = new ImageView(ctx); ivBg.setScaleType(ImageView.ScaleType.FIT_XY);
        final ImageView ivPiece = new ImageView(ctx);
        FrameLayout.LayoutParams fpBg = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPxInt(ctx, 150));
        // The 52dp piece view sits at the frame's top-left, and the frame and piece are passed to
        // SliderSeekListener.
        FrameLayout.LayoutParams fpPiece = new FrameLayout.LayoutParams(dpToPxInt(ctx, 52), dpToPxInt(ctx, 52));
        imgFrame.addView(ivBg, fpBg);
        imgFrame.addView(ivPiece, fpPiece);

        ProgressBar pb = new ProgressBar(ctx);
        FrameLayout.LayoutParams fpPb = new FrameLayout.LayoutParams(dpToPxInt(ctx, 32), dpToPxInt(ctx, 32));
        // The spinner is centred over the image area.
        fpPb.gravity = Gravity.CENTER; imgFrame.addView(pb, fpPb);

        TextView refreshView = new TextView(ctx); refreshView.setText("看不清？换一张");
        refreshView.setTextSize(12); refreshView.setTextColor(0xFF1F6FEB); refreshView.setGravity(Gravity.END);
        // The refresh link starts hidden; SliderResetTask receives it along with the other views.
        refreshView.setPadding(0, dpToPxInt(ctx, 8), 0, 0); refreshView.setVisibility(View.GONE);

        // Slider progress runs from 0 to 1000, not in pixels.
        final SeekBar seek = new SeekBar(ctx); seek.setMax(1000);
        LinearLayout.LayoutParams sk = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPxInt(ctx, 44));
        sk.topMargin = dpToPxInt(ctx, 10);

        root.addView(title); root.addView(hint); root.addView(imgFrame); root.addView(refreshView); root.addView(seek, sk);
        dlg.setContentView(root);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The dialog takes 86% of screen width; a 1080px screen gives (int) 928.8 = 928px.
            w.setLayout((int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.86), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // One-element arrays act as mutable cells captured by the helpers. sliderId is shared by the
        // reset task and the seek listener, while pieceY goes only to the reset task.
        final String[] sliderId = new String[1];
        final int[] pieceY = new int[1];

        // 重置：拉新图
        final SliderResetTask resetTask = new SliderResetTask(pb, ivBg, ivPiece, refreshView, seek, ctx, dlg, sliderId, pieceY, imgFrame);

        seek.setOnSeekBarChangeListener(new SliderSeekListener(imgFrame, ivPiece, seek, dlg, cb, sliderId));
        // The refresh link runs the same reset task through RunnableClickListener. The first run
        // happens right after show().
        refreshView.setOnClickListener(new RunnableClickListener(resetTask, 1)); dlg.show();
        resetTask.run();
    }
}
