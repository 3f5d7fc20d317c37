/*
 * Opens AddressActivity's address dialog with no existing address, so both types start a new
 * address; the type field does not change the action.
 */
package app.mall.ui;

import android.view.View;

import top.solnevan.mall.AddressActivity;

// Opens the dialog for adding a new address.
public final class AddressListListener implements View.OnClickListener {
    public final AddressActivity activity;
    public final int type;

    public AddressListListener(AddressActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                // Passing null instead of an address is what separates this from the edit path in
                // AddressItemClickListener type 1.
                AddressActivity.showAddressDialog(activity, null);
                return;
            default:
                AddressActivity.showAddressDialog(activity, null);
                return;
        }
    }
}
