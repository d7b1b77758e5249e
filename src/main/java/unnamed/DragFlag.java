/*
 * A boolean holder for one gesture of a bubble drag.
 */
package unnamed;

public final class DragFlag {
  public boolean value;
}
