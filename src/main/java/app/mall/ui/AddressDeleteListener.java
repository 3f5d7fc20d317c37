/*
 * Confirm handler for deleting one address: a click posts the stored addressId to address/delete,
 * and which dialog button was pressed is not read. The reply goes to ApiCallback kind 1, which
 * shows the message and reloads the list.
 */
package app.mall.ui;

import android.content.DialogInterface;

import org.json.JSONObject;

import top.solnevan.mall.AddressActivity;

public final class AddressDeleteListener implements DialogInterface.OnClickListener {
    public final AddressActivity activity;
    public final int addressId;

    public AddressDeleteListener(AddressActivity activity, int addressId) {
        this.activity = activity;
        this.addressId = addressId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            JSONObject body = new JSONObject();
            body.put("id", this.addressId);
            ApiClient.post("address/delete", body, new ApiCallback(this, 1));
        } catch (Exception ignored) {
        }
    }
}
