/*
 * Handles taps on one cart row, chosen by mode: 0 toggles the checked flag, 1 deletes the row, 2
 * lowers the quantity and 3 or higher raises it. Each branch reloads the cart from AppUtils, edits
 * it, saves it back and calls CartView.render, so the stored cart and the drawn rows stay in step.
 */
package app.mall.ui;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.MainActivity;

public final class CartItemClickListener implements View.OnClickListener {
    public final int mode;
    public final CartView cartView;
    public final int index;

    public CartItemClickListener(CartView cartView, int index, int mode) {
        this.mode = mode;
        this.cartView = cartView;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch(this.mode){
        case 0: {
            JSONArray cart = AppUtils.getCart();
            // index is the row position captured at the last render; render rebuilds every
            // listener after each change, so the index matches the stored array.
            JSONObject item = cart.optJSONObject(this.index);
            if(item==null) return;
            try{
                item.put("checked",!item.optBoolean("checked",true));
            }catch(Exception ignored){}
            AppUtils.saveCart(cart);
            this.cartView.render();
            break;
        }
        case 1: {
            JSONArray cart = AppUtils.getCart();
            cart.remove(this.index);
            AppUtils.saveCart(cart);
            this.cartView.render();
            if(this.cartView.activity instanceof MainActivity) ((MainActivity)this.cartView.activity).updateBadge();
            break;
        }
        case 2: {
            JSONArray cart = AppUtils.getCart();
            JSONObject item = cart.optJSONObject(this.index);
            if(item==null) return;
            try{
                // A missing qty counts as 1, so lowering from 1 gives 0 and removes the row
                // instead of storing zero.
                int qty = item.optInt("qty",1)-1;
                if(qty<=0) cart.remove(this.index);
                else item.put("qty",qty);
            }catch(Exception ignored){}
            AppUtils.saveCart(cart);
            this.cartView.render();
            // Every branch but the checked toggle refreshes the MainActivity badge.
            if(this.cartView.activity instanceof MainActivity) ((MainActivity)this.cartView.activity).updateBadge();
            break;
        }
        default: {
            JSONArray cart = AppUtils.getCart();
            JSONObject item = cart.optJSONObject(this.index);
            if(item==null) return;
            try{
                item.put("qty",item.optInt("qty",1)+1);
            }catch(Exception ignored){}
            AppUtils.saveCart(cart);
            this.cartView.render();
            if(this.cartView.activity instanceof MainActivity) ((MainActivity)this.cartView.activity).updateBadge();
            break;
        }
        }
    }
}
