/*
 * Handles two form taps for a FontScaleActivity owner: mode 0 steps a review star rating and
 * animates the stars, and any other mode checks an email field and requests a rebind code. value
 * holds the mode's data, which is an int[] rating holder or the email EditText.
 */
package app.mall.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import top.solnevan.mall.ReviewActivity;

public final class FormClickListener implements View.OnClickListener {
    public final int mode;
    public final FontScaleActivity owner;
    public final Object value;
    public final TextView targetView;

    public FormClickListener(FontScaleActivity owner, Object value, TextView targetView, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
        this.targetView = targetView;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
        case 0: {
            // cycles the rating through 1..5
            int[] ratingValue = (int[])value;
            // The one-element array is shared with the caller, so the new rating is seen by
            // whoever submits it; 5 wraps to 1 and 3 becomes 4.
            ratingValue[0] = ratingValue[0] % 5 + 1;
            targetView.setText(ReviewActivity.buildStars(ratingValue[0]));
            // The stars grow to 115% over 90 ms, and ActionRunnable mode 4 runs when that
            // animation ends.
            targetView.animate().scaleX(1.15f).scaleY(1.15f).setDuration(90L).withEndAction(new ActionRunnable(this, 4)).start();
            return;
        }
        default: {
            String email = ((EditText)value).getText().toString().trim();
            if(email.length() < 5){
                AppUtils.showToast(owner, "\u8bf7\u5148\u586b\u90ae\u7bb1");
                return;
            }
            // The view is disabled before the request is sent, so further taps do nothing while it
            // is in flight.
            targetView.setEnabled(false);
            try{
                JSONObject params = new JSONObject();
                params.put("email", email);
                ApiClient.post("user/rebind_code", params, new ApiCallback(this, 12));
            }catch(Exception ignored){}
            return;
        }
        }
    }
}
