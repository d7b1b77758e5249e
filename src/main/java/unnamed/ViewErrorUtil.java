/*
 * Fails for a BubbleOverlay view that buildUi has not made yet.
 */
package unnamed;

public final class ViewErrorUtil {
  public static void fail(String name) {
    throw new BubbleStateException(name + " has not been built; call buildUi first");
  }
}
