/*
 * Runs a search when the keyword field's editor action fires, whatever the actionId or event. It
 * hides the soft keyboard, sets categoryId to 0, calls performSearch and returns true to consume
 * the action.
 */
package app.mall.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import top.solnevan.mall.SearchActivity;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    public final SearchActivity activity;

    public SearchEditorActionListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no input service the keyboard step is skipped, but the search still runs.
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.activity.keywordInput.getWindowToken(), 0);
        }
        this.activity.categoryId = 0;
        this.activity.performSearch();
        return true;
    }
}
