/*
 * An action button's click listener: runs the button's action.
 */
package unnamed;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {
  public final UiAction action;
  public final int which;

  public ButtonClickListener(UiAction action, int which) {
    this.action = action;
    this.which = which;
  }

  public void onClick(View v) {
    this.action.invoke();
  }
}
