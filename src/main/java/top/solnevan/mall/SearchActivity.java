/*
 * Builds the search screen from a layout and reads an optional category id and keyword from the
 * launching intent. It requests categories through ApiClient at once, and it also runs a product
 * search when either intent value is present. performSearch builds the query from the trimmed
 * keyword and categoryId and passes the reply to a SearchResultCallback that holds this activity.
 * The click and editor listeners also hold the activity, so the public view fields, categoryId and
 * results are the state they share. The views must be bound in onCreate before any search runs.
 */
package top.solnevan.mall;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

import app.mall.ui.ApiClient;
import app.mall.ui.AppUtils;
import app.mall.ui.FontScaleActivity;
import app.mall.ui.SearchClickListener;
import app.mall.ui.SearchEditorActionListener;
import app.mall.ui.SearchResultCallback;

/**
 * 搜索页 - 返回键、关键词输入框与搜索按钮；热门区与搜索结果列表
 */
public class SearchActivity extends FontScaleActivity {

    public EditText keywordInput;
    public LinearLayout hotBoxLayout, hotTagsLayout, listLayout, emptyLayout;
    /**
     * Only values above 0 act as a category filter. 0, which is the default and the intent
     * fallback, means no filter.
     */
    public int categoryId = NO_CATEGORY_ID;
    public final ArrayList<JSONObject> results = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared application context is set before the first ApiClient call below.
        AppUtils.appContext = getApplicationContext();
        setContentView(R.layout.activity_search);

        listLayout = findViewById(R.id.list);
        emptyLayout = findViewById(R.id.empty);
        hotTagsLayout = findViewById(R.id.hotTags);
        hotBoxLayout = findViewById(R.id.hotBox);
        keywordInput = findViewById(R.id.kw);

        categoryId = getIntent().getIntExtra("cat_id", NO_CATEGORY_ID);
        String initKw = getIntent().getStringExtra("kw");

        findViewById(R.id.back).setOnClickListener(new SearchClickListener(this, 0));
        findViewById(R.id.doSearch).setOnClickListener(new SearchClickListener(this, 1));
        keywordInput.setOnEditorActionListener(new SearchEditorActionListener(this));

        ApiClient.get("categories", new SearchResultCallback(this, 0));
        // The keyword is written into the field before performSearch, because performSearch reads
        // it from the field and not from the intent.
        if (initKw != null && initKw.length() > 0) keywordInput.setText(initKw);
        // With no category above 0 and no keyword, the hot area stays visible and no search runs
        // until the user starts one.
        if (categoryId > NO_CATEGORY_ID || (initKw != null && initKw.length() > 0)) {
            hotBoxLayout.setVisibility(View.GONE);
            performSearch();
        }
    }

    public final void performSearch() {
        String kw = keywordInput.getText().toString().trim();
        // Example: keyword "red tea" with category 3 gives
        // "products&page=1&size=50&keyword=red+tea&cat_id=3". An empty keyword adds no keyword
        // parameter.
        String url = "products&page=1&size=50";
        if (kw.length() > 0) {
            // If encoding throws, the unencoded keyword is appended.
            try { kw = URLEncoder.encode(kw, "UTF-8"); } catch (Exception e) {}
            url += "&keyword=" + kw;
        }
        if (categoryId > NO_CATEGORY_ID) url += "&cat_id=" + categoryId;
        ApiClient.get(url, new SearchResultCallback(this, 1));
    }

    private static final int NO_CATEGORY_ID = 0;
}
