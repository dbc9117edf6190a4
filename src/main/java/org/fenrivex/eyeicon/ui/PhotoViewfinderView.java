/*
 * Passes XML attributes to FrameLayout and adds no behaviour of its own.
 */
package org.fenrivex.eyeicon.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PhotoViewfinderView extends FrameLayout {

  public PhotoViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
