/*
 * The panel's toolbar glyphs and the answer: 0 refresh, 1 fold the panel, 2 settings, 3 next mode,
 * 4 close.
 */
package unnamed;

import android.view.View;

public final class ToolbarClickListener implements View.OnClickListener {
  public final BubbleOverlay overlay;
  public final int which;

  public ToolbarClickListener(BubbleOverlay overlay, int which) {
    this.overlay = overlay;
    this.which = which;
  }

  public void onClick(View v) {
    switch (this.which) {
      case 0: this.overlay.onRefreshAction.invoke(); break;
      case 1: this.overlay.collapse(); break;
      case 2: this.overlay.onSettingsAction.invoke(); break;
      case 3: new LanguageClickListener(this.overlay, 0).invoke(v); break;
      default: this.overlay.onCloseAction.invoke();
    }
  }
}
