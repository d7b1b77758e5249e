/*
 * List helper for BubbleOverlay's languages and modes.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class CollectionsUtil {
  public static List listOf(Object[] items) {
    return Arrays.asList(items);
  }
}
