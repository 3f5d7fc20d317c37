/*
 * Product detail. onCreate inflates activity_detail, hands each button to DetailClickListener with
 * the mode its switch expects, and requests the product, whose reply ResponseCallback mode 0 draws.
 * product, quantity and productId are the state the listeners and the spec sheet share.
 */
package top.solnevan.mall;

import android.os.Bundle;

import app.mall.ui.ApiClient;
import app.mall.ui.AppUtils;
import app.mall.ui.DetailClickListener;
import app.mall.ui.FontScaleActivity;
import app.mall.ui.ResponseCallback;

import org.json.JSONObject;

/** 商品详情 */
public class DetailActivity extends FontScaleActivity {
    /** Null until ResponseCallback mode 0 stores the reply. */
    public JSONObject product;
    public int quantity = 1;
    public int productId;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.appContext = getApplicationContext();
        setContentView(R.layout.activity_detail);
        productId = getIntent().getIntExtra("id", 0);
        // The position in this array is the DetailClickListener mode: back, cart, service, spec
        // sheet, add to cart, buy now, reviews, favourite.
        int[] buttons = {R.id.back, R.id.goCart, R.id.goService, R.id.specRow, R.id.addCart, R.id.buyNow, R.id.reviewRow, R.id.favBtn};
        for (int i = 0; i < buttons.length; i++) findViewById(buttons[i]).setOnClickListener(new DetailClickListener(this, i));
        ApiClient.get("product&id=" + productId, new ResponseCallback(this, 0));
    }
}
