/*
 * Customer-service chat, built in code: a title bar with "转人工", the message list, a row of
 * common questions and an input bar. While the screen is shown it polls chat/list from lastId;
 * each ChatResultCallback mode 0 reply posts the next poll on handler after 2 s, and pollMessages
 * stops the chain once the screen is hidden. Sending posts chat/send, and LoginResultCallback adds the sent bubble and fetches the
 * answer. chatVisible also tells PollService not to notify about messages seen here.
 */
package top.solnevan.mall;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;

import app.mall.ui.ActionClickListener;
import app.mall.ui.ApiClient;
import app.mall.ui.AppUtils;
import app.mall.ui.ChatClickListener;
import app.mall.ui.ChatResultCallback;
import app.mall.ui.ChatScrollTask;
import app.mall.ui.FontScaleActivity;
import app.mall.ui.LoginResultCallback;

import org.json.JSONObject;

/** 在线客服 */
public class ChatActivity extends FontScaleActivity {
    /** True only between onResume and onPause. */
    public static boolean chatVisible;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Ids already shown, so a message is added once however often it is fetched. */
    public final HashSet<Integer> seenIds = new HashSet<>();
    public int lastId;
    public ScrollView scrollView;
    public LinearLayout messageList;
    public EditText inputBox;
    public TextView titleView, toHumanButton, sendButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.appContext = getApplicationContext();
        ViewGroup root = AppUtils.createColumnLayout(this);
        // The bar's children are the back arrow, the title and the "转人工" text, in that order.
        LinearLayout bar = AppUtils.createTitleBar(this, "在线客服", "转人工", new ChatClickListener(this, 0));
        bar.getChildAt(0).setOnClickListener(new ChatClickListener(this, 1));
        titleView = (TextView) bar.getChildAt(1);
        toHumanButton = (TextView) bar.getChildAt(2);
        root.addView(bar);
        scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        messageList = new LinearLayout(this);
        messageList.setOrientation(LinearLayout.VERTICAL);
        messageList.setPadding(AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 4), AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 12));
        scrollView.addView(messageList);
        root.addView(scrollView);
        // Common questions, each sent as it stands through ActionClickListener SEND.
        LinearLayout quickRow = new LinearLayout(this);
        quickRow.setPadding(AppUtils.dpToPx(this, 12), 0, AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 6));
        for (String q : new String[]{"多久发货", "怎么退换货", "优惠券怎么用"}) {
            TextView chip = AppUtils.createTextView(this, q, 12.5f, -13947085);
            chip.setBackgroundResource(R.drawable.bg_tag);
            chip.setPadding(AppUtils.dpToPx(this, 10), AppUtils.dpToPx(this, 5), AppUtils.dpToPx(this, 10), AppUtils.dpToPx(this, 5));
            chip.setOnClickListener(new ActionClickListener(this, q, 0));
            LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            chipLp.rightMargin = AppUtils.dpToPx(this, 8);
            quickRow.addView(chip, chipLp);
        }
        root.addView(quickRow);
        LinearLayout inputBar = new LinearLayout(this);
        inputBar.setGravity(Gravity.CENTER_VERTICAL);
        inputBar.setBackgroundColor(0xFFFFFFFF);
        inputBar.setPadding(AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 8), AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 8));
        inputBox = AppUtils.createInput(this, "输入你想咨询的问题", AppUtils.dpToPx(this, 40));
        inputBar.addView(inputBox, new LinearLayout.LayoutParams(0, AppUtils.dpToPx(this, 40), 1));
        sendButton = AppUtils.createButton(this, "发送");
        sendButton.setOnClickListener(new ChatClickListener(this, 2));
        LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(AppUtils.dpToPx(this, 64), AppUtils.dpToPx(this, 40));
        sendLp.leftMargin = AppUtils.dpToPx(this, 8);
        inputBar.addView(sendButton, sendLp);
        root.addView(inputBar);
        setContentView(root);
    }

    @Override
    public void onResume() {
        super.onResume();
        chatVisible = true;
        handler.post(new ChatScrollTask(this, 1));
    }

    @Override
    public void onPause() {
        chatVisible = false;
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Fetches messages newer than lastId. The poll reply reposts this whatever happens, so it
     * returns once the screen is hidden; pending polls are dropped first so that the extra poll
     * after "转人工" does not start a second 2 s chain.
     */
    public final void pollMessages() {
        if (!chatVisible) return;
        handler.removeCallbacksAndMessages(null);
        ApiClient.get("chat/list&last_id=" + lastId, new ChatResultCallback(this, 0));
    }

    /** Service messages sit on the left on white, the user's on the right in orange. */
    public final void addBubble(String content, boolean fromAdmin) {
        TextView bubble = AppUtils.createTextView(this, content, 14f, fromAdmin ? -15263718 : 0xFFFFFFFF);
        bubble.setBackgroundResource(fromAdmin ? R.drawable.bg_card : R.drawable.bg_btn_primary);
        bubble.setPadding(AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 8), AppUtils.dpToPx(this, 12), AppUtils.dpToPx(this, 8));
        bubble.setMaxWidth(AppUtils.dpToPx(this, 260));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = fromAdmin ? Gravity.START : Gravity.END;
        lp.topMargin = AppUtils.dpToPx(this, 8);
        messageList.addView(bubble, lp);
        scrollView.post(new ChatScrollTask(this, 0));
    }

    /** Clears the input when the text sent is what it holds, and dims the send button until LoginResultCallback gets the reply. */
    public static void sendMessage(ChatActivity a, String text) {
        if (text.isEmpty()) return;
        if (text.equals(a.inputBox.getText().toString().trim())) a.inputBox.setText("");
        a.sendButton.setEnabled(false);
        a.sendButton.setAlpha(0.5f);
        try {
            JSONObject body = new JSONObject();
            body.put("content", text);
            ApiClient.post("chat/send", body, new LoginResultCallback(a, a.sendButton, text));
        } catch (Exception ignored) {
        }
    }

    /** Mode "human" means an agent has taken over, so the transfer button is hidden. */
    public static void updateMode(ChatActivity a, String mode) {
        boolean human = "human".equals(mode);
        a.titleView.setText(human ? "人工客服" : "在线客服");
        a.toHumanButton.setVisibility(human ? View.GONE : View.VISIBLE);
    }
}
