/*
 * Button handler for the agreement screen. Kind 0 just closes it and leaves the default canceled
 * result. Any other kind sets RESULT_OK before finishing, so the caller can tell acceptance apart
 * from dismissal.
 */
package app.mall.ui;

import android.app.Activity;
import android.view.View;

import top.solnevan.mall.AgreementActivity;

public final class AgreementClickListener implements View.OnClickListener {
    public final AgreementActivity activity;
    public final int kind;

    public AgreementClickListener(AgreementActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                this.activity.finish();
                break;
            }
            default: {
                // setResult must come before finish for the result to reach the calling activity.
                this.activity.setResult(Activity.RESULT_OK);
                this.activity.finish();
                break;
            }
        }
    }
}
