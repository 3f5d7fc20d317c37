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

  public PosterClickListener(PosterActivity a, int act) {
    action = act;
    activity = a;
  }

  @Override
  public final void onClick(View v) {
    final PosterActivity a = activity;
    switch (action) {
    case 0:
      a.finish();
      break;
    case 1:
      a.savePoster();
      break;
    default:
      try {
        // Share saves first when no URI exists yet. If savedUri is still null after saving,
        // nothing is shared and no toast appears. Any exception shows a failure toast.
        if (a.savedUri == null) a.savePoster();
        if (a.savedUri != null) {
          Intent i = new Intent(Intent.ACTION_SEND);
          i.setType("image/png"); i.putExtra(Intent.EXTRA_STREAM, a.savedUri);
          i.putExtra(Intent.EXTRA_TEXT, "星禾优选 · 正品严选，扫码进店逛逛");
          a.startActivity(Intent.createChooser(i, "分享海报"));
        }
      } catch (Exception e) { AppUtils.showToast(a, "分享失败"); }
      break;
    }
  }
}
