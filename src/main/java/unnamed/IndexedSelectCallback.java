/*
 * Default for BubbleOverlay's on...Select fields: does nothing until BubbleService sets the real one.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class IndexedSelectCallback implements Function1 {
  public final int index;

  public IndexedSelectCallback(int index) {
    this.index = index;
  }

  public Object invoke(Object value) {
    return Unit.INSTANCE;
  }
}
