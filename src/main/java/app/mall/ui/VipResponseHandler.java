/*
 * Routes a VIP API reply to one of four handlers, chosen by the type given at construction. Type 0
 * treats the reply as a purchase and opens the returned payment link. Type 1 stores and shows
 * refreshed member data, type 2 loads the plan list, and any other value treats the reply as a
 * redeem-code result. A code of 0 means success throughout.
 */
package app.mall.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.VipActivity;

// Handles VIP API responses: 0 = purchase, 1 = member info, 2 = plan list, otherwise redeem code.
public final class VipResponseHandler implements ResultCallback {
    public final VipActivity activity;
    public final int type;

    public VipResponseHandler(VipActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onResult(String msg, int code, String data) {
        switch (this.type) {
            case 0:
                // Re-enable the pay button first, because VipClickListener disables it before
                // posting vip/buy; every outcome of this branch, including a JSON parse failure,
                // leaves it enabled.
                activity.payBtn.setEnabled(true);
                if (code != 0 || data == null) {
                    AppUtils.showToast(activity, msg);
                    break;
                } else {
                    try {
                        String payUrl = new JSONObject(data).optString("pay_url");
                        // optString returns an empty string when pay_url is absent, so a length of
                        // 0 covers both a missing link and a blank one.
                        if (payUrl.length() > 0) {
                            // ACTION_VIEW hands the URL to whichever app handles it, so payment
                            // finishes outside this activity.
                            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(payUrl)));
                            break;
                        } else {
                            AppUtils.showToast(activity, "支付通道还没配置，去后台「设置」里填一下");
                            break;
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
            case 1:
                // A failed member refresh is silent: no toast is shown and the page keeps its old
                // data.
                if (code == 0 && data != null) {
                    try {
                        JSONObject user = new JSONObject(data);
                        // Save before binding, so that AppUtils.getUser returns this same data
                        // afterwards.
                        AppUtils.saveUser(user.toString());
                        VipActivity.bindMemberInfo(activity, user);
                        break;
                    } catch (Exception e) {
                        return;
                    }
                } else {
                    return;
                }
            case 2:
                if (code == 0 && data != null) {
                    try {
                        activity.plans = new JSONArray(data);
                        // Reset to the first plan because the old index may point past the end of
                        // a shorter new list; renderPlans and then updateTotal keep the total in
                        // step with that selection.
                        activity.selectedIndex = 0;
                        VipActivity.renderPlans(activity);
                        VipActivity.updateTotal(activity);
                        break;
                    } catch (Exception e) {
                        return;
                    }
                } else {
                    AppUtils.showToast(activity, msg);
                    break;
                }
            default:
                // Any other type is a redeem reply; a nonzero code shows the server's reason as a
                // toast.
                if (code != 0) {
                    AppUtils.showToast(activity, msg);
                    break;
                } else {
                    AppUtils.showToast(activity, "兑换成功，会员有效期已延长");
                    activity.refreshLoginState();
                    // After refreshing login state, ActionRunnable with type 6 is posted to run
                    // 120 ms later on the main looper.
                    new Handler(activity.getMainLooper()).postDelayed(new ActionRunnable(this, 6), 120);
                    break;
                }
        }
    }
}
