/*
 * Defines six fixed action constants that GestureRecognizer enables, disables or queries per
 * GestureContext, and that GestureResult returns as the intent of a recognized gesture.
 */
package com.evtatec.gesture;

import com.evtatec.internal.engine.TypeSafeEnum;

public final class GestureIntent extends TypeSafeEnum
{
  private static final long serialVersionUID = 1L;
  public static final GestureIntent ADD = new GestureIntent();
  public static final GestureIntent ERASE = new GestureIntent();
  public static final GestureIntent SELECT = new GestureIntent();
  public static final GestureIntent INSERT = new GestureIntent();
  public static final GestureIntent JOIN = new GestureIntent();
  public static final GestureIntent DECORATE = new GestureIntent();
}
