/*
 * Gives touch feedback: image views get a translucent grey tint while pressed and other views drop
 * to 70% opacity, both restored on release or cancel. Returning false lets the view still handle
 * the event, so clicks keep working.
 */
package com.zallaza.manga_spanish.util;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

public final class PressFeedbackListener implements View.OnTouchListener {
  /**
   * Same grey in both; alpha 155 of 255 while pressed and 0 to clear the tint.
   */
  private static final int pressedTint = Color.argb(155, 185, 185, 185),
      idleTint = Color.argb(0, 185, 185, 185);

  @Override
  public final boolean onTouch(View paramView, MotionEvent paramMotionEvent) {

    // ImageButton is tested first because it extends ImageView; both branches do the same thing.
    if (paramView instanceof ImageButton) {
      if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN)
        ((ImageButton) paramView).setColorFilter(pressedTint);
      else if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP || paramMotionEvent.getAction() == MotionEvent.ACTION_CANCEL)
        ((ImageButton) paramView).setColorFilter(idleTint);
    } else if (paramView instanceof ImageView) {
      if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN)
        ((ImageView) paramView).setColorFilter(pressedTint);
      else if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP || paramMotionEvent.getAction() == MotionEvent.ACTION_CANCEL)
        ((ImageView) paramView).setColorFilter(idleTint);
    } else {
      if (paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN)
        paramView.setAlpha(0.7f);
      else if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP || paramMotionEvent.getAction() == MotionEvent.ACTION_CANCEL)
        paramView.setAlpha(1f);
    }
    // Not consuming the event leaves click and long-press handling to the view.
    return false;
  }
}
