/*
 * Handles any editor action on the query field by reading its text, trimming surrounding
 * whitespace and passing the phrase to HomePage.openSearch along with the stored controller.
 */
package app.mall.ui;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

public final class QueryEditorListener implements TextView.OnEditorActionListener {
    public QueryEditorListener(HomePage controller, EditText textField) {
        this.controller = controller;
        this.textField = textField;
    }

    @Override
    public final boolean onEditorAction(TextView queryEditor, int actionId, KeyEvent event) {
        String phrase = textField.getText().toString().trim();
        HomePage.openSearch(controller, phrase);
        // Returning true marks the action as consumed for every actionId.
        return true;
    }

    public final HomePage controller;
    public final EditText textField;
}
