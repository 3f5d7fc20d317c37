/*
 * Confirm handler for the address form. It reads the inputs into a request body and posts it to
 * address/save. The reply goes to ApiCallback kind 2, which shows the message and reloads the list
 * only on success.
 */
package app.mall.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

import top.solnevan.mall.AddressActivity;

public final class AddressSaveListener implements DialogInterface.OnClickListener {
    public final AddressActivity activity;
    /**
     * This holds the address being edited, or null when a new address is added.
     */
    public final JSONObject address;
    public final EditText nameInput;
    public final EditText phoneInput;
    public final EditText regionInput;
    public final EditText detailInput;
    public final boolean isDefault;

    public AddressSaveListener(AddressActivity activity, JSONObject address, EditText nameInput, EditText phoneInput, EditText regionInput, EditText detailInput, boolean isDefault) {
        this.activity = activity;
        this.address = address;
        this.nameInput = nameInput;
        this.phoneInput = phoneInput;
        this.regionInput = regionInput;
        this.detailInput = detailInput;
        this.isDefault = isDefault;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            JSONObject body = new JSONObject();
            // The id is sent only when editing, so a new address goes out without one.
            if (this.address != null) {
                body.put("id", this.address.optInt("id"));
            }
            // Every input is trimmed, so "  Tom " is sent as "Tom"; an empty field is still sent,
            // as an empty string.
            body.put("name", this.nameInput.getText().toString().trim());
            body.put("phone", this.phoneInput.getText().toString().trim());
            body.put("region", this.regionInput.getText().toString().trim());
            body.put("detail", this.detailInput.getText().toString().trim());
            // The flag goes out as 1 or 0, matching the list renderer, which tags only an
            // is_default of 1.
            body.put("is_default", this.isDefault ? 1 : 0);
            ApiClient.post("address/save", body, new ApiCallback(this, 2));
        } catch (Exception ignored) {
        }
    }
}
