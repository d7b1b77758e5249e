/*
 * Default for BubbleOverlay's on...Action fields: does nothing until BubbleService sets the real one.
 */
package unnamed;

public final class IndexedAction implements UiAction {
  public final int n;

  public IndexedAction(int n) {
    this.n = n;
  }

  public void invoke() {
  }
}
