/*
 * Closes the clicked view's screen by casting the view's context to an Activity and finishing it.
 */
package app.mall.ui;

import android.app.Activity;
import android.view.View;

public final class FinishClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        ((Activity) view.getContext()).finish();
    }
}
