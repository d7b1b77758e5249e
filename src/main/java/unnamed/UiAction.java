/*
 * An action the bubble runs when the person uses one of its controls.
 */
package unnamed;

public interface UiAction {
  void invoke();
}
