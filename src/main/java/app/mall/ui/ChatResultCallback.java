/*
 * Processes ChatActivity replies for polling, the transfer to a human agent, and a sent message.
 * Poll and send replies accept either a bare message array or an object holding list and mode.
 * Both skip ids already in seenIds, raise lastId, and add one bubble per new message. Only the
 * poll branch schedules the next poll, by posting an ActionRunnable that calls pollMessages after
 * 2 s.
 */
package app.mall.ui;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.ChatActivity;

/**
 * Handles chat API responses. {@code mode} selects polling, the
 * hand-over to a human agent, or the reply to a sent message.
 */
public final class ChatResultCallback implements ResultCallback {

    static final int POLL_MESSAGES = 0;
    static final int TO_HUMAN_DONE = 1;
    static final int SEND_MESSAGE_DONE = 2;

    public final int mode;
    public final ChatActivity activity;

    public ChatResultCallback(ChatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onResult(String error, int code, String body) {
        switch (mode) {
            case POLL_MESSAGES:
                if (code == 0 && body != null) {
                    try {
                        JSONArray list;
                        // A leading brace decides the shape, and an object's mode defaults to bot
                        // when absent.
                        if (body.trim().startsWith("{")) {
                            JSONObject reply = new JSONObject(body);
                            list = reply.optJSONArray("list");
                            ChatActivity.updateMode(activity, reply.optString("mode", "bot"));
                        } else {
                            list = new JSONArray(body);
                        }
                        for (int i = 0; list != null && i < list.length(); i++) {
                            JSONObject m = list.optJSONObject(i);
                            if (m == null) continue;
                            int id = m.optInt("id");
                            // An id of 0 or a missing id is never recorded, so such messages are
                            // added on every poll. With lastId 40 and ids 41 and 43, lastId ends
                            // at 43 and a later 41 is skipped.
                            if (id > 0 && activity.seenIds.contains(id)) continue;
                            if (id > 0) activity.seenIds.add(id);
                            activity.lastId = Math.max(activity.lastId, id);
                            activity.addBubble(m.optString("content"), m.optInt("from_admin") == 1);
                        }
                    } catch (Exception ignored) {
                    }
                }
                // This post sits outside the code check and the try, so polling continues every 2
                // s after errors and unparsable bodies.
                activity.handler.postDelayed(new ActionRunnable(this, ActionRunnable.ACTIVITY_PEEK_POLL), 2000);
                break;
            case TO_HUMAN_DONE:
                activity.toHumanButton.setEnabled(true);
                // The button is re-enabled and an immediate poll runs whether the request
                // succeeded or not.
                AppUtils.showToast(activity, code == 0 ? "已转人工，请稍候" : error);
                activity.pollMessages();
                break;
            default:
                // This branch schedules no further poll, and failures show nothing.
                if (code == 0 && body != null) {
                    try {
                        JSONArray list;
                        if (body.trim().startsWith("{")) {
                            JSONObject reply = new JSONObject(body);
                            list = reply.optJSONArray("list");
                            ChatActivity.updateMode(activity, reply.optString("mode", "bot"));
                        } else {
                            list = new JSONArray(body);
                        }
                        for (int i = 0; list != null && i < list.length(); i++) {
                            JSONObject m = list.optJSONObject(i);
                            if (m == null) continue;
                            int id = m.optInt("id");
                            if (id > 0 && activity.seenIds.contains(id)) continue;
                            if (id > 0) activity.seenIds.add(id);
                            activity.lastId = Math.max(activity.lastId, id);
                            activity.addBubble(m.optString("content"), m.optInt("from_admin") == 1);
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;
        }
    }
}
