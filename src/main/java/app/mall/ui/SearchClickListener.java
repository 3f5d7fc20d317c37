/*
 * Click handler for SearchActivity: mode 0 closes the screen, and any other mode hides the
 * keyboard and runs a search.
 */
package app.mall.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import top.solnevan.mall.SearchActivity;

public final class SearchClickListener implements View.OnClickListener {

    public final int mode;
    public final SearchActivity searchActivity;

    public SearchClickListener(SearchActivity searchActivity, int mode) {
        this.mode = mode;
        this.searchActivity = searchActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
        case 0: {
            searchActivity.finish();
            break;
        }
        default: {
            InputMethodManager imm = (InputMethodManager) searchActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchActivity.keywordInput.getWindowToken(), 0);
            }
            // categoryId is reset to 0 first, so performSearch sees 0 in place of any category id
            // set earlier. The keyboard is hidden only when the input service is available.
            searchActivity.categoryId = 0;
            searchActivity.performSearch();
            break;
        }
        }
    }
}
