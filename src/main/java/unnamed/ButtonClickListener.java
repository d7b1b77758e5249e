/*
 * An action button's click listener: runs the button's action.
 */
package unnamed;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {
  public final UiAction action;
  public final int n;

  public ButtonClickListener(UiAction action, int n) {
    this.action = action;
    this.n = n;
  }

  public void onClick(View v) {
    this.action.invoke();
  }
}
