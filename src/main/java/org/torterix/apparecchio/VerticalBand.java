/*
 * Presents a standard horizontal SeekBar as an upright control. The slider is rotated by -90
 * degrees, measured with swapped dimensions and centred, so that after rotation it fills the band.
 * Key handling and touch interception are adjusted so it still behaves as a vertical control
 * inside scrolling parents.
 */
package org.torterix.apparecchio;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

final class VerticalBand extends FrameLayout {
  final SeekBar slider;

  VerticalBand(Context context) {
    super(context);
    // The unrotated slider bounds extend past the band's edges, so child clipping is turned off.
    setClipChildren(false);
    slider = new SeekBar(context) {
      @Override
      public boolean onKeyDown(int keyCode, KeyEvent event) {
        // D-pad up and down are mapped to right and left, so up raises progress after the
        // rotation.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
          keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
          keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
        return super.onKeyDown(keyCode, event);
      }
    };
    // Forcing left-to-right keeps increasing progress pointing upward in right-to-left locales.
    slider.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    slider.setRotation(-90);
    addView(slider);
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    var width = MeasureSpec.getSize(widthSpec);
    var height = MeasureSpec.getSize(heightSpec);
    slider.measure(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    var width = right - left;
    var height = bottom - top;
    var sliderWidth = height;
    var sliderHeight = width;
    // Example: a 48x200 band lays the slider out as 200x48 at x -76, y 76. Rotating it about its
    // centre turns it into 48x200 over the band.
    var x = (width - sliderWidth) / 2;
    var y = (height - sliderHeight) / 2;
    slider.layout(x, y, x + sliderWidth, y + sliderHeight);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // On touch down the parent is asked not to intercept, so vertical drags move the slider
    // instead of scrolling the parent.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
      getParent().requestDisallowInterceptTouchEvent(true);
    return super.dispatchTouchEvent(event);
  }
}
