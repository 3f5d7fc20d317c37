/*
 * Handles taps on the VIP page, with the action fixed by the type given at construction. Type 0
 * closes the page, 1 opens the member page, 2 asks for a redeem code in a dialog, and any other
 * value buys the selected plan. Both the redeem and buy paths need a logged-in user. The buy path
 * posts vip/buy and passes the reply to VipResponseHandler type 0.
 */
package app.mall.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.json.JSONObject;

import top.solnevan.mall.LoginActivity;
import top.solnevan.mall.MemberActivity;
import top.solnevan.mall.VipActivity;

// Click actions on the VIP page: 0 = back, 1 = member page, 2 = redeem code dialog, otherwise buy plan.
public final class VipClickListener implements View.OnClickListener {
    public final VipActivity activity;
    public final int type;

    public VipClickListener(VipActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                activity.finish();
                break;
            case 1:
                activity.startActivity(new Intent(activity, MemberActivity.class));
                break;
            case 2:
                // When the user is not logged in, redeeming only shows a toast, whereas the buy
                // path opens the login screen.
                if (!AppUtils.isLoggedIn()) {
                    AppUtils.showToast(activity, "请先登录");
                    break;
                } else {
                    EditText input = new EditText(activity);
                    input.setHint("输入兑换码，如 YSAB12CD34EF56");
                    input.setTextSize(15.0f);
                    int p = AppUtils.dpToPx(activity, 20.0f);
                    // The positive button passes this same EditText to MultiActionDialogListener type 3,
                    // which runs when 立即兑换 is tapped.
                    MultiActionDialogListener callback = new MultiActionDialogListener(activity, input, 3);
                    FrameLayout box = new FrameLayout(activity);
                    // The box gives 20 dp on each side and 8 dp on top around the input.
                    box.setPadding(p, AppUtils.dpToPx(activity, 8.0f), p, 0);
                    box.addView(input, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    new AlertDialog.Builder(activity).setTitle("会员兑换码").setView(box).setNegativeButton("取消", null).setPositiveButton("立即兑换", callback).show();
                    break;
                }
            default:
                if (!AppUtils.isLoggedIn()) {
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    break;
                } else {
                    // optJSONObject returns null when plans has no object at selectedIndex, in
                    // which case the tap does nothing and the pay button stays enabled.
                    JSONObject plan = activity.plans.optJSONObject(activity.selectedIndex);
                    if (plan != null) {
                        // The button stays disabled until VipResponseHandler type 0 re-enables it,
                        // so repeated taps during the request do not send more orders.
                        activity.payBtn.setEnabled(false);
                        try {
                            JSONObject params = new JSONObject();
                            params.put("plan_id", plan.optInt("id"));
                            ApiClient.post("vip/buy", params, new VipResponseHandler(activity, 0));
                            break;
                        } catch (Exception e) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
        }
    }
}
