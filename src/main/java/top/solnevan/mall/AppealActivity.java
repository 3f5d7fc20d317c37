/*
 * Builds the appeal screen entirely in code. It has three cards: a notice card showing the stored
 * ban reason, a form with reason and contact inputs and a submit button, and a history card whose
 * container starts empty. Once the layout is set, it requests "appeal/mine" with AppealCallback.
 * The input and list fields are public so the callback and the submit listener can read and fill
 * them.
 */
package top.solnevan.mall;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.mall.ui.TargetClickListener;
import app.mall.ui.ApiClient;
import app.mall.ui.AppUtils;
import app.mall.ui.AppealCallback;
import app.mall.ui.FontScaleActivity;

/** 受限账号申诉页：被封用户在此提交申诉原因，并查看历次申诉记录。 */
public class AppealActivity extends FontScaleActivity {
    /**
     * Starts empty. It gets its rows only after the appeal/mine response reaches AppealCallback.
     */
    public LinearLayout recordList;
    public EditText reasonInput;
    public EditText contactInput;

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Set again here so the AppUtils helpers used below have a context when this screen is
        // built.
        AppUtils.appContext = getApplicationContext();

        ViewGroup root = AppUtils.createColumnLayout(this);
        root.addView(AppUtils.createTitleBar(this, "账号申诉", null, null));

        ScrollView scroll = new ScrollView(this);
        // The width matches the parent, the height is 0 and the weight is 1, so the scroll view
        // takes all the space left below the title bar.
        scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // Each side is 12dp except the bottom, which is 24dp, so the last card is not flush with
        // the screen edge.
        body.setPadding(AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 12),
                AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 24));

        // 封禁原因卡
        LinearLayout banCard = AppUtils.createCard(this);
        banCard.setBackgroundResource(R.drawable.bg_notice);
        TextView banTitle = AppUtils.createTextView(this, "账号状态：已被限制", 14.5f, 0xffa86400);
        banTitle.getPaint().setFakeBoldText(true);
        banCard.addView(banTitle);
        // The empty default covers a missing key. Both cases fall back to the generic text below.
        String reason = AppUtils.getPrefs().getString("ban_reason", "");
        // For example, an empty stored reason shows "原因：违反平台规则", while a stored "spam" shows
        // "原因：spam".
        banCard.addView(AppUtils.createTextView(this, "原因：" + (reason.isEmpty() ? "违反平台规则" : reason), 13, 0xff7a5a2a));
        body.addView(banCard);

        // 提交申诉卡
        LinearLayout card = AppUtils.createCard(this);
        // The third argument is a dp value converted to pixels.
        body.addView(card, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(this, 12)));
        TextView t = AppUtils.createTextView(this, "填写申诉", 15, 0xff17181a);
        t.getPaint().setFakeBoldText(true);
        card.addView(t);

        reasonInput = new EditText(this);
        reasonInput.setHint("说明一下当时的情况，比如没有违规、账号被盗用等");
        reasonInput.setTextSize(14);
        // Text starts at the top of the 110dp box instead of being centred vertically.
        reasonInput.setGravity(Gravity.TOP);
        reasonInput.setBackgroundResource(R.drawable.bg_input);
        reasonInput.setPadding(AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 10),
                AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 10));
        card.addView(reasonInput, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(this, 110), AppUtils.dpToPx(this, 10)));

        contactInput = AppUtils.createInput(this, "联系方式（邮箱 / 手机，便于回复）", AppUtils.dpToPx(this, 44));
        card.addView(contactInput, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(this, 44), AppUtils.dpToPx(this, 8)));

        View submitBtn = AppUtils.createButton(this, "提交申诉");
        card.addView(submitBtn, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(this, 46), AppUtils.dpToPx(this, 14)));
        // Code 0 selects the submit action. CartActivity uses the same listener type with code 1
        // for its back button.
        submitBtn.setOnClickListener(new TargetClickListener(this, 0));

        // 历史申诉卡
        LinearLayout hist = AppUtils.createCard(this);
        body.addView(hist, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(this, 12)));
        TextView h = AppUtils.createTextView(this, "申诉记录", 15, 0xff17181a);
        h.getPaint().setFakeBoldText(true);
        hist.addView(h);
        recordList = new LinearLayout(this);
        recordList.setOrientation(LinearLayout.VERTICAL);
        hist.addView(recordList, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(this, 8)));

        scroll.addView(body);
        root.addView(scroll);
        setContentView(root);

        // Sent after setContentView, so the callback adds records to a recordList that is already
        // on screen. The code 0 selects how AppealCallback handles the reply.
        ApiClient.get("appeal/mine", new AppealCallback(this, 0));
    }

}
