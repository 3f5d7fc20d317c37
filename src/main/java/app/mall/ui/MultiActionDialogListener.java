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

import top.solnevan.mall.CheckoutActivity;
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
    public MultiActionDialogListener(Object o, Object p, int t) { this.target = o; this.payload = p; this.kind = t; }

    @Override
    public final void onClick(DialogInterface d, int which) {
        switch (kind) {
            case 0: {
                CheckoutCallback self = (CheckoutCallback) this.target;
                // Position 0 is the "no coupon" label, so choosing it clears every coupon field.
                if (which == 0) {
                    CheckoutActivity a = self.activity;
                    a.couponId = 0; a.couponDiscount = 0; a.couponTitle = "";
                    a.couponView.setText("不使用");
                } else {
                    @SuppressWarnings("unchecked")
                    List<JSONObject> list = (List<JSONObject>) this.payload;
                    // which-1 undoes the offset of the leading opt-out label.
                    JSONObject c = list.get(which - 1);
                    self.activity.couponId = c.optInt("id"); self.activity.couponTitle = c.optString("name");
                    double v = c.optDouble("value", 0);
                    // Percent coupons keep the rate paid: value 0.9 on goods of 200 gives
                    // (1-0.9)*200 = 20 off.
                    if ("percent".equals(c.optString("type"))) self.activity.couponDiscount = (1 - v) * self.activity.goodsTotal();
                    else self.activity.couponDiscount = Math.min(self.activity.goodsTotal(), v);
                    self.activity.couponView.setText("-￥" + AppUtils.formatAmount(self.activity.couponDiscount) + " " + self.activity.couponTitle);
                    AppUtils.animateIn(self.activity.couponView, 0);
                }
                // Runs for both branches so the payable amount follows the new coupon state.
                self.activity.refreshPayable();
                break;
            }
            case 1: {
                SettingsResponseHandler self = (SettingsResponseHandler) this.target;
                try {
                    // If no activity can handle the link, the failure is ignored and nothing
                    // opens.
                    self.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) this.payload)));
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
                VipActivity self = (VipActivity) this.target;
                // 同 Activity 内的兑换码提交
                submitRedeemInline(self, code);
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
