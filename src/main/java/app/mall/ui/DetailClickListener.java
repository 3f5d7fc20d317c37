/*
 * Handles clicks on the product detail screen, with mode choosing the button: back, cart, chat,
 * the quantity sheet, add to cart, buy now, reviews and favorite toggle. The sheet, add and buy
 * actions read activity.product, which ResponseCallback fills, and do nothing while it is null.
 * activity.quantity is the shared count: the sheet's plus and minus buttons change it, and the add
 * and buy actions use it.
 */
package app.mall.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.CartActivity;
import top.solnevan.mall.ChatActivity;
import top.solnevan.mall.CheckoutActivity;
import top.solnevan.mall.DetailActivity;
import top.solnevan.mall.LoginActivity;
import top.solnevan.mall.R;
import top.solnevan.mall.ReviewActivity;

public final class DetailClickListener implements View.OnClickListener {
    public final int mode;

    public final DetailActivity activity;

    public DetailClickListener(DetailActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0: {
                activity.finish();
                return;
            }
            case 1: {
                activity.startActivity(new Intent(activity, CartActivity.class));
                return;
            }
            case 2: {
                // Chat needs a session; a signed-out user is sent to login instead.
                if (!AppUtils.isLoggedIn()) activity.startActivity(new Intent(activity, LoginActivity.class));
                else activity.startActivity(new Intent(activity, ChatActivity.class));
                return;
            }
            case 3: {
                if (activity.product == null) return;
                // 底部弹出的数量选择弹窗
                Dialog d = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
                // The title feature has to be requested before setContentView is called.
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View dv = activity.getLayoutInflater().inflate(R.layout.sheet_spec, null);
                d.setContentView(dv);
                Window win = d.getWindow();
                if (win != null) {
                    win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    win.setGravity(Gravity.BOTTOM);
                    win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                // A missing stock defaults to 1, and anything below 1 is raised to 1, so the plus button
                // always allows at least one unit; stock 0 still shows 库存 1 件.
                int stock = activity.product.optInt("stock", 1);
                if (stock < 1) stock = 1;
                TextView valueText = dv.findViewById(R.id.qtyValue);
                ((TextView) dv.findViewById(R.id.specStock)).setText("库存 " + stock + " 件");
                valueText.setText(String.valueOf(activity.quantity));
                // Minus and confirm use ActionClickListener with modes 2 and 3. Plus uses
                // ChoiceClickListener mode 0 with stock as its ceiling, and close uses
                // TargetClickListener mode 4 on the dialog.
                dv.findViewById(R.id.qtyMinus).setOnClickListener(new ActionClickListener(activity, valueText, 2));
                dv.findViewById(R.id.qtyPlus).setOnClickListener(new ChoiceClickListener(activity, stock, valueText, 0));
                dv.findViewById(R.id.specClose).setOnClickListener(new TargetClickListener(d, 4));
                dv.findViewById(R.id.specConfirm).setOnClickListener(new ActionClickListener(activity, d, 3));
                d.show();
                return;
            }
            case 4: {
                if (activity.product == null) return;
                // Each pass adds one unit, rereading and saving the cart. When getCart reflects the
                // previous saveCart, quantity 3 on a product not yet in the cart ends as one row with qty
                // 3.
                for (int i = 0; i < activity.quantity; i++) {
                    int id = activity.product.optInt("id");
                    String title = activity.product.optString("title");
                    double price = activity.product.optDouble("price", 0);
                    String cover = activity.product.optString("cover");
                    JSONArray cart = AppUtils.getCart();
                    boolean merged = false;
                    try {
                        // Rows are matched by product id only. The first match gets one more unit, and a
                        // row without qty is treated as 1, so it becomes 2.
                        for (int j = 0; j < cart.length(); j++) {
                            JSONObject item = cart.optJSONObject(j);
                            if (item != null && item.optInt("id") == id) {
                                item.put("qty", item.optInt("qty", 1) + 1);
                                merged = true;
                                break;
                            }
                        }
                        // A new row starts checked with qty 1, and a null cover is stored as an empty
                        // string.
                        if (!merged) {
                            JSONObject ni = new JSONObject();
                            ni.put("id", id);
                            ni.put("title", title);
                            ni.put("price", price);
                            ni.put("qty", 1);
                            ni.put("checked", true);
                            ni.put("cover", cover != null ? cover : "");
                            cart.put(ni);
                        }
                    } catch (Exception ignored) {
            }
            // Saving sits after the try, so it runs even when a put inside it threw.
            AppUtils.saveCart(cart);
        }
        // The toast appears once after the loop, whatever the quantity.
        AppUtils.showToast(activity, "已加入购物车");
        return;
            }
            case 5: {
                if (activity.product == null) return;
                // Buying needs a session; a signed-out user is sent to login and no checkout starts.
                if (!AppUtils.isLoggedIn()) {
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    return;
                }
                try {
                    // Buy now builds a one-item list with the current quantity and passes it to checkout
                    // as a JSON string extra named items; the stored cart is not touched.
                    JSONArray items = new JSONArray();
                    JSONObject it = new JSONObject();
                    it.put("id", activity.product.optInt("id"));
                    it.put("title", activity.product.optString("title"));
                    it.put("price", activity.product.optDouble("price", 0));
                    it.put("qty", activity.quantity);
                    it.put("cover", activity.product.optString("cover"));
                    items.put(it);
                    Intent intent = new Intent(activity, CheckoutActivity.class);
                    intent.putExtra("items", items.toString());
                    activity.startActivity(intent);
                } catch (Exception ignored) {
                }
                return;
            }
            case 6: {
                // Uses activity.productId rather than product, so reviews can open before the detail reply
                // arrives.
                activity.startActivity(new Intent(activity, ReviewActivity.class).putExtra("product_id", activity.productId));
                return;
            }
            default: {
                // The favorite toggle needs a session; it posts the product id, and ResponseCallback mode
                // 1 redraws the heart from the reply.
                if (!AppUtils.isLoggedIn()) {
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    return;
                }
                try {
                    JSONObject body = new JSONObject();
                    body.put("product_id", activity.productId);
                    ApiClient.post("favorite/toggle", body, new ResponseCallback(activity, 1));
                } catch (Exception ignored) {
                }
                return;
            }
        }
    }
}
