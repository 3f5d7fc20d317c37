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

  public CartClickListener(CartView owner, int action) {
    this.action = action;
    this.owner = owner;
  }

  @Override
  public final void onClick(View v) {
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
      owner.render();
      break;
    }
    default:
      // The button reads 完成 while in edit mode and 编辑 otherwise.
      if (!owner.editMode) { owner.editMode = true; owner.clearView.setText("完成"); }
      else { owner.editMode = false; owner.clearView.setText("编辑"); }
      owner.render();
      break;
    }
  }
}
