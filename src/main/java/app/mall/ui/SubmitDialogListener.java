/*
 * Sends a dialog's contents to the server when its button is pressed. The constructor used fixes
 * the mode: the ReviewActivity one posts a review, the SettingsActivity one posts an email rebind,
 * and each passes the reply to a ApiCallback.
 */
package app.mall.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

import top.solnevan.mall.ReviewActivity;
import top.solnevan.mall.SettingsActivity;

public final class SubmitDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final FontScaleActivity owner;
    public final Object value;
    public final EditText input;

    public SubmitDialogListener(ReviewActivity owner, int[] value, EditText input) {
        this.mode = 0;
        this.owner = owner;
        this.value = value;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
        case 0:
            try{
                JSONObject body = new JSONObject();
                body.put("product_id", ((ReviewActivity)this.owner).productId);
                // The rating comes from the shared one-element array, so it reflects star taps
                // made before the dialog was confirmed.
                body.put("rating", ((int[])this.value)[0]);
                body.put("content", this.input.getText().toString().trim());
                ApiClient.post("review/create", body, new ApiCallback(this, 10));
            }catch(Exception ignored){}
            return;
        default:
            try{
                JSONObject body = new JSONObject();
                body.put("email", this.input.getText().toString().trim());
                // In rebind mode input holds the email and value holds the code field, which is
                // the order the second constructor stores them in.
                body.put("code", ((EditText)this.value).getText().toString().trim());
                ApiClient.post("user/rebind", body, new ApiCallback(this, 13));
            }catch(Exception ignored){}
            return;
        }
    }

    public SubmitDialogListener(SettingsActivity owner, EditText input, EditText codeInput) {
        this.mode = 1;
        this.owner = owner;
        this.input = input;
        this.value = codeInput;
    }
}
