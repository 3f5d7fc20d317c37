/*
 * Shows the cart layout with its back button visible and hands all rendering to a CartView that
 * works on the activity's content root. It renders again on every resume, so changes made on other
 * screens show up when the user returns.
 */
package top.solnevan.mall;

import android.os.Bundle;
import android.view.View;

import app.mall.ui.TargetClickListener;
import app.mall.ui.AppUtils;
import app.mall.ui.CartView;
import app.mall.ui.FontScaleActivity;

/** 可返回的购物车页面，内容由 CartView 渲染。 */
public class CartActivity extends FontScaleActivity {
    public CartView cartController;
    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        AppUtils.appContext = getApplicationContext();
        setContentView(R.layout.view_cart);
        View view = findViewById(android.R.id.content);
        findViewById(R.id.cartBack).setVisibility(View.VISIBLE);
        // Code 1 is the back action. AppealActivity uses code 0 of the same listener for
        // submitting.
        findViewById(R.id.cartBack).setOnClickListener(new TargetClickListener(this, 1));
        cartController = new CartView(this, view);
        cartController.render();
    }
    @Override
    public final void onResume() {
        super.onResume();
        // On first open, render runs twice: once in onCreate and again here.
        if (cartController != null) cartController.render();
    }
}
