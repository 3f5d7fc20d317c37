/*
 * Drives a two-pane category screen: loadCategories fetches the category list, renderCategories
 * turns the JSONObjects in categories into rail rows, and selectCategory highlights one row, sets
 * the title and fetches that category's products. Rail rows and categories share indices, and row
 * clicks pass that index back through IndexClickListener. ResponseHandler receives both
 * requests, tagged 0 for categories and 1 for products.
 */
package app.mall.ui;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import top.solnevan.mall.R;

public final class CategoryPanel {

    public final Activity activity;
    public final LinearLayout railLayout;
    public final LinearLayout productsLayout;
    public final TextView titleView;
    public final TextView emptyView;
    public final ScrollView scrollView;

    /**
     * These are raw lists, and entries of categories are cast to JSONObject when read, so only
     * JSONObjects may be stored there.
     */
    public final ArrayList categories = new ArrayList();
    public final ArrayList products = new ArrayList();
    /**
     * Index of the chosen rail row; it starts at 0, matching the row that renderCategories
     * highlights.
     */
    public int selectedIndex = 0;
    public boolean loading;
    public long lastLoadTime;

    public CategoryPanel(Activity activity, View root) {
        this.activity = activity;

        railLayout = root.findViewById(R.id.catList);
        productsLayout = root.findViewById(R.id.catProducts);
        titleView = root.findViewById(R.id.catTitle);
        emptyView = root.findViewById(R.id.catEmpty);
        scrollView = root.findViewById(R.id.catScroll);

        root.findViewById(R.id.catSearch).setOnClickListener(new ActivityNavClickListener(activity, 2));
    }

    public final void loadCategories() {
        // A request is skipped only while loading is set and the last one started under 12 s ago.
        // For example, a call 5 s after a start returns early, but one at 13 s goes ahead even if
        // loading is still set, so a stuck flag cannot block reloads forever.
        if (loading && System.currentTimeMillis() - lastLoadTime < 12000) return;
        loading = true;
        lastLoadTime = System.currentTimeMillis();
        ApiClient.get("categories", new ResponseHandler(this, 0));
    }

    public static void renderCategories(CategoryPanel panel) {
        Activity activity = panel.activity;
        // Clearing first keeps child index i aligned with categories index i, which selectCategory
        // and the row click index both depend on.
        panel.railLayout.removeAllViews();
        for (int i = 0; i < panel.categories.size(); i++) {
            JSONObject cat = (JSONObject) panel.categories.get(i);
            LinearLayout item = new LinearLayout(activity);
            // Child 0 is the 3dp bar and child 1 the name, the order selectCategory casts against.
            item.setOrientation(LinearLayout.HORIZONTAL);
            item.setGravity(Gravity.CENTER_VERTICAL);
            View bar = new View(activity);
            bar.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dpToPx(activity, 3), ViewGroup.LayoutParams.MATCH_PARENT));
            bar.setBackgroundColor(i == 0 ? 0xFFE8461E : Color.TRANSPARENT);
            TextView nameView = new TextView(activity);
            nameView.setText(cat.optString("name"));
            nameView.setPadding(AppUtils.dpToPx(activity, 12), AppUtils.dpToPx(activity, 16), AppUtils.dpToPx(activity, 4), AppUtils.dpToPx(activity, 16));
            nameView.setTextSize(13.5f);
            nameView.setGravity(Gravity.CENTER_VERTICAL);
            nameView.setSingleLine(true);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setTextColor(i == 0 ? 0xFFE8461E : 0xFF6F6D68);
            nameView.getPaint().setFakeBoldText(i == 0);
            item.addView(bar);
            item.addView(nameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            item.setBackgroundColor(i == 0 ? Color.WHITE : 0xFFFFFF);
            // Row 0 is always drawn as selected here, whatever selectedIndex holds, so
            // re-rendering resets the highlight to the first row.
            if (i == 0) item.setBackgroundResource(R.drawable.bg_rail_on);
            item.setOnClickListener(new IndexClickListener(panel, i, 0));
            panel.railLayout.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public static void selectCategory(CategoryPanel panel, int index) {
        panel.selectedIndex = index;
        for (int i = 0; i < panel.railLayout.getChildCount(); i++) {
            LinearLayout item = (LinearLayout) panel.railLayout.getChildAt(i);
            boolean selected = i == index;
            if (selected) item.setBackgroundResource(R.drawable.bg_rail_on);
            else item.setBackgroundColor(Color.TRANSPARENT);
            item.getChildAt(0).setBackgroundColor(selected ? 0xFFE8461E : Color.TRANSPARENT);
            TextView nameView = (TextView) item.getChildAt(1);
            nameView.setTextColor(selected ? 0xFFE8461E : 0xFF6F6D68);
            nameView.getPaint().setFakeBoldText(selected);
        }
        JSONObject cat = (JSONObject) panel.categories.get(index);
        panel.titleView.setText(cat.optString("name"));
        if (panel.scrollView != null) panel.scrollView.scrollTo(0, 0);
        int catId = cat.optInt("id");
        // optInt gives 0 for a missing id, so ids of 0 or below request the unfiltered first page
        // of 50 products. An id of 7, for example, appends cat_id with 7 to the path.
        String path = catId > 0
                ? StringUtil.concat("products&page=1&size=50&cat_id=", catId)
                : "products&page=1&size=50";
        ApiClient.get(path, new ResponseHandler(panel, 1));
    }
}
