/*
 * Serves four different dialogs through one listener, with kind deciding how target and payload
 * are cast: the coupon choice updates the checkout activity's discount, kinds 1 and 2 open a
 * download link, and any other kind submits a VIP redeem code. A kind that does not match the
 * objects given to the constructor fails with a ClassCastException only when the dialog is
 * clicked.
 */
package app.mall.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

import top.solnevan.mall.SplashActivity;
import top.solnevan.mall.VipActivity;

/** 对话框监听：用 kind 区分动作（选优惠券 / 去下载新版 / 闪屏下载 / VIP 兑换码）。 */
public final class MultiActionDialogListener implements DialogInterface.OnClickListener {
    /**
     * Must agree with the target and payload types listed in the constructor comment.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    /** kind=0: 优惠券选择（CheckoutCallback 内部）
     *  kind=1: 版本升级 URL（SettingsResponseHandler 内部）
     *  kind=2: 闪屏下载新版（SplashActivity）
     *  其他: VIP 兑换码（VipActivity） */
    public MultiActionDialogListener(Object target, Object payload, int kind) { this.target = target; this.payload = payload; this.kind = kind; }

    @Override
    public final void onClick(DialogInterface d, int which) {
        switch (kind) {
            case 0: {
                CheckoutCallback callback = (CheckoutCallback) this.target;
                // Position 0 is the "no coupon" label, so choosing it clears every coupon field.
                if (which == 0) {
                    callback.activity.couponId = 0; callback.activity.couponDiscount = 0; callback.activity.couponTitle = "";
                    callback.activity.couponView.setText("不使用");
                } else {
                    @SuppressWarnings("unchecked")
                    List<JSONObject> list = (List<JSONObject>) this.payload;
                    // which-1 undoes the offset of the leading opt-out label.
                    JSONObject c = list.get(which - 1);
                    callback.activity.couponId = c.optInt("id"); callback.activity.couponTitle = c.optString("name");
                    double v = c.optDouble("value", 0);
                    // Percent coupons keep the rate paid: value 0.9 on goods of 200 gives
                    // (1-0.9)*200 = 20 off.
                    if ("percent".equals(c.optString("type"))) callback.activity.couponDiscount = (1 - v) * callback.activity.goodsTotal();
                    else callback.activity.couponDiscount = Math.min(callback.activity.goodsTotal(), v);
                    callback.activity.couponView.setText("-￥" + AppUtils.formatAmount(callback.activity.couponDiscount) + " " + callback.activity.couponTitle);
                    AppUtils.animateIn(callback.activity.couponView, 0);
                }
                // Runs for both branches so the payable amount follows the new coupon state.
                callback.activity.refreshPayable();
                break;
            }
            case 1: {
                SettingsResponseHandler handler = (SettingsResponseHandler) this.target;
                try {
                    // If no activity can handle the link, the failure is ignored and nothing
                    // opens.
                    handler.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) this.payload)));
                } catch (Exception ignore) {}
                break;
            }
            case 2: {
                Context ctx = (SplashActivity) this.target;
                try { ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) this.payload))); }
                catch (Exception ignore) {}
                // The toast appears even when opening the link failed.
                Toast.makeText(ctx, "下载完成后安装即可，装完自动恢复", Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                // Trimmed before the length check in submitRedeemInline.
                String code = ((EditText) this.payload).getText().toString().trim();
                // 同 Activity 内的兑换码提交
                submitRedeemInline((VipActivity) this.target, code);
                break;
            }
        }
    }

    /** VIP 兑换码提交 */
    private static void submitRedeemInline(final VipActivity a, final String code) {
        // Codes shorter than 8 characters are rejected locally; otherwise the reply goes to
        // VipResponseHandler kind 3.
        if (code.length() < 8) { AppUtils.showToast(a, "兑换码格式不对"); return; }
        try {
            JSONObject p = new JSONObject(); p.put("code", code);
            ApiClient.post("vip/redeem", p, new VipResponseHandler(a, 3));
        } catch (Exception ignore) {}
    }
}
