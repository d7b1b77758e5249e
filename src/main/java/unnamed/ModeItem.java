/*
 * One bubble mode: the key sent to the app and the label shown on the mode chip.
 */
package unnamed;

public final class ModeItem {
  public final String key;
  public final String label;

  public ModeItem(String key, String label) {
    this.key = key;
    this.label = label;
  }
}
