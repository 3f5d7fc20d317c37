/*
 * Click handler for the password reset screen. Its actions are going back, requesting an email
 * code behind the slider captcha, or submitting the new password.
 */
package app.mall.ui;

import android.view.View;

import org.json.JSONObject;

import top.solnevan.mall.ResetActivity;

public final class ResetClickListener implements View.OnClickListener {
  public final int action; // 0=back, 1=sendCode, 其他=submit
  public final ResetActivity activity;

  public ResetClickListener(ResetActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    switch (action) {
    case 0:
      activity.finish();
      break;
    case 1: {
      String eml = activity.emailInput.getText().toString().trim();
      // Only the presence of "@" is checked. The captcha then opens with a SplashCallback that
      // carries the email and mode 1.
      if (!eml.contains("@")) { AppUtils.showToast(activity, "请先填邮箱"); break; }
      AppUtils.showCaptchaDialog(activity, new SplashCallback(activity, eml, 1));
      break;
    }
    default: {
      String eml = activity.emailInput.getText().toString().trim();
      String code = activity.codeInput.getText().toString().trim();
      String np = activity.newPasswordInput.getText().toString();
      String cp = activity.confirmPasswordInput.getText().toString();
      // A password under 8 characters or a confirmation that doesn't match stops with a toast. The
      // code field isn't checked here, and passwords aren't trimmed.
      if (np.length() < 8) { AppUtils.showToast(activity, "新密码至少 8 位"); break; }
      if (!np.equals(cp)) { AppUtils.showToast(activity, "两次输入不一致"); break; }
      try {
        JSONObject b = new JSONObject(); b.put("email", eml); b.put("code", code); b.put("password", np);
        // Posts the email, code and password to "reset_password", and the reply goes to an
        // ApiCallback created with mode 8.
        ApiClient.post("reset_password", b, new ApiCallback(activity, 8));
      } catch (Exception ignore) {}
      break;
    }
    }
  }
}
