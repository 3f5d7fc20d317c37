/*
 * Builds the cart screen from the cart stored in AppUtils. The constructor looks up the fixed
 * views and wires the select-all, clear, go-home and checkout buttons. render then discards every
 * row and rebuilds the list, the count, the checked total and the select-all icon from scratch.
 * Row controls carry CartItemClickListener instances holding the row's array index, and those
 * listeners call render again after each edit, so the screen is redrawn from storage rather than
 * patched. editMode chooses between a delete button and a minus, quantity, plus stepper on each
 * row.
 */
package app.mall.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.R;

public final class CartView {
    /**
     * Read only inside render, so a change has no effect until the next render call.
     */
    public boolean editMode;
    public final Activity activity;
    public final LinearLayout cartList;
    public final LinearLayout cartEmptyView;
    public final TextView totalView;
    public final TextView countView;
    public final TextView clearView;
    public final ImageView allIcon;

    public CartView(Activity activity, View rootView){
        this.activity = activity;
        this.cartList = rootView.findViewById(R.id.cartList);
        this.cartEmptyView = rootView.findViewById(R.id.cartEmpty);
        this.totalView = rootView.findViewById(R.id.cartTotal);
        this.countView = rootView.findViewById(R.id.cartCount);
        this.clearView = rootView.findViewById(R.id.clear);
        this.allIcon = rootView.findViewById(R.id.cartAllIcon);
        // Select-all and clear use CartClickListener modes 0 and 1, while going home and checkout
        // reuse ActivityNavClickListener modes 0 and 1 with the hosting activity.
        rootView.findViewById(R.id.cartAll).setOnClickListener(new CartClickListener(this, 0));
        this.clearView.setOnClickListener(new CartClickListener(this, 1));
        rootView.findViewById(R.id.cartGoHome).setOnClickListener(new ActivityNavClickListener(activity, 0));
        rootView.findViewById(R.id.toCheckout).setOnClickListener(new ActivityNavClickListener(activity, 1));
    }

