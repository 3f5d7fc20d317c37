/*
 * Handles the confirm button of the change-password dialog by reading the three fields, requiring
 * a new password of at least 8 characters that matches the confirmation, and posting old and new
 * passwords to user/password, with the reply going to ApiCallback kind 11. The old password is
 * sent as typed, without a local check.
 */
package app.mall.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;

import top.solnevan.mall.SettingsActivity;

/** 修改密码对话框：新密码至少 8 位且两次输入一致 → 调 user/password */
public final class PasswordChangeListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final EditText oldInput, newInput, confirm;

    public PasswordChangeListener(SettingsActivity a, EditText o, EditText n, EditText c) {
        this.activity = a; this.oldInput = o; this.newInput = n; this.confirm = c;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        String op = oldInput.getText().toString();
        String np = newInput.getText().toString();
        String cp = confirm.getText().toString();
        // Checks stop at the first failure and no request is sent; "1234567" fails on length
        // before the match is compared.
        if (np.length() < 8) { AppUtils.showToast(activity, "新密码至少 8 位"); return; }
        if (!np.equals(cp))  { AppUtils.showToast(activity, "两次输入不一致"); return; }
        try {
            JSONObject payload = new JSONObject();
            payload.put("old_password", op);
            payload.put("new_password", np);
            ApiClient.post("user/password", payload, new ApiCallback(this, 11));
        } catch (Exception ignore) {}
    }
}
