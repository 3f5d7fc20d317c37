/*
 * Handles the reply to a code login (type 0) or a registration (any other type). Both re-enable
 * the submit button that LoginClickListener disabled before posting and show the server message on
 * failure. On success, both save the result through saveLoginResult and close the login page.
 */
package app.mall.ui;

import top.solnevan.mall.LoginActivity;

// 0 = code login result, otherwise registration result.
public final class CodeLoginCallback implements ResultCallback {
    public final LoginActivity activity;
    public final int type;

    public CodeLoginCallback(LoginActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onResult(String msg, int code, String data) {
        switch (this.type) {
            case 0:
                this.activity.submitButton.setEnabled(true);
                if (code != 0) {
                    AppUtils.showToast(this.activity, msg);
                    return;
                } else {
                    LoginActivity.saveLoginResult(this.activity, data);
                    // A successful code login shows the server's own message, whereas registration
                    // always shows 注册成功.
                    AppUtils.showToast(this.activity, msg);
                    // finish closes the login page and returns to the screen below it.
                    this.activity.finish();
                    return;
                }
            default:
                this.activity.submitButton.setEnabled(true);
                if (code != 0) {
                    AppUtils.showToast(this.activity, msg);
                    return;
                } else {
                    LoginActivity.saveLoginResult(this.activity, data);
                    AppUtils.showToast(this.activity, "注册成功");
                    this.activity.finish();
                    return;
                }
        }
    }
}