    public final void render(){
        JSONArray cartItems = AppUtils.getCart();
        // Clearing first means each render replaces every row, so no listener keeps a stale index.
        this.cartList.removeAllViews();
        this.cartEmptyView.setVisibility(cartItems.length()==0 ? View.VISIBLE : View.GONE);
        // The count uses the raw array length, which includes entries that the loop later skips as
        // null.
        this.countView.setText(cartItems.length()==0?"购物车":"购物车（"+cartItems.length()+"）");
        double total = 0;
        for(int index=0;index<cartItems.length();index++){
            JSONObject item = cartItems.optJSONObject(index);
            if(item==null) continue;
            // Only checked rows add to the total, with a missing price as 0 and a missing qty as
            // 1; a checked row priced 12.5 with qty 2 adds 25.0.
            if(item.optBoolean("checked",true)) total += item.optDouble("price",0) * item.optInt("qty",1);
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            rowLayout.setPadding(0, AppUtils.dpToPx(activity,14), 0, AppUtils.dpToPx(activity,14));
            ImageView checkIcon = new ImageView(activity);
            LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(activity,20), AppUtils.dpToPx(activity,20));
            checkIcon.setLayoutParams(checkParams);
            checkIcon.setImageResource(R.drawable.ic_check);
            // Checked state shows only as a tint: the primary color when checked or unset, the
            // weak text color otherwise.
            int checkColor = item.optBoolean("checked",true) ? R.color.primary : R.color.text_weak;
            checkIcon.setColorFilter(activity.getResources().getColor(checkColor));
            // The listener captures the position, not the item, so it edits whatever sits at that
            // index in the stored cart.
            checkIcon.setOnClickListener(new CartItemClickListener(this, index, 0));
            rowLayout.addView(checkIcon);
            ImageView coverView = new ImageView(activity);
            LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(activity,76), AppUtils.dpToPx(activity,76));
            coverParams.leftMargin = AppUtils.dpToPx(activity,12);
            coverView.setLayoutParams(coverParams);
            coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            coverView.setBackgroundColor(-1117965);
            ImageLoader.loadImage(coverView, item.optString("cover"));
            rowLayout.addView(coverView);
            LinearLayout infoLayout = new LinearLayout(activity);
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 lets the title and price column take all the space left after
            // the check, cover and action views.
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            infoParams.leftMargin = AppUtils.dpToPx(activity,12);
            infoLayout.setLayoutParams(infoParams);
            TextView titleView = new TextView(activity);
            titleView.setText(item.optString("title"));
            titleView.setTextSize(13.0f);
            titleView.setTextColor(-15263718);
            titleView.setMaxLines(2);
            infoLayout.addView(titleView);
            TextView priceView = new TextView(activity);
            priceView.setText("￥".concat(AppUtils.formatAmount(item.optDouble("price",0))));
            priceView.setTextSize(15.0f);
            priceView.setTextColor(-53971);
            priceView.getPaint().setFakeBoldText(true);
            priceView.setPadding(0, AppUtils.dpToPx(activity,8), 0, 0);
            infoLayout.addView(priceView);
            rowLayout.addView(infoLayout);
            View actionView;
            // Edit mode swaps the stepper for a delete button that uses CartItemClickListener mode
            // 1.
            if(editMode) {
                TextView deleteView = new TextView(activity);
                actionView = deleteView;
                deleteView.setText("删除");
                deleteView.setTextSize(12.5f);
                deleteView.setTextColor(-8748921);
                actionView.setBackgroundResource(R.drawable.bg_btn_gray);
                deleteView.setPadding(AppUtils.dpToPx(activity,14), AppUtils.dpToPx(activity,7), AppUtils.dpToPx(activity,14), AppUtils.dpToPx(activity,7));
                actionView.setOnClickListener(new CartItemClickListener(this, index, 1));
            } else {
                actionView = new LinearLayout(activity);
                ((LinearLayout)actionView).setOrientation(LinearLayout.HORIZONTAL);
                actionView.setBackgroundResource(R.drawable.bg_btn_gray);
                TextView minusView = new TextView(activity);
                minusView.setText("−");
                minusView.setTextSize(15.0f);
                minusView.setTextColor(-13947085);
                minusView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams minusParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(activity,30), AppUtils.dpToPx(activity,28));
                minusView.setLayoutParams(minusParams);
                minusView.setOnClickListener(new CartItemClickListener(this, index, 2));
                TextView qtyView = new TextView(activity);
                // The quantity label is display only; it changes through the minus and plus
                // listeners, modes 2 and 3, and the redraw that follows them.
                qtyView.setText(String.valueOf(item.optInt("qty",1)));
                qtyView.setTextSize(13.0f);
                qtyView.setTextColor(-15263718);
                qtyView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams qtyParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(activity,34), AppUtils.dpToPx(activity,28));
                qtyView.setLayoutParams(qtyParams);
                TextView plusView = new TextView(activity);
                plusView.setText("+");
                plusView.setTextSize(15.0f);
                plusView.setTextColor(-45056);
                plusView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams plusParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(activity,30), AppUtils.dpToPx(activity,28));
                plusView.setLayoutParams(plusParams);
                plusView.setOnClickListener(new CartItemClickListener(this, index, 3));
                ((LinearLayout)actionView).addView(minusView);
                ((LinearLayout)actionView).addView(qtyView);
                ((LinearLayout)actionView).addView(plusView);
            }
            rowLayout.addView(actionView);
            this.cartList.addView(rowLayout);
            View divider = new View(activity);
            divider.setBackgroundColor(-986637);
            // Each row is followed by a full-width divider 1 pixel high.
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            this.cartList.addView(divider,dividerParams);
        }
        this.totalView.setText("合计 ￥".concat(AppUtils.formatAmount(total)));
        // Select-all is tinted active only when the cart is non-empty and every entry counts as
        // checked; an empty cart always shows the weak color.
        int allColor;
        if(cartItems.length()>0 && AppUtils.countCheckedItems()==cartItems.length()) allColor=R.color.primary;
        else allColor=R.color.text_weak;
        this.allIcon.setColorFilter(this.activity.getResources().getColor(allColor));
    }

}
