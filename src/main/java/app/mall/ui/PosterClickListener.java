/*
 * Click handler for the poster screen; the action code set at construction chooses back, save, or
 * share.
 */
package app.mall.ui;

import android.content.Intent;
import android.view.View;

import top.solnevan.mall.PosterActivity;

public final class PosterClickListener implements View.OnClickListener {
  public final int action; // 0=back, 1=save, 其他=share
  public final PosterActivity activity;

  public PosterClickListener(PosterActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    switch (action) {
    case 0:
      activity.finish();
      break;
    case 1:
      activity.savePoster();
      break;
    default:
      try {
        // Share saves first when no URI exists yet. If savedUri is still null after saving,
        // nothing is shared and no toast appears. Any exception shows a failure toast.
        if (activity.savedUri == null) activity.savePoster();
        if (activity.savedUri != null) {
          Intent i = new Intent(Intent.ACTION_SEND);
          i.setType("image/png"); i.putExtra(Intent.EXTRA_STREAM, activity.savedUri);
          i.putExtra(Intent.EXTRA_TEXT, "星禾优选 · 正品严选，扫码进店逛逛");
          activity.startActivity(Intent.createChooser(i, "分享海报"));
        }
      } catch (Exception e) { AppUtils.showToast(activity, "分享失败"); }
      break;
    }
  }
}
