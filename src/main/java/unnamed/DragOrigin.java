/*
 * An int holder for one gesture of a bubble drag.
 */
package unnamed;

public final class DragOrigin {
  public int value;
}
