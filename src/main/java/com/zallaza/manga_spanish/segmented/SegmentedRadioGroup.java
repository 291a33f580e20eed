package com.zallaza.manga_spanish.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A row of radio buttons, one choice at a time (the orientation setting's landscape, portrait and
 * both).
 */
public class SegmentedRadioGroup extends RadioGroup {
  public SegmentedRadioGroup(Context context) {
    super(context);
  }

  public SegmentedRadioGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
