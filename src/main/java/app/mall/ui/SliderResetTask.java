/*
 * Puts a slider dialog back into its loading state and requests a fresh slider. It shows the
 * spinner, clears the image, hides the piece and refresh link, and returns the seek bar to zero. Only then
 * does it GET the slider endpoint, using ApiCallback code 17. The callback receives this task,
 * which carries the dialog's views, the sliderId and pieceY arrays, and the track.
 */
package app.mall.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

public final class SliderResetTask implements Runnable {
    public final ProgressBar progressBar;

    public final Context context;

    public final ImageView pieceView;
    public final TextView refreshView;

    public final ImageView backgroundView;

    public final SeekBar seekBar;

    public final Dialog dialog;
    public final String[] sliderId;
    public final int[] pieceY;

    public final FrameLayout track;

    public SliderResetTask(ProgressBar progressBar, ImageView backgroundView, ImageView pieceView,
                    TextView refreshView, SeekBar seekBar, Context context,
                    Dialog dialog, String[] sliderId, int[] pieceY, FrameLayout track) {
        this.progressBar = progressBar;
        this.backgroundView = backgroundView;
        this.pieceView = pieceView;
        this.refreshView = refreshView;
        this.seekBar = seekBar;
        this.context = context;
        this.dialog = dialog;
        this.sliderId = sliderId;
        this.pieceY = pieceY;
        this.track = track;
    }

    @Override
    public void run() {
        // The visual reset runs before the request, so the old image and position are gone while
        // the spinner is showing.
        progressBar.setVisibility(View.VISIBLE);
        backgroundView.setImageDrawable(null);
        pieceView.setVisibility(View.INVISIBLE);
        refreshView.setVisibility(View.GONE);
        // Progress goes back to 0 so the next drag starts from the left edge.
        seekBar.setProgress(0);
        ApiClient.get("slider", new ApiCallback(this, 17));
    }
}
