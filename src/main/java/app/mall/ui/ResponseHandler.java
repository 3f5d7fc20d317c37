/*
 * Receives API replies for a category panel: mode 0 handles the category list, and any other mode
 * handles the product list for the chosen category. Both parse the JSON string, refill the panel's
 * lists in place and redraw, and JSON errors are caught and ignored.
 */
package app.mall.ui;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ResponseHandler implements ResultCallback {
    public final int mode;
    public final CategoryPanel panel;

    public ResponseHandler(CategoryPanel panel, int mode) {
        this.mode = mode;
        this.panel = panel;
    }

    @Override
    public final void onResult(String message, int code, String json) {
        switch (mode) {
        case 0:
            if(code!=0||json==null) return;
            try{
                JSONArray list = new JSONArray(json);
                panel.categories.clear();
                // A synthetic entry with id 0 always goes first, so the server's categories start
                // at position 1 and the panel always has at least one category.
                JSONObject all = new JSONObject();
                all.put("id",0);
                all.put("name","全部商品");
                panel.categories.add(all);
                for(int i=0;i<list.length();i++){
                    JSONObject category = list.optJSONObject(i);
                    if(category==null) continue;
                    panel.categories.add(category);
                }
                CategoryPanel.renderCategories(panel);
                // The previous selection is clamped into range: with selectedIndex 7 and four
                // categories it becomes 3, and a negative value becomes 0.
                CategoryPanel.selectCategory(panel,Math.max(0,Math.min(panel.selectedIndex,panel.categories.size()-1)));
            }catch(Exception ignored){}
            break;
        default:
            if(code==0&&json!=null){
                try{
                    JSONObject data = new JSONObject(json);
                    JSONArray list = data.optJSONArray("list");
                    panel.products.clear();
                    // A reply without a list key leaves products empty, which makes the empty view
                    // visible.
                    for(int i=0;list!=null&&i<list.length();i++){
                        JSONObject item = list.optJSONObject(i);
                        if(item==null) continue;
                        panel.products.add(item);
                    }
                    panel.emptyView.setVisibility(panel.products.isEmpty()?View.VISIBLE:View.GONE);
                    AppUtils.populateProductGrid(panel.activity,panel.productsLayout,panel.products,new TargetClickListener(this, 2));
                }catch(Exception ignored){}
            }else{
                // Only the product branch reports failures; a failed category request returns
                // without any message.
                AppUtils.showToast(panel.activity,message);
            }
            break;
        }
    }
}
