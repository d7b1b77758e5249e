/*
 * A float holder for one gesture of a bubble drag.
 */
package unnamed;

public final class DragPointer {
  public float value;
}
