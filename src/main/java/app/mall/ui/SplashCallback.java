/*
 * Serves two roles, depending on which interface method is called. As a slider listener, it posts
 * send_code with the email held in data and the slider result. Type 0 uses scene register or
 * login, following LoginActivity's mode, and any other type uses reset. As the splash config
 * callback, data is a FrameLayout, and the reply decides between an update dialog, the splash ad,
 * or going straight to the main screen.
 */
package app.mall.ui;

import android.widget.FrameLayout;

import org.json.JSONObject;

import top.solnevan.mall.LoginActivity;
import top.solnevan.mall.SplashActivity;

// Sends verification codes after the slider check (0 = login/register, otherwise reset)
// and handles the splash configuration response.
public final class SplashCallback implements OnValueSelected, ResultCallback {
    public final Object data;
    public final FontScaleActivity owner;
    public final int type;

    public SplashCallback(FontScaleActivity owner, Object data, int type) {
        this.type = type;
        this.owner = owner;
        this.data = data;
    }

    @Override
    public void onSelect(String sliderId, int sliderX) {
        switch (this.type) {
            case 0:
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", (String) this.data);
                    // Mode 2 is LoginActivity's registration mode; modes 0 and 1 both ask for a
                    // login code.
                    body.put("scene", ((LoginActivity) this.owner).mode == 2 ? "register" : "login");
                    body.put("slider_id", sliderId);
                    body.put("slider_x", sliderX);
                    ApiClient.post("send_code", body, new ApiCallback(this, 4));
                    return;
                } catch (Exception ignored) {
                    return;
                }
            default:
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", (String) this.data);
                    body.put("scene", "reset");
                    body.put("slider_id", sliderId);
                    body.put("slider_x", sliderX);
                    ApiClient.post("send_code", body, new ApiCallback(this, 7));
                    return;
                } catch (Exception ignored) {
                    return;
                }
        }
    }

    @Override
    public void onResult(String msg, int code, String data) {
        SplashActivity splashActivity = (SplashActivity) this.owner;
        // Do nothing if the splash screen has already moved on, so a late reply cannot navigate a
        // second time.
        if (splashActivity.navigated) {
            return;
        }
        if (code != 0 || data == null) {
            SplashActivity.goToMain(splashActivity);
            return;
        }
        try {
            JSONObject config = new JSONObject(data);
            int remoteVersionCode = 0;
            try {
                // Digits are kept and all other characters dropped before parsing: "1.2.3" becomes
                // 123. A version with no digits fails to parse and leaves 0.
                remoteVersionCode = Integer.parseInt(config.optString("version", "0").replaceAll("[^0-9]", ""));
            } catch (Exception ignored) {
            }
            // The update dialog appears only when force_update is 1 and the parsed number is
            // greater than 21; otherwise the reply continues to the ad checks.
            if (config.optInt("force_update", 0) == 1 && remoteVersionCode > 21) {
                SplashActivity.showUpdateDialog(splashActivity, config);
                return;
            }
            // VIP members may skip the splash ad
            int vipActive = 0;
            try {
                // If getUser or its read fails, vipActive stays 0 and the user is treated as not
                // VIP.
                vipActive = AppUtils.getUser().optInt("vip_active", 0);
            } catch (Exception ignored) {
            }
            // splash_vip_skip defaults to 1 when absent, so VIP users skip the ad unless the
            // server sends another value.
            if (vipActive == 1 && config.optInt("splash_vip_skip", 1) == 1) {
                SplashActivity.goToMain(splashActivity);
                return;
            }
            // splash_enable defaults to 0, so the ad shows only when the server turns it on.
            if (config.optInt("splash_enable", 0) != 1) {
                SplashActivity.goToMain(splashActivity);
                return;
            }
            String imgUrl = config.optString("splash_img", "");
            if (imgUrl.length() == 0) {
                SplashActivity.goToMain(splashActivity);
                return;
            }
            // Clamp to 1–5 seconds: 0 becomes 1, 10 becomes 5, and a missing value gives 3.
            splashActivity.countdown = Math.max(1, Math.min(5, config.optInt("splash_seconds", 3)));
            splashActivity.adUrl = config.optString("splash_url", "");
            SplashActivity.showAd(splashActivity, (FrameLayout) this.data, imgUrl);
        } catch (Exception ignored) {
            // Any parse or display failure falls back to the main screen, so the splash does not
            // stay open.
            SplashActivity.goToMain(splashActivity);
        }
    }
}
