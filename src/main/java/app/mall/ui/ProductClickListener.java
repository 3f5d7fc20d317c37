/*
 * Opens DetailActivity for a product JSON object from the home page, passing its id as the extra
 * named id. Both mode branches start the same intent.
 */
package app.mall.ui;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

import top.solnevan.mall.DetailActivity;

public final class ProductClickListener implements View.OnClickListener {
    public final int mode;

    public final HomePage holder;

    public final JSONObject item;

    public ProductClickListener(HomePage holder, JSONObject item, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0: {
                // optInt returns 0 when the item has no id, so the detail screen then receives id 0.
                holder.activity.startActivity(new Intent(holder.activity, DetailActivity.class).putExtra("id", item.optInt("id")));
                return;
            }
            default: {
                holder.activity.startActivity(new Intent(holder.activity, DetailActivity.class).putExtra("id", item.optInt("id")));
                return;
            }
        }
    }
}
