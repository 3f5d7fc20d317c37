/*
 * Handles every tap on the login page, with the action fixed by type. Type 0 opens password reset,
 * 1 and 2 close the page, and 3 to 5 switch to modes 0, 1 and 2. Type 6 asks for an email code, 7
 * submits, and any other value toggles agreement. Submission follows the current mode: mode 2
 * registers, mode 1 logs in with an emailed code, and mode 0 logs in with account and password
 * after a slider check.
 */
package app.mall.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

import top.solnevan.mall.LoginActivity;
import top.solnevan.mall.R;
import top.solnevan.mall.ResetActivity;

// Click actions on the login page; type selects the action.
public final class LoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    public final int type;

    public LoginClickListener(LoginActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                activity.startActivity(new Intent(activity, ResetActivity.class));
                return;
            case 1:
                activity.finish();
                return;
            case 2:
                activity.finish();
                return;
            case 3: {
                // Mode 0 is password login; case 7 reads this mode to decide what to submit.
                activity.setMode(0);
                return;
            }
            case 4: {
                // Mode 1 is login with an emailed six-digit code.
                activity.setMode(1);
                return;
            }
            case 5: {
                // Mode 2 is registration; SplashCallback sends scene register for this mode.
                activity.setMode(2);
                return;
            }
            case 6:
                String email = activity.accountInput.getText().toString().trim();
                // Only the presence of an @ is checked; the slider dialog runs first, and
                // SplashCallback type 0 carries this email on to send_code.
                if (!email.contains("@")) {
                    AppUtils.showToast(activity, "请先填写邮箱地址");
                    return;
                } else {
                    AppUtils.showCaptchaDialog(activity, new SplashCallback(activity, email, 0));
                    return;
                }
            case 7:
                // No mode submits anything until the agreement has been accepted.
                if (!activity.agreed) {
                    AppUtils.showToast(activity, "请先阅读并同意用户协议");
                    return;
                }
                int mode = activity.mode;
                if (mode == 2) {
                    String registerEmail = activity.accountInput.getText().toString().trim();
                    String code = activity.codeInput.getText().toString().trim();
                    String username = activity.nicknameInput.getText().toString().trim();
                    // The password is not trimmed, so leading or trailing spaces count toward the
                    // 6-character minimum.
                    String password = activity.passwordInput.getText().toString();
                    if (!registerEmail.contains("@")) {
                        AppUtils.showToast(activity, "请填写邮箱");
                        return;
                    }
                    // Checks run in order and stop at the first failure, so each tap shows at most
                    // one toast.
                    if (code.length() != 6) {
                        AppUtils.showToast(activity, "请填写 6 位验证码");
                        return;
                    }
                    if (username.length() < 2) {
                        AppUtils.showToast(activity, "昵称至少 2 个字");
                        return;
                    }
                    if (password.length() < 6) {
                        AppUtils.showToast(activity, "密码至少 6 位");
                        return;
                    }
                    try {
                        JSONObject body = new JSONObject();
                        body.put("email", registerEmail);
                        body.put("code", code);
                        body.put("username", username);
                        body.put("password", password);
                        // The button is disabled only after every check passes, just before
                        // posting; CodeLoginCallback re-enables it on any reply.
                        activity.submitButton.setEnabled(false);
                        ApiClient.post("register", body, new CodeLoginCallback(activity, 1));
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                } else if (mode == 1) {
                    String loginEmail = activity.accountInput.getText().toString().trim();
                    String code = activity.codeInput.getText().toString().trim();
                    if (!loginEmail.contains("@")) {
                        AppUtils.showToast(activity, "请填写邮箱");
                        return;
                    } else if (code.length() != 6) {
                        AppUtils.showToast(activity, "请填写 6 位验证码");
                        return;
                    } else {
                        try {
                            JSONObject body = new JSONObject();
                            body.put("email", loginEmail);
                            body.put("code", code);
                            activity.submitButton.setEnabled(false);
                            ApiClient.post("login_code", body, new CodeLoginCallback(activity, 0));
                            return;
                        } catch (Exception ignored) {
                            return;
                        }
                    }
                } else {
                    // In password mode the account can be any non-empty text; it need not contain
                    // an @.
                    String account = activity.accountInput.getText().toString().trim();
                    String password = activity.passwordInput.getText().toString();
                    if (account.length() == 0 || password.length() < 6) {
                        AppUtils.showToast(activity, "请填写账号和密码（密码至少 6 位）");
                        return;
                    } else {
                        // Password login goes through the slider check first, and the submit
                        // button is not disabled on this path.
                        AppUtils.showCaptchaDialog(activity, new LoginResultCallback(activity, account, password));
                        return;
                    }
                }
            default:
                // Flip the flag and tint the icon: primary when agreed, text_weak when not.
                activity.agreed = !activity.agreed;
                activity.agreeIcon.setColorFilter(activity.getResources().getColor(activity.agreed ? R.color.primary : R.color.text_weak));
                // The agreement dialog appears only when a tap has just cleared the flag. 我同意 sets
                // it back to true through AgreementDialogListener type 0, and 不同意 leaves it false.
                if (!activity.agreed) {
                    new AlertDialog.Builder(activity).setTitle("用户协议与隐私政策").setMessage("1. 本 App 仅用于购买本站商品，请如实填写收货信息。\n2. 我们只收集完成交易所必需的信息：邮箱、昵称、收货人信息、订单记录。\n3. 你的密码以不可逆方式加密保存，客服与管理员都无法查看明文。\n4. 邮箱验证码仅用于登录与注册，10 分钟内有效，用一次就作废。\n5. 虚拟商品一经发货不支持退款，实物商品支持七天无理由退换。").setPositiveButton("我同意", new AgreementDialogListener(activity, 0)).setNegativeButton("不同意", null).show();
                    return;
                }
                return;
        }
    }
}
