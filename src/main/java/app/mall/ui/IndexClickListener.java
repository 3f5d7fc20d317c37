/*
 * Routes a tap that carries a stored index to a target chosen by mode. The target's type must
 * match the mode: CategoryPanel for 0, MainActivity for 1, SearchResultCallback for 2, and
 * VipActivity for every other value.
 */
package app.mall.ui;

import android.view.View;

import top.solnevan.mall.MainActivity;
import top.solnevan.mall.VipActivity;

public final class IndexClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final int index;

    public IndexClickListener(Object target, int index, int mode) {
        this.mode = mode;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch(this.mode){
        case 0:
            CategoryPanel.selectCategory((CategoryPanel) this.target, this.index);
            break;
        case 1:
            ((MainActivity) this.target).show(this.index);
            break;
        case 2: {
            SearchResultCallback callback = (SearchResultCallback) this.target;
            // Here index is used as a category id, not a position, and the hot box is hidden
            // before the search reruns with that id.
            callback.activity.categoryId = this.index;
            callback.activity.hotBoxLayout.setVisibility(View.GONE);
            callback.activity.performSearch();
            break;
        }
        default: {
            VipActivity vip = (VipActivity) this.target;
            // The plans are re-rendered before the total is updated, and then the tapped view is
            // animated.
            vip.selectedIndex = this.index;
            VipActivity.renderPlans(vip);
            VipActivity.updateTotal(vip);
            AppUtils.animateIn(view,0);
            break;
        }
        }
    }
}
