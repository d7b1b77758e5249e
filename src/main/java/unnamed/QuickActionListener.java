/*
 * The panel's buttons: 0 "What to say", 1 "Ask", 2 "Recap", 3 "Read my screen".
 */
package unnamed;

/**
 * The overlay's action fields are read at click time, so callbacks that BubbleService sets later
 * take effect. Any which outside 0–2 reads the screen, and "What to say" sends "refresh".
 */
public final class QuickActionListener implements UiAction {
  public final BubbleOverlay overlay;
  public final int which;

  public QuickActionListener(BubbleOverlay overlay, int which) {
    this.overlay = overlay;
    this.which = which;
  }

  public void invoke() {
    switch (this.which) {
      case 0: this.overlay.onRefreshAction.invoke(); break;
      case 1: this.overlay.onAskAction.invoke(); break;
      case 2: this.overlay.onRecapAction.invoke(); break;
      default: this.overlay.onScreenAction.invoke();
    }
  }
}
