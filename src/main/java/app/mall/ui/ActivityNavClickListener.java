/*
 * Dispatches taps on shared navigation and shortcut buttons. The constructor fixes an integer
 * mode, and onClick switches on it to go home, start checkout from the stored cart, open search,
 * points, address, member, coupon or favorites screens, or show an about dialog. Points, address
 * and favorites, like checkout, open the login screen instead when AppUtils.isLoggedIn() is false.
 * Any mode outside 0 to 7 falls to the favorites branch.
 */
package app.mall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.AddressActivity;
import top.solnevan.mall.CheckoutActivity;
import top.solnevan.mall.CouponActivity;
import top.solnevan.mall.FavoritesActivity;
import top.solnevan.mall.LoginActivity;
import top.solnevan.mall.MainActivity;
import top.solnevan.mall.MemberActivity;
import top.solnevan.mall.PointsActivity;
import top.solnevan.mall.SearchActivity;

public final class ActivityNavClickListener implements View.OnClickListener {
    public final int mode;
    public final Activity activity;

    public ActivityNavClickListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
        case 0:
            // Mode 0 switches MainActivity to its first tab rather than starting a screen; from
            // any other activity it just closes the current one.
            if(activity instanceof MainActivity) ((MainActivity) activity).show(0);
            else activity.finish();
            break;
        case 1:
            // Items that lack a checked flag count as checked, the same default the cart uses when
            // drawn, and null entries are skipped.
            JSONArray checked = new JSONArray();
            JSONArray cartItems = AppUtils.getCart();
            for(int i=0;i<cartItems.length();i++){
                JSONObject item = cartItems.optJSONObject(i);
                if(item==null||!item.optBoolean("checked",true)) continue;
                checked.put(item);
            }
            // The empty-selection check runs before the login check, so an empty selection never
            // sends the user to the login screen.
            if(checked.length()==0){
                AppUtils.showToast(activity,"请选择要结算的商品");
                return;
            }
            if(!AppUtils.isLoggedIn()){
                AppUtils.showToast(activity,"请先登录");
                Intent loginIntent = new Intent(activity, LoginActivity.class);
                activity.startActivity(loginIntent);
                return;
            }
            Intent checkoutIntent = new Intent(activity, CheckoutActivity.class);
            // The selected items travel as one JSON array string under the extra items, so
            // checkout gets only the ticked rows and not the whole cart.
            checkoutIntent.putExtra("items",checked.toString());
            activity.startActivity(checkoutIntent);
            break;
        case 2:
            activity.startActivity(new Intent(activity, SearchActivity.class));
            break;
        case 3:
            activity.startActivity(AppUtils.isLoggedIn() ? new Intent(activity, PointsActivity.class) : new Intent(activity, LoginActivity.class));
            break;
        case 4:
            activity.startActivity(AppUtils.isLoggedIn() ? new Intent(activity, AddressActivity.class) : new Intent(activity, LoginActivity.class));
            break;
        case 5:
            activity.startActivity(new Intent(activity, MemberActivity.class));
            break;
        case 6:
            new AlertDialog.Builder(activity)
                    .setTitle("关于星辰优选")
                    .setMessage("星辰优选 v2.1\n\n全场正品 · 极速发货 · 七天无理由退换\n客服时间 9:00-22:00\n\n本 App 仅用于购买本站商品。")
                    .setPositiveButton("知道了", null)
                    .show();
            break;
        case 7:
            activity.startActivity(new Intent(activity, CouponActivity.class));
            break;
        default:
            // Reached by mode 8 and by any mode the switch does not map.
            activity.startActivity(AppUtils.isLoggedIn() ? new Intent(activity, FavoritesActivity.class) : new Intent(activity, LoginActivity.class));
            break;
        }
    }
}
