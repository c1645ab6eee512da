/*
 * Defines the fixed set of gesture kinds as separate constant instances of a TypeSafeEnum
 * subclass. GestureResult.getType returns one of them.
 */
package com.evtatec.gesture;

import com.evtatec.internal.engine.TypeSafeEnum;

public final class GestureType extends TypeSafeEnum
{
  /**
   * A fixed serialVersionUID stops the serialization identity from being derived from the class
   * structure, which changes as constants are added.
   */
  private static final long serialVersionUID = 1L;
  public static final GestureType NONE = new GestureType();
  public static final GestureType SCRATCH_OUT = new GestureType();
  public static final GestureType STRIKE_THROUGH = new GestureType();
  public static final GestureType DOUBLE_STRIKE_THROUGH = new GestureType();
  public static final GestureType CROSS_OUT = new GestureType();
  public static final GestureType PIGTAIL_OUT = new GestureType();
  public static final GestureType ELLIPSE = new GestureType();
  public static final GestureType FREE_FORM = new GestureType();
  public static final GestureType UNDERLINE = new GestureType();
  public static final GestureType DOUBLE_UNDERLINE = new GestureType();
  public static final GestureType I_BEAM = new GestureType();
  public static final GestureType V_INSERT = new GestureType();
  public static final GestureType RETURN = new GestureType();
  public static final GestureType ARC_JOIN = new GestureType();
}
