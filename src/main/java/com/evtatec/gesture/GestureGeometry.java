/*
 * Defines a fixed set of stroke-shape constants, each a separate instance of this TypeSafeEnum
 * subclass created when the class loads. GestureRecognizer reads and sets a detection sensitivity
 * for each geometry, and GestureResult reports the geometry of a recognized gesture through
 * getGeometry.
 */
package com.evtatec.gesture;

import com.evtatec.internal.engine.TypeSafeEnum;

public final class GestureGeometry extends TypeSafeEnum
{
  /**
   * A fixed serialVersionUID keeps the serialization identity from being computed from the class
   * structure, so adding a constant does not change it.
   */
  private static final long serialVersionUID = 1L;
  public static final GestureGeometry UNDEFINED = new GestureGeometry();
  public static final GestureGeometry LEFT = new GestureGeometry();
  public static final GestureGeometry RIGHT = new GestureGeometry();
  public static final GestureGeometry UP = new GestureGeometry();
  public static final GestureGeometry DOWN = new GestureGeometry();
  public static final GestureGeometry SLASH = new GestureGeometry();
  public static final GestureGeometry BACKSLASH = new GestureGeometry();
  public static final GestureGeometry DOWN_THEN_LEFT = new GestureGeometry();
  public static final GestureGeometry DOWN_THEN_RIGHT = new GestureGeometry();
  public static final GestureGeometry V_TO_RIGHT = new GestureGeometry();
  public static final GestureGeometry V_TO_LEFT = new GestureGeometry();
  public static final GestureGeometry CROSS = new GestureGeometry();
  public static final GestureGeometry SCRATCH = new GestureGeometry();
  public static final GestureGeometry ELLIPSE = new GestureGeometry();
  public static final GestureGeometry FREE_FORM = new GestureGeometry();
  public static final GestureGeometry PIGTAIL = new GestureGeometry();
  public static final GestureGeometry BOTTOM_ARC = new GestureGeometry();
}
