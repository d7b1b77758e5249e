/*
 * Default for BubbleOverlay's on...Action fields: does nothing until BubbleService sets the real one.
 */
package unnamed;

public final class IndexedAction implements UiAction {
  public final int index;

  public IndexedAction(int index) {
    this.index = index;
  }

  public void invoke() {
  }
}
