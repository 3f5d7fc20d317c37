/*
 * Drives a drag slider inside a dialog. While the seek bar moves, the thumb image slides across
 * the track. When the finger lifts, the thumb offset is converted to a 320-unit scale, the bar is
 * disabled and the dialog is closed. The result is then passed to the OnValueSelected listener
 * together with sliderId[0].
 */
package app.mall.ui;

import android.app.Dialog;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

public final class SliderSeekListener implements SeekBar.OnSeekBarChangeListener {

    public final FrameLayout track;
    public final ImageView thumb;

    public final SeekBar seekBar;

    public final Dialog dialog;
    public final OnValueSelected listener;
    public final String[] sliderId;

    public SliderSeekListener(FrameLayout track, ImageView thumb, SeekBar seekBar,
                       Dialog dialog, OnValueSelected listener, String[] sliderId) {
        this.track = track;
        this.thumb = thumb;
        this.seekBar = seekBar;
        this.dialog = dialog;
        this.listener = listener;
        this.sliderId = sliderId;
    }

    @Override
    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
        // 滑块跟手平移
        int max = track.getWidth() - thumb.getWidth();
        // Before layout, or when the thumb is as wide as the track, there is no room to move, so
        // the update is skipped.
        if (max <= 0) return;
        // Progress is read as thousandths of the travel; with 600 pixels of travel, progress 500
        // moves the thumb 300 pixels.
        thumb.setTranslationX(max * progress / 1000f);
    }

    @Override
    public void onStartTrackingTouch(SeekBar sb) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar sb) {
        int w = track.getWidth();
        // An unmeasured track would make the scale zero, so the release is ignored.
        if (w <= 0) return;
        // 将滑块的像素位移换算到 320 宽的坐标
        int sliderX = Math.round(thumb.getTranslationX() / (w / 320f));
        // A disabled bar takes no further drags, so only one result is delivered; for example, a
        // 640-pixel track with offset 300 gives 300 / 2 = 150.
        seekBar.setEnabled(false);
        dialog.dismiss();
        listener.onSelect(sliderId[0], sliderX);
    }
}
