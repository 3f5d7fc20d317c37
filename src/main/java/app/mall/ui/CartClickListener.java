/*
 * Click handler for the cart view. Action 0 flips every item's checked flag together, any other
 * action toggles edit mode, and both re-render the view.
 */
package app.mall.ui;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CartClickListener implements View.OnClickListener {
  public final int action; // 0=checkAll, 其他=manage
  public final CartView owner;

  public CartClickListener(CartView view, int act) {
    action = act;
    owner = view;
  }

  @Override
  public final void onClick(View v) {
    final CartView carts = owner;
    switch (action) {
    case 0: {
      JSONArray arr = AppUtils.getCart();
      int checkedCnt = AppUtils.countCheckedItems();
      // If every item is checked, all become unchecked; otherwise all become checked. An empty
      // cart counts as all checked (0 == 0), so the flag flips to false and there is nothing to
      // write.
      boolean allChecked = checkedCnt == arr.length();
      allChecked = !allChecked;
      // The cart is read again for editing, and the changes are kept only through saveCart.
      JSONArray cart = AppUtils.getCart();
      for (int i = 0; i < cart.length(); i++) {
        JSONObject o = cart.optJSONObject(i);
        if (o != null) {
          try { o.put("checked", allChecked); } catch (Exception ignore) {}
        }
      }
      AppUtils.saveCart(cart);
      carts.render();
      break;
    }
    default:
      // The button reads 完成 while in edit mode and 编辑 otherwise.
      if (!carts.editMode) { carts.editMode = true; carts.clearView.setText("完成"); }
      else { carts.editMode = false; carts.clearView.setText("编辑"); }
      carts.render();
      break;
    }
  }
}
