/*
 * Drives one login screen with three modes: password login, email code login, and registration
 * with a code plus a password. onCreate binds the views, gives each clickable view a
 * LoginClickListener carrying this activity and a distinct index from 0 to 8, and then applies
 * the default mode. setMode is the single place that reshapes the form, so every mode change must
 * go through it to keep field visibility, hints and labels in step with the mode field.
 * saveLoginResult writes a login response into preferences.
 */
package top.solnevan.mall;

import app.mall.ui.LoginClickListener;
import app.mall.ui.AppUtils;
import app.mall.ui.FontScaleActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** 登录：密码 / 邮箱验证码 / 注册 */
public class LoginActivity extends FontScaleActivity {

  public static final int DEFAULT_MODE = 0;

  // 登录方式：0 密码 / 1 邮箱验证码 / 2 注册（验证码 + 设置密码）
  public int mode = DEFAULT_MODE;
  public boolean agreed = true;

  public EditText accountInput, passwordInput, codeInput, nicknameInput;
  public LinearLayout codeRow;
  public TextView submitButton, sendCodeButton, loginTab, codeTab, registerTab, tipText;
  public ImageView agreeIcon;

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppUtils.appContext = getApplicationContext();
    setContentView(R.layout.activity_login);
    // The boolean extra kicked defaults to false, so the toast appears only when a caller sets it.
    if (getIntent().getBooleanExtra("kicked", false)) {
      AppUtils.showToast(this, "账号已在其他设备登录或已失效，请重新登录");
    }
    // 页面从右侧以丝滑飘入，退出保持柔和淡出
    overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);

    accountInput  = findViewById(R.id.account);
    passwordInput = findViewById(R.id.password);
    codeInput     = findViewById(R.id.code);
    nicknameInput = findViewById(R.id.nickname);
    codeRow = findViewById(R.id.codeRow);
    submitButton  = findViewById(R.id.submit);
    sendCodeButton = findViewById(R.id.sendCode);
    loginTab      = findViewById(R.id.tabLogin);
    codeTab       = findViewById(R.id.tabCode);
    registerTab   = findViewById(R.id.tabRegister);
    tipText       = findViewById(R.id.tip);

    View forgotView = findViewById(R.id.forgot);
    if (forgotView != null) forgotView.setOnClickListener(new LoginClickListener(this, 0));

    agreeIcon = findViewById(R.id.agreeIcon);

    findViewById(R.id.back).setOnClickListener(new LoginClickListener(this, 1));
    findViewById(R.id.browse).setOnClickListener(new LoginClickListener(this, 2));

    loginTab.setOnClickListener(new LoginClickListener(this, 3));
    codeTab.setOnClickListener(new LoginClickListener(this, 4));
    registerTab.setOnClickListener(new LoginClickListener(this, 5));

    sendCodeButton.setOnClickListener(new LoginClickListener(this, 6));

    submitButton.setOnClickListener(new LoginClickListener(this, 7));

    findViewById(R.id.agreeRow).setOnClickListener(new LoginClickListener(this, 8));

    agreeIcon.setColorFilter(getResources().getColor(R.color.primary));

    // Runs last because setMode touches every bound field and would throw if it ran before the
    // findViewById calls.
    setMode(DEFAULT_MODE);
  }

  @Override public final void finish() {
    super.finish();
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }

  /**
   * Expects 0, 1 or 2; any other value selects no tab and takes the final branch of the submit and
   * tip text.
   */
  public final void setMode(int newMode) {
    mode = newMode;
    codeRow.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
    nicknameInput.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
    passwordInput.setVisibility(mode == 1 ? View.GONE : View.VISIBLE); // 验证码登录无需密码
    passwordInput.setHint(mode == 2 ? "设置密码（至少 6 位）" : "密码（至少 6 位）");
    TextView[] tabs = { loginTab, codeTab, registerTab };
    // The tab index equals the mode, so the array order must match the mode numbering; the
    // selected tab gets the darker color, text one size larger and fake bold.
    for (int i = 0; i < tabs.length; i++) {
      boolean selected = i == mode;
      tabs[i].setTextColor(selected ? 0xFF17181A : 0xFFA8AEB5);
      tabs[i].setTextSize(selected ? 16 : 15);
      tabs[i].getPaint().setFakeBoldText(selected);
    }
    submitButton.setText(mode == 0 ? "登录" : (mode == 1 ? "登录" : "注册并登录"));
    tipText.setText(mode == 0 ? "密码登录需完成一次滑块安全验证"
        : (mode == 1 ? "没注册过的邮箱，验证后会自动创建账号" : "注册需要邮箱验证码，并完成一次滑块验证"));
    accountInput.setHint(mode == 0 ? "账号 / 邮箱" : "邮箱地址");
  }

  public static void saveLoginResult(LoginActivity ctx, String json) {
    try {
      // Text that is not valid JSON throws here, before anything is written, and the exception is
      // swallowed.
      JSONObject result = new JSONObject(json);
      String token = result.optString("token");
      // Each value is applied with its own edit, so token and sk are stored even when user is
      // absent; a missing key is stored as the empty string that optString returns.
      AppUtils.getPrefs().edit().putString("token", token != null ? token : "").apply();
      String sk = result.optString("sk");
      AppUtils.getPrefs().edit().putString("sk", sk != null ? sk : "").apply();
      JSONObject user = result.optJSONObject("user");
      if (user != null) AppUtils.saveUser(user.toString());
    } catch (Exception ignored) {}
  }
}
