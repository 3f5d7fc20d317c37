/*
 * Builds the password-reset screen entirely in code. A dark header holds the back arrow and
 * subtitle, and a card below holds e-mail, verification-code and two password fields plus a reset
 * button. The inputs and the send-code text are public fields, so the ResetClickListener instances
 * can read and update them from this activity. Those listeners are created with indices 0, 1 and 2
 * for back, send-code and reset. handler is bound to the main looper, so any work posted to it
 * runs on the UI thread beside these views.
 */
package top.solnevan.mall;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.mall.ui.AppUtils;
import app.mall.ui.FontScaleActivity;
import app.mall.ui.ResetClickListener;
import app.mall.ui.TouchScaleListener;

/** 找回密码：邮箱验证码 + 新密码 */
public class ResetActivity extends FontScaleActivity {
	/**
	 * These fields stay null until onCreate assigns them, so listeners may use them only after the
	 * layout is built.
	 */
	public EditText emailInput;
	public EditText codeInput;
	public EditText newPasswordInput;
	public EditText confirmPasswordInput;
	public TextView sendCodeView;
	/**
	 * Created with the instance, before onCreate runs, and tied to the main thread's looper.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.appContext = getApplicationContext();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFFF6F3EE);
		root.setFitsSystemWindows(true);
		setContentView(root);

		LinearLayout header = new LinearLayout(this);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setBackgroundResource(R.drawable.bg_hero_ink);
		header.setPadding(AppUtils.dpToPx(this,16), AppUtils.dpToPx(this,18), AppUtils.dpToPx(this,16), AppUtils.dpToPx(this,26));
		LinearLayout top = new LinearLayout(this);
		top.setGravity(Gravity.CENTER_VERTICAL);
		TextView back = new TextView(this);
		back.setText("‹");
		back.setTextSize(26);
		back.setTextColor(0xFFFFFFFF);
		back.setGravity(Gravity.CENTER);
		back.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dpToPx(this,36), AppUtils.dpToPx(this,36)));
		back.setOnClickListener(new ResetClickListener(this,0));
		top.addView(back);
		TextView tit = new TextView(this);
		tit.setText("找回密码");
		tit.setTextSize(19);
		tit.setTextColor(0xFFFFFFFF);
		tit.setTypeface(Typeface.DEFAULT_BOLD);
		tit.setPadding(AppUtils.dpToPx(this,4),0,0,0);
		top.addView(tit);
		header.addView(top);
		TextView sub = new TextView(this);
		sub.setText("用注册邮箱收验证码，重置后所有设备需重新登录");
		sub.setTextSize(11);
		sub.setTextColor(0xFFBFA98A);
		// The 40 dp left padding lines the subtitle up under the title: the back arrow is 36 dp
		// wide and the title adds 4 dp of its own padding.
		sub.setPadding(AppUtils.dpToPx(this,40), AppUtils.dpToPx(this,6), 0,0);
		header.addView(sub);
		root.addView(header);

		LinearLayout card = new LinearLayout(this);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setBackgroundResource(R.drawable.bg_card);
		card.setPadding(AppUtils.dpToPx(this,18), AppUtils.dpToPx(this,8), AppUtils.dpToPx(this,18), AppUtils.dpToPx(this,16));
		// The card spans the width minus 16 dp on each side and grows with its contents.
		LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		cp.leftMargin = AppUtils.dpToPx(this,16);
		cp.rightMargin = AppUtils.dpToPx(this,16);
		cp.topMargin = AppUtils.dpToPx(this,18);
		card.setLayoutParams(cp);

		emailInput = createInputField("注册邮箱", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		card.addView(emailInput);

		LinearLayout codeRow = new LinearLayout(this);
		codeRow.setGravity(Gravity.CENTER_VERTICAL);
		codeInput = createInputField("6 位验证码", InputType.TYPE_CLASS_NUMBER);
		// Zero width with weight 1 lets the code field take all the row width left after the
		// send-code text.
		codeRow.addView(codeInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		sendCodeView = new TextView(this);
		sendCodeView.setText("获取验证码");
		sendCodeView.setTextSize(12.5f);
		sendCodeView.setTextColor(0xFFC79A4B);
		sendCodeView.setPadding(AppUtils.dpToPx(this,10), AppUtils.dpToPx(this,12), 0, AppUtils.dpToPx(this,12));
		// Index 1 routes taps on this text to the send-code action of the shared listener.
		sendCodeView.setOnClickListener(new ResetClickListener(this,1));
		codeRow.addView(sendCodeView);
		card.addView(codeRow);

		newPasswordInput = createInputField("新密码：至少 8 位，含字母和数字", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		confirmPasswordInput = createInputField("再输一次新密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		card.addView(newPasswordInput);
		card.addView(confirmPasswordInput);

		TextView resetBtn = new TextView(this);
		resetBtn.setText("重置密码");
		resetBtn.setTextSize(15);
		resetBtn.setTextColor(0xFFFFFFFF);
		resetBtn.setGravity(Gravity.CENTER);
		resetBtn.setBackgroundResource(R.drawable.bg_btn_primary);
		resetBtn.getPaint().setFakeBoldText(true);
		LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(this,46));
		bp.topMargin = AppUtils.dpToPx(this,18);
		resetBtn.setLayoutParams(bp);
		resetBtn.setOnClickListener(new ResetClickListener(this,2));
		resetBtn.setOnTouchListener(new TouchScaleListener(0));
		card.addView(resetBtn);

		TextView hint = new TextView(this);
		hint.setText("收不到邮件？先看垃圾箱，或联系客服 9:00-22:00");
		hint.setTextSize(10.5f);
		hint.setTextColor(0xFFA5A29C);
		hint.setPadding(0, AppUtils.dpToPx(this,12), 0, 0);
		card.addView(hint);
		root.addView(card);
	}

	public final EditText createInputField(String hint, int inputType) {
		EditText e = new EditText(this);
		e.setHint(hint);
		e.setTextSize(13.5f);
		e.setSingleLine(true);
		// Removing the default EditText background lets the fields sit flat on the card's own
		// background.
		e.setBackground(null);
		e.setHintTextColor(0xFFA5A29C);
		e.setTextColor(0xFF1B1D21);
		// The caller's type carries its own class, text or number.
		e.setInputType(inputType);
		// Only vertical padding is set, so the text lines up with the card's 18 dp inner edge.
		e.setPadding(0, AppUtils.dpToPx(this,12), 0, AppUtils.dpToPx(this,12));
		return e;
	}
}
