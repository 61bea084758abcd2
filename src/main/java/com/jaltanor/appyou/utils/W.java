/*
 * Declares an object with a lifecycle state, a redraw request and a drawing canvas.
 */
package com.jaltanor.appyou.utils;

import android.graphics.Canvas;

public interface W
{

  public enum State
  {
    CREATED, ATTACHED, DETACHED
  }

  State getState();

  void invalidate();

  Canvas getCanvas();
}
