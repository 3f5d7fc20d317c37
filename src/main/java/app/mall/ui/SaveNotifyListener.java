/*
 * Builds a save request from four notification checkboxes when a dialog button is pressed, and
 * posts it to the user preferences endpoint. The reply goes to an ApiCallback created with this
 * listener and code 15.
 */
package app.mall.ui;

import android.content.DialogInterface;
import android.widget.CheckBox;

import org.json.JSONObject;

public final class SaveNotifyListener implements DialogInterface.OnClickListener {

    public final SettingsResponseHandler owner;
    public final CheckBox chatBox, orderBox, stockBox, promoBox;

    public SaveNotifyListener(SettingsResponseHandler owner, CheckBox chatBox, CheckBox orderBox,
                       CheckBox stockBox, CheckBox promoBox) {
        this.owner = owner;
        this.chatBox = chatBox;
        this.orderBox = orderBox;
        this.stockBox = stockBox;
        this.promoBox = promoBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any JSON failure is swallowed, so nothing is posted and no message is shown.
        try {
            JSONObject body = new JSONObject();
            body.put("action", "save");
            // Each box becomes 1 when checked and 0 otherwise, so the server gets integers;
            // ticking only chat sends notify_chat 1 and the other three as 0.
            body.put("notify_chat", chatBox.isChecked() ? 1 : 0);
            body.put("notify_order", orderBox.isChecked() ? 1 : 0);
            body.put("notify_stock", stockBox.isChecked() ? 1 : 0);
            body.put("notify_promo", promoBox.isChecked() ? 1 : 0);
            ApiClient.post("user/prefs", body, new ApiCallback(this, 15));
        } catch (Exception ignored) {
        }
    }
}
