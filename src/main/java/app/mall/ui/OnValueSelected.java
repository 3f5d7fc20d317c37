/*
 * Receives a selected string and an integer; SliderSeekListener passes sliderId[0] and the scaled
 * thumb offset.
 */
package app.mall.ui;

public interface OnValueSelected {
    void onSelect(String sliderId, int sliderX);
}
