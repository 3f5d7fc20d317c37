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

  public ResetClickListener(ResetActivity a, int act) {
    action = act;
    activity = a;
  }

  @Override
  public final void onClick(View v) {
    final ResetActivity a = activity;
    switch (action) {
    case 0:
      a.finish();
      break;
    case 1: {
      String eml = a.emailInput.getText().toString().trim();
      // Only the presence of "@" is checked. The captcha then opens with a SplashCallback that
      // carries the email and mode 1.
      if (!eml.contains("@")) { AppUtils.showToast(a, "请先填邮箱"); break; }
      AppUtils.showCaptchaDialog(a, new SplashCallback(a, eml, 1));
      break;
    }
    default: {
      ResetActivity ra = a;
      String eml = ra.emailInput.getText().toString().trim();
      String code = ra.codeInput.getText().toString().trim();
      String np = ra.newPasswordInput.getText().toString();
      String cp = ra.confirmPasswordInput.getText().toString();
      // A password under 8 characters or a confirmation that doesn't match stops with a toast. The
      // code field isn't checked here, and passwords aren't trimmed.
      if (np.length() < 8) { AppUtils.showToast(ra, "新密码至少 8 位"); break; }
      if (!np.equals(cp)) { AppUtils.showToast(ra, "两次输入不一致"); break; }
      try {
        JSONObject b = new JSONObject(); b.put("email", eml); b.put("code", code); b.put("password", np);
        // Posts the email, code and password to "reset_password", and the reply goes to an
        // ApiCallback created with mode 8.
        ApiClient.post("reset_password", b, new ApiCallback(ra, 8));
      } catch (Exception ignore) {}
      break;
    }
    }
  }
}
