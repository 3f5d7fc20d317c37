/*
 * Shows a product's reviews. onCreate reads the product id and builds a title bar with a
 * write-review action above an empty scrollable column. It then requests the review list for that
 * id with ApiCallback index 9.
 */
package top.solnevan.mall;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.mall.ui.TargetClickListener;
import app.mall.ui.ApiCallback;
import app.mall.ui.ApiClient;
import app.mall.ui.AppUtils;
import app.mall.ui.FontScaleActivity;

/** 商品评价：列表 + 写评价入口 */
public class ReviewActivity extends FontScaleActivity {
	public int productId;
	public LinearLayout listContainer;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.appContext = getApplicationContext();
		// Defaults to 0 when the intent carries no product id, and that 0 is still sent in the
		// request.
		productId = getIntent().getIntExtra("product_id", 0);
		ViewGroup root = AppUtils.createColumnLayout(this);
		root.addView(AppUtils.createTitleBar(this, "商品评价", "写评价", new TargetClickListener(this,8)));
		ScrollView sv = new ScrollView(this);
		sv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		listContainer = new LinearLayout(this);
		listContainer.setOrientation(LinearLayout.VERTICAL);
		listContainer.setPadding(AppUtils.dpToPx(this,12), AppUtils.dpToPx(this,12), AppUtils.dpToPx(this,12), AppUtils.dpToPx(this,24));
		sv.addView(listContainer);
		root.addView(sv);
		setContentView(root);
		ApiClient.get("review/list&product_id=" + productId, new ApiCallback(this,9));
	}
	/**
	 * Builds five stars, filled for positions below r: r=3 gives ★★★☆☆, r of 0 or less gives all
	 * empty, 5 or more all filled.
	 */
	public static String buildStars(int r) {
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<5;i++) sb.append(i<r?"★":"☆");
		return sb.toString();
	}
}
