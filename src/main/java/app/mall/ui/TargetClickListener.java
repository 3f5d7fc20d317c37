/*
 * Routes clicks for several unrelated screens through one listener. The kind selects a branch, and
 * target is cast to the type that branch expects, so pairing a kind with the wrong target throws
 * ClassCastException when clicked. The branches close a screen, open product detail or coupon
 * screens, submit an appeal, start a points sign-in, or build the product review dialog.
 */
package app.mall.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import top.solnevan.mall.AppealActivity;
import top.solnevan.mall.CartActivity;
import top.solnevan.mall.CouponActivity;
import top.solnevan.mall.DetailActivity;
import top.solnevan.mall.FavoritesActivity;
import top.solnevan.mall.MainActivity;
import top.solnevan.mall.PointsActivity;
import top.solnevan.mall.R;
import top.solnevan.mall.ReviewActivity;

public final class TargetClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Its runtime type must match kind: for example, an AppealActivity for 0, a PointsActivity for
     * 7 and a ReviewActivity for 8.
     */
    public final Object target;

    public TargetClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                AppealActivity appeal = (AppealActivity) target;
                String content = appeal.reasonInput.getText().toString().trim();
                // Trimmed text shorter than 5 characters is rejected with a hint, so "abc" never
                // reaches the server.
                if (content.length() < 5) {
                    AppUtils.showToast(appeal, "把情况写清楚一点");
                } else {
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("content", content);
                        payload.put("contact", appeal.contactInput.getText().toString().trim());
                        // AppealCallback kind 1 toasts the reply and, on success, clears the input
                        // and reloads the record list.
                        ApiClient.post("appeal/submit", payload, new AppealCallback(appeal, 1));
                    } catch (Exception ignored) {
                    }
                }
                break;
            case 1:
                ((CartActivity) target).finish();
                break;
            case 2:
                ((MainActivity) ((ResponseHandler) target).panel.activity).openDetail(((JSONObject) v.getTag()).optInt("id"));
                break;
            case 3:
                ((CouponListHandler) target).activity.finish();
                break;
            case 4:
                ((Dialog) target).dismiss();
                break;
            case 5:
                JSONObject product = (JSONObject) v.getTag();
                ApiCallback callback = (ApiCallback) target;
                ((FavoritesActivity) callback.target).startActivity(new Intent((FavoritesActivity) callback.target, DetailActivity.class).putExtra("id", product.optInt("id")));
                break;
            case 6:
                DataCallback dataCallback = (DataCallback) target;
                dataCallback.holder.activity.startActivity(new Intent(dataCallback.holder.activity, CouponActivity.class));
                break;
            case 7:
                PointsActivity points = (PointsActivity) target;
                // The button is disabled before posting so repeat taps do not send more sign
                // requests. PointsCallback kind 1 re-enables it only when the sign-in fails.
                points.signInButton.setEnabled(false);
                ApiClient.post("points/sign", new JSONObject(), new PointsCallback(points, 1));
                break;
            case 8:
                ReviewActivity review = (ReviewActivity) target;
                if (!AppUtils.isLoggedIn()) {
                    AppUtils.showToast(review, "登录后才能评价");
                    break;
                } else {
                    LinearLayout dialogLayout = new LinearLayout(review);
                    dialogLayout.setOrientation(LinearLayout.VERTICAL);
                    dialogLayout.setPadding(AppUtils.dpToPx(review, 16.0f), AppUtils.dpToPx(review, 8.0f), AppUtils.dpToPx(review, 16.0f), 0);
                    // The rating is held in a one-element array so the star listener and the
                    // submit listener share the same mutable value, which starts at 5.
                    int[] rating = {5};
                    TextView starTv = AppUtils.createTextView(review, ReviewActivity.buildStars(5), 24.0f, -24576);
                    starTv.setGravity(Gravity.CENTER);
                    dialogLayout.addView(starTv);
                    starTv.setOnClickListener(new FormClickListener(review, rating, starTv, 0));
                    EditText editText = new EditText(review);
                    editText.setHint("说说使用感受，可以点星星改评分");
                    editText.setBackgroundResource(R.drawable.bg_input);
                    editText.setMinLines(3);
                    editText.setGravity(Gravity.TOP);
                    editText.setPadding(AppUtils.dpToPx(review, 12.0f), AppUtils.dpToPx(review, 10.0f), AppUtils.dpToPx(review, 12.0f), AppUtils.dpToPx(review, 10.0f));
                    dialogLayout.addView(editText, AppUtils.createMarginParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(review, 110.0f), AppUtils.dpToPx(review, 12.0f)));
                    new AlertDialog.Builder(review).setTitle("评价商品").setView(dialogLayout).setNegativeButton("取消", null).setPositiveButton("发布", new SubmitDialogListener(review, rating, editText)).show();
                    break;
                }
            default:
                // Any kind above 8 lands here and expects a SearchResultCallback target.
                SearchResultCallback searchCallback = (SearchResultCallback) target;
                Intent intent = new Intent(searchCallback.activity, DetailActivity.class);
                intent.putExtra("id", ((JSONObject) v.getTag()).optInt("id"));
                searchCallback.activity.startActivity(intent);
                break;
        }
    }
}
