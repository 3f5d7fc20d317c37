/*
 * Handles taps on one address row. owner is an ApiCallback whose target is cast to
 * AddressActivity, and address is that row's JSON. Type 0 returns the address to the caller only
 * in pick mode, type 1 opens the edit dialog with it, and any other type asks for confirmation
 * before deleting it through AddressDeleteListener.
 */
package app.mall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

import top.solnevan.mall.AddressActivity;

// Address row actions: 0 = pick, 1 = edit, otherwise delete.
public final class AddressItemClickListener implements View.OnClickListener {
    public final JSONObject address;
    public final ApiCallback owner;
    public final int type;

    public AddressItemClickListener(ApiCallback owner, JSONObject address, int type) {
        this.type = type;
        this.owner = owner;
        this.address = address;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                // Outside pick mode a tap on the row does nothing.
                if (((AddressActivity) owner.target).pickMode) {
                    // The result is set as Activity.RESULT_OK, and finish then delivers it to the
                    // caller.
                    Intent back = new Intent();
                    back.putExtra("id", address.optInt("id"));
                    back.putExtra("name", address.optString("name"));
                    back.putExtra("phone", address.optString("phone"));
                    // text joins region and detail with one space: region "A" and detail "B" give
                    // "A B".
                    back.putExtra("text", address.optString("region") + " " + address.optString("detail"));
                    ((AddressActivity) owner.target).setResult(Activity.RESULT_OK, back);
                    ((AddressActivity) owner.target).finish();
                    return;
                }
                return;
            case 1:
                AddressActivity.showAddressDialog((AddressActivity) owner.target, address);
                return;
            default:
                AddressActivity addressActivity = (AddressActivity) owner.target;
                int addressId = address.optInt("id");
                // Deletion waits for the positive button; AddressDeleteListener receives only the
                // activity and the address id.
                new AlertDialog.Builder(addressActivity).setMessage("删除这个地址？").setNegativeButton("取消", null).setPositiveButton("删除", new AddressDeleteListener(addressActivity, addressId)).show();
                return;
        }
    }
}
