/*
 * Defines three fixed context constants, INK, TEXT and SHAPE, which GestureRecognizer's intent
 * methods take alongside a GestureIntent.
 */
package com.evtatec.gesture;

import com.evtatec.internal.engine.TypeSafeEnum;

public final class GestureContext extends TypeSafeEnum
{
  private static final long serialVersionUID = 1L;
  public static final GestureContext INK = new GestureContext();
  public static final GestureContext TEXT = new GestureContext();
  public static final GestureContext SHAPE = new GestureContext();
}
