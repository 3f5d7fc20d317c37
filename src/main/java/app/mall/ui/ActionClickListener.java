/*
 * One View.OnClickListener class handles clicks on several screens. action picks a case in
 * onClick. target is cast to the screen or helper that case needs, and arg carries the widget,
 * string or JSON item it acts on. Each case either changes views directly, copies text, or posts a
 * request through ApiClient.post with a new callback for the reply. The caller must pair each action
 * with a target and arg of the types its case casts to, or the click throws ClassCastException.
 */
package app.mall.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import top.solnevan.mall.ChatActivity;
import top.solnevan.mall.CouponActivity;
import top.solnevan.mall.DetailActivity;
import top.solnevan.mall.OrdersActivity;
import top.solnevan.mall.R;

/**
 * Click listener shared by several screens. {@code action} selects the
 * handler; {@code target} and {@code arg} hold the objects it works on.
 */
public final class ActionClickListener implements View.OnClickListener {

    static final int SEND = 0;
    static final int CLAIM_COUPON = 1;
    static final int QTY_MINUS = 2;
    static final int SPEC_CONFIRM = 3;
    static final int SEARCH_BUTTON = 4;
    static final int COPY_EXPRESS = 5;
    static final int KICK_SESSION = 6;

    public final int action;
    public final Object target;
    public final Object arg;

    /**
     * The parameters are (target, arg, action), in a different order from the fields.
     */
    public ActionClickListener(Object target, Object arg, int action) {
        this.action = action;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case SEND:
                ChatActivity.sendMessage((ChatActivity) target, (String) arg);
                break;
            case CLAIM_COUPON:
                // target here is a CouponListHandler, and its activity is reused for a new
                // CouponListHandler in mode 2 that handles the claim reply. A coupon JSON without id
                // sends coupon_id 0.
                CouponActivity coupon = ((CouponListHandler) target).activity;
                int couponId = ((JSONObject) arg).optInt("id");
                // A JSON failure while building the body is swallowed, so the click then sends
                // nothing.
                try {
                    JSONObject body = new JSONObject();
                    body.put("coupon_id", couponId);
                    ApiClient.post("coupon/claim", body, new CouponListHandler(coupon, 2));
                } catch (Exception ignored) {
                }
                break;
            case QTY_MINUS:
                DetailActivity detail = (DetailActivity) target;
                // quantity never drops below 1: 3 becomes 2, 1 stays 1, and the label is rewritten
                // either way.
                if (detail.quantity > 1) detail.quantity--;
                ((TextView) arg).setText(String.valueOf(detail.quantity));
                break;
            case SPEC_CONFIRM:
                DetailActivity detail2 = (DetailActivity) target;
                ((TextView) detail2.findViewById(R.id.specValue)).setText(detail2.quantity + " 件");
                ((Dialog) arg).dismiss();
                break;
            case SEARCH_BUTTON:
                String keyword = ((EditText) arg).getText().toString().trim();
                HomePage.openSearch((HomePage) target, keyword);
                break;
            case COPY_EXPRESS:
                Context context = (OrdersActivity) target;
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(ClipData.newPlainText("express", (String) arg));
                AppUtils.showToast(context, "单号已复制");
                break;
            // Any action not matched above, KICK_SESSION included, posts the session id taken from
            // arg to user/kick. A JSON failure is swallowed and nothing is sent.
            default:
                try {
                    JSONObject payload = (JSONObject) arg;
                    int sid = payload.optInt("id");
                    JSONObject body = new JSONObject();
                    body.put("id", sid);
                    ApiClient.post("user/kick", body, new ApiCallback(this, 14));
                } catch (Exception ignored) {
                }
                break;
        }
    }
}
