/*
 * Routes the result of an ApiClient request back to the screen that sent it. The kind chosen at
 * construction picks the branch, and it also fixes the type that target is cast to, so a kind
 * paired with the wrong target type throws ClassCastException. Most branches show the server
 * message as a toast and treat status 0 as success. On success they either rebuild a list from the
 * JSON body or chain a follow-up request through a new instance of this class: kind 0 after
 * address changes and kind 9 after a review submit.
 */
package app.mall.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import top.solnevan.mall.AddressActivity;
import top.solnevan.mall.FavoritesActivity;
import top.solnevan.mall.LoginActivity;
import top.solnevan.mall.OrdersActivity;
import top.solnevan.mall.PollService;
import top.solnevan.mall.R;
import top.solnevan.mall.ResetActivity;
import top.solnevan.mall.ReviewActivity;
import top.solnevan.mall.SettingsActivity;

/**
 * One instance serves one request and holds nothing beyond target and kind, so a fresh one is
 * created for every call, including the chained reloads below.
 */
public final class ApiCallback implements ResultCallback {
    // selects which screen's response this instance handles and how target is cast
    public final int kind;
    /**
     * Depending on kind, this is an activity, a service, or a listener object that carries its
     * activity in a field.
     */
    public final Object target;

    public ApiCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onResult(String message, int statusCode, String responseBody) {
        // Kinds by branch: 0 address list, 1 after an address delete, 2 after an address save, 3
        // favorites, 4 and 7 sending a code, 5 login, 6 order polling, 8 reset submit, 9 review
        // list, 10 review submit, 11 to 16 settings actions. Any other value is treated as the
        // slider dialog.
        switch (kind) {
            case 0: {
                AddressActivity activity = (AddressActivity) target;
                // The old cards are removed before the status is checked, so every outcome,
                // including a failure, replaces the list instead of appending to it.
                activity.listLayout.removeAllViews();
                if (statusCode == 0 && responseBody != null) {
                    // A parse failure is swallowed. A body that is not an array leaves the list
                    // empty, and cards added before a failing entry stay on screen.
                    try {
                        JSONArray array = new JSONArray(responseBody);
                        // An empty array shows only this hint, and the loop below then runs zero
                        // times.
                        if (array.length() == 0) {
                            TextView emptyView = AppUtils.createTextView(activity, "还没有收货地址，点下面新增", 13.0f, -5722443);
                            emptyView.setGravity(Gravity.CENTER);
                            emptyView.setPadding(0, AppUtils.dpToPx(activity, 40.0f), 0, 0);
                            activity.listLayout.addView(emptyView);
                        }
                        int index = 0;
                        while (index < array.length()) {
                            // optJSONObject yields null for entries that are not objects; those
                            // are skipped and the loop keeps going.
                            JSONObject item = array.optJSONObject(index);
                            if (item != null) {
                                LinearLayout card = AppUtils.createCard(activity);
                                LinearLayout header = new LinearLayout(activity);
                                header.setGravity(Gravity.CENTER_VERTICAL);
                                TextView nameView = AppUtils.createTextView(activity, item.optString("name") + "  " + item.optString("phone"), 15.0f, -15263718);
                                nameView.getPaint().setFakeBoldText(true);
                                header.addView(nameView);
                                // Only an is_default of exactly 1 gets the tag; a missing field
                                // reads as 0.
                                if (item.optInt("is_default") == 1) {
                                    TextView defaultTag = AppUtils.createTextView(activity, "默认", 10.5f, -45056);
                                    defaultTag.setBackgroundResource(R.drawable.bg_tag);
                                    defaultTag.setPadding(AppUtils.dpToPx(activity, 5.0f), 0, AppUtils.dpToPx(activity, 5.0f), 0);
                                    LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    tagParams.leftMargin = AppUtils.dpToPx(activity, 6.0f);
                                    header.addView(defaultTag, tagParams);
                                }
                                card.addView(header);
                                TextView addressView = AppUtils.createTextView(activity, item.optString("region") + " " + item.optString("detail"), 13.0f, -8748921);
                                card.addView(addressView, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(activity, 6.0f)));
                                LinearLayout actions = new LinearLayout(activity);
                                actions.setGravity(Gravity.RIGHT);
                                TextView editView = AppUtils.createTextView(activity, "编辑", 12.5f, -8748921);
                                TextView deleteView = AppUtils.createTextView(activity, "删除", 12.5f, -1686016);
                                editView.setPadding(AppUtils.dpToPx(activity, 10.0f), AppUtils.dpToPx(activity, 8.0f), AppUtils.dpToPx(activity, 10.0f), 0);
                                deleteView.setPadding(AppUtils.dpToPx(activity, 10.0f), AppUtils.dpToPx(activity, 8.0f), 0, 0);
                                actions.addView(editView);
                                actions.addView(deleteView);
                                card.addView(actions, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(activity, 4.0f)));
                                // All three listeners get the same item and differ only by kind: 0
                                // for a tap on the card, 1 for edit and 2 for delete.
                                card.setOnClickListener(new AddressItemClickListener(this, item, 0));
                                editView.setOnClickListener(new AddressItemClickListener(this, item, 1));
                                deleteView.setOnClickListener(new AddressItemClickListener(this, item, 2));
                                activity.listLayout.addView(card, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(activity, 10.0f)));
                            }
                            index++;
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    // A 401 asks the user to log in. Any other failure shows the empty-list text,
                    // including status 0 with a null body.
                    String hint = statusCode == 401 ? "请先登录" : "还没有收货地址";
                    TextView hintView = AppUtils.createTextView(activity, hint, 13.0f, -5722443);
                    hintView.setGravity(Gravity.CENTER);
                    hintView.setPadding(0, AppUtils.dpToPx(activity, 40.0f), 0, 0);
                    activity.listLayout.addView(hintView);
                }
                break;
            }
            case 1: {
                AddressDeleteListener listener = (AddressDeleteListener) target;
                // The list is reloaded whatever the status, so a failed delete also redraws from
                // the server's current list.
                AppUtils.showToast(listener.activity, message);
                AddressActivity activity = listener.activity;
                ApiClient.get("address/list", new ApiCallback(activity, 0));
                break;
            }
            case 2: {
                AddressSaveListener listener = (AddressSaveListener) target;
                AppUtils.showToast(listener.activity, message);
                // Unlike delete, only a successful save triggers a reload; a failed save leaves
                // the list as it is.
                if (statusCode == 0) {
                    AddressActivity activity = listener.activity;
                    ApiClient.get("address/list", new ApiCallback(activity, 0));
                }
                break;
            }
            case 3: {
                FavoritesActivity activity = (FavoritesActivity) target;
                activity.favoriteList.removeAllViews();
                if (statusCode == 0 && responseBody != null) {
                    try {
                        JSONArray array = new JSONArray(responseBody);
                        if (array.length() == 0) {
                            TextView emptyView = AppUtils.createTextView(activity, "还没有收藏，去逛逛吧", 13.0f, -5722443);
                            emptyView.setGravity(Gravity.CENTER);
                            activity.favoriteList.addView(emptyView);
                        } else {
                            // Entries that are not objects are filtered out first, so the shared
                            // grid renderer only receives objects; taps on the grid go to
                            // TargetClickListener kind 5.
                            ArrayList<JSONObject> items = new ArrayList<>();
                            int index = 0;
                            while (index < array.length()) {
                                JSONObject item = array.optJSONObject(index);
                                if (item != null) {
                                    items.add(item);
                                }
                                index++;
                            }
                            AppUtils.populateProductGrid(activity, activity.favoriteList, items, new TargetClickListener(this, 5));
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    // A 401 asks the user to log in to see favorites; every other failure shows a
                    // generic load error.
                    String hint = statusCode == 401 ? "登录后查看收藏" : "加载失败";
                    TextView hintView = AppUtils.createTextView(activity, hint, 13.0f, -5722443);
                    hintView.setGravity(Gravity.CENTER);
                    activity.favoriteList.addView(hintView);
                }
                break;
            }
            case 4: {
                SplashCallback callback = (SplashCallback) target;
                AppUtils.showToast((LoginActivity) callback.owner, message);
                if (statusCode == 0) {
                    LoginActivity activity = (LoginActivity) callback.owner;
                    // The button is disabled before the timer starts so the user cannot request
                    // another code during the countdown; this branch never re-enables it.
                    activity.sendCodeButton.setEnabled(false);
                    new ResendCountDownTimer(activity).start();
                }
                break;
            }
            case 5: {
                LoginResultCallback callback = (LoginResultCallback) target;
                if (statusCode != 0) {
                    AppUtils.showToast((LoginActivity) callback.host, message);
                } else {
                    // The login response is stored before the screen finishes, so the logged-in
                    // state already exists when the previous screen comes back.
                    LoginActivity.saveLoginResult((LoginActivity) callback.host, responseBody);
                    LoginActivity activity = (LoginActivity) callback.host;
                    AppUtils.showToast(activity, "登录成功");
                    activity.finish();
                }
                break;
            }
            case 6: {
                PollService service = (PollService) target;
                if (statusCode == 0 && responseBody != null) {
                    try {
                        JSONArray array = new JSONArray(responseBody);
                        for (int index = 0; index < array.length(); index++) {
                            JSONObject order = array.optJSONObject(index);
                            if (order != null) {
                                int orderId = order.optInt("id");
                                String orderNo = order.optString("order_no");
                                String expressNo = order.optString("express_no");
                                // Only orders with a non-empty express_no produce a notice,
                                // because optString returns an empty string for a missing field.
                                if (expressNo.length() != 0) {
                                    String notifiedKey = "notified_" + orderId;
                                    // The per-order flag in the service's preferences is set
                                    // before notifying, so later polls that return the same order
                                    // stay silent.
                                    if (!service.prefs.getBoolean(notifiedKey, false)) {
                                        service.prefs.edit().putBoolean(notifiedKey, true).apply();
                                        Intent intent = new Intent(service, OrdersActivity.class);
                                        // The notification id stays between 2000 and 2499 for
                                        // non-negative ids; for example, order 1234 gives 2000 +
                                        // 234 = 2234.
                                        AppUtils.showNotification(service, 2000 + (orderId % 500), "order", "你的订单已发货", "订单 " + orderNo + " 已发出，物流单号 " + expressNo + "，点此查看", intent);
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
            case 7: {
                SplashCallback callback = (SplashCallback) target;
                AppUtils.showToast((ResetActivity) callback.owner, message);
                if (statusCode == 0) {
                    ResetActivity activity = (ResetActivity) callback.owner;
                    activity.sendCodeView.setEnabled(false);
                    // Here the countdown runs as a runnable posted to the activity's handler
                    // rather than as a timer object; the code button stays disabled until that
                    // runnable changes it.
                    activity.handler.post(new CountdownTask(activity));
                }
                break;
            }
            case 8: {
                ResetActivity activity = (ResetActivity) target;
                AppUtils.showToast(activity, message);
                if (statusCode == 0) {
                    // The reset screen closes only on success; on failure it stays open with the
                    // toast.
                    activity.finish();
                }
                break;
            }
            case 9: {
                ReviewActivity activity = (ReviewActivity) target;
                activity.listContainer.removeAllViews();
                if (statusCode == 0 && responseBody != null) {
                    try {
                        JSONObject summary = new JSONObject(responseBody);
                        LinearLayout summaryCard = AppUtils.createCard(activity);
                        // The rating defaults to 0.0 when missing. Because it is concatenated as a
                        // double, a rating of 5 prints as 5.0.
                        TextView ratingView = AppUtils.createTextView(activity, "综合评分 " + summary.optDouble("rating", 0.0) + " 分", 18.0f, -15263718);
                        ratingView.getPaint().setFakeBoldText(true);
                        summaryCard.addView(ratingView);
                        TextView totalView = AppUtils.createTextView(activity, summary.optInt("total") + " 条评价", 12.0f, -5722443);
                        summaryCard.addView(totalView);
                        activity.listContainer.addView(summaryCard, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
                        JSONArray reviews = summary.optJSONArray("list");
                        // The summary card is always added first. A missing "list" is treated like
                        // an empty one, and the loop condition below guards against null as well.
                        if (reviews == null || reviews.length() == 0) {
                            TextView emptyView = AppUtils.createTextView(activity, "还没有评价，来做第一个", 13.0f, -5722443);
                            emptyView.setGravity(Gravity.CENTER);
                            emptyView.setPadding(0, AppUtils.dpToPx(activity, 30.0f), 0, 0);
                            activity.listContainer.addView(emptyView);
                        }
                        int index = 0;
                        while (reviews != null && index < reviews.length()) {
                            JSONObject review = reviews.optJSONObject(index);
                            if (review != null) {
                                LinearLayout card = AppUtils.createCard(activity);
                                LinearLayout header = new LinearLayout(activity);
                                header.setGravity(Gravity.CENTER_VERTICAL);
                                TextView nicknameView = AppUtils.createTextView(activity, review.optString("nickname"), 13.0f, -15263718);
                                // A width of 0 with weight 1 lets the nickname take all the spare
                                // width, which pushes the stars to the right end of the header.
                                LinearLayout.LayoutParams nicknameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                                header.addView(nicknameView, nicknameParams);
                                // A review without a rating shows five stars.
                                TextView starsView = AppUtils.createTextView(activity, ReviewActivity.buildStars(review.optInt("rating", 5)), 13.0f, -24576);
                                header.addView(starsView);
                                card.addView(header);
                                TextView contentView = AppUtils.createTextView(activity, review.optString("content"), 13.5f, -12960446);
                                card.addView(contentView, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(activity, 6.0f)));
                                long createdAt = review.optLong("created_at");
                                // created_at holds seconds, so it is multiplied by 1000 to give
                                // the milliseconds Date expects, then formatted as year-month-day.
                                TextView dateView = AppUtils.createTextView(activity, new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(createdAt * 1000L)), 11.0f, -5722443);
                                card.addView(dateView, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(activity, 6.0f)));
                                activity.listContainer.addView(card, AppUtils.createMarginParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, AppUtils.dpToPx(activity, 10.0f)));
                            }
                            index++;
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
            case 10: {
                SubmitDialogListener listener = (SubmitDialogListener) target;
                AppUtils.showToast((ReviewActivity) listener.owner, message);
                if (statusCode == 0) {
                    ReviewActivity activity = (ReviewActivity) listener.owner;
                    // After a successful submit, the same product's reviews are fetched again and
                    // drawn by kind 9; the product id is appended straight onto the path string.
                    ApiClient.get("review/list&product_id=" + activity.productId, new ApiCallback(activity, 9));
                }
                break;
            }
            case 11: {
                AppUtils.showToast(((PasswordChangeListener) target).activity, message);
                break;
            }
            case 12: {
                FormClickListener listener = (FormClickListener) target;
                AppUtils.showToast((SettingsActivity) listener.owner, message);
                TextView codeButton = listener.targetView;
                if (statusCode != 0) {
                    // On failure the code button is turned back on so the user can retry. On
                    // success it is left as it is, and the posted countdown runnable takes it
                    // over.
                    codeButton.setEnabled(true);
                } else {
                    SettingsActivity activity = (SettingsActivity) listener.owner;
                    activity.mainHandler.post(new SmsCountdownRunnable(activity, codeButton));
                }
                break;
            }
            case 13:
                // Here target is a SubmitDialogListener whose owner must be the settings screen.
                AppUtils.showToast((SettingsActivity) ((SubmitDialogListener) target).owner, message);
                break;
            case 14: {
                ActionClickListener listener = (ActionClickListener) target;
                AppUtils.showToast(((SettingsResponseHandler) listener.target).activity, message);
                SettingsActivity activity = ((SettingsResponseHandler) listener.target).activity;
                // The toast comes first. The login state then decides between going to login and
                // reloading the device list through SettingsResponseHandler kind 0.
                if (!AppUtils.isLoggedIn()) {
                    activity.requireLogin();
                } else {
                    ApiClient.get("user/devices", new SettingsResponseHandler(activity, 0));
                }
                break;
            }
            case 15:
                AppUtils.showToast(((SaveNotifyListener) target).owner.activity, message);
                break;
            case 16: {
                SettingsDialogListener listener = (SettingsDialogListener) target;
                if (statusCode == 0) {
                    // The local session is cleared before login starts, so the new login screen
                    // sees a logged-out state.
                    AppUtils.logout();
                    AppUtils.showToast(listener.activity, "账号已注销并下线");
                    SettingsActivity activity = listener.activity;
                    // The login screen is started with extra task flags, and settings finishes
                    // right after.
                    activity.startActivity(new Intent(activity, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    activity.finish();
                } else {
                    AppUtils.showToast(listener.activity, message);
                }
                break;
            }
            default: {
                SliderResetTask task = (SliderResetTask) target;
                ImageView pieceView = task.pieceView;
                // The progress view is hidden in every outcome, before the response is examined.
                task.progressBar.setVisibility(View.GONE);
                if (statusCode == 0 && responseBody != null) {
                    try {
                        JSONObject slider = new JSONObject(responseBody);
                        // The slider id and the y value go into the first slot of the task's
                        // arrays, not into fields of their own.
                        task.sliderId[0] = slider.optString("slider_id");
                        task.pieceY[0] = slider.optInt("y");
                        Bitmap background = AppUtils.decodeBase64Bitmap(slider.optString("bg"));
                        Bitmap piece = AppUtils.decodeBase64Bitmap(slider.optString("piece"));
                        task.backgroundView.setImageBitmap(background);
                        pieceView.setImageBitmap(piece);
                        pieceView.setVisibility(View.VISIBLE);
                        // The piece is made visible and moved back to the left edge before the
                        // track is positioned.
                        pieceView.setTranslationX(0.0f);
                        // This step is queued on the track view instead of running now.
                        task.track.post(new ActionRunnable(this, 5));
                        task.seekBar.setEnabled(true);
                        task.refreshView.setVisibility(View.VISIBLE);
                        // Returning here skips the dismiss below, so this is the only path that
                        // keeps the dialog open.
                        return;
                    } catch (Exception ignored) {
                    }
                } else {
                    AppUtils.showToast(task.context, message);
                }
                // the dialog is closed when the slider could not be loaded
                task.dialog.dismiss();
                break;
            }
        }
    }
}
