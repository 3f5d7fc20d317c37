/*
 * The user's favourites as a product grid. onCreate builds a title bar over a scrolling container;
 * onResume requests favorite/list each time, so a product un-favourited on the detail screen is
 * gone on return. ApiCallback mode 3 fills favoriteList.
 */
package top.solnevan.mall;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.mall.ui.ApiCallback;
import app.mall.ui.ApiClient;
import app.mall.ui.AppUtils;
import app.mall.ui.FontScaleActivity;

/** 我的收藏 */
public class FavoritesActivity extends FontScaleActivity {
    public LinearLayout favoriteList;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.appContext = getApplicationContext();
        ViewGroup root = AppUtils.createColumnLayout(this);
        root.addView(AppUtils.createTitleBar(this, "我的收藏", null, null));
        ScrollView sv = new ScrollView(this);
        sv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        favoriteList = new LinearLayout(this);
        favoriteList.setOrientation(LinearLayout.VERTICAL);
        favoriteList.setPadding(AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 24));
        sv.addView(favoriteList);
        root.addView(sv);
        setContentView(root);
    }

    @Override
    public void onResume() {
        super.onResume();
        ApiClient.get("favorite/list", new ApiCallback(this, 3));
    }
}
