/*
 * The panel's foot handle: dragging it resizes the panel's width and the answer's height.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes are measured from the width, height and pointer captured at ACTION_DOWN, not summed over
 * moves: a 300 px panel dragged 40 px right becomes 340 px.
 */
public final class CollapseTouchListener implements View.OnTouchListener {
  public final DragOrigin width;
  public final DragOrigin height;
  public final DragPointer pointerX;
  public final BubbleOverlay overlay;
  public final DragPointer pointerY;

  public CollapseTouchListener(DragOrigin width, DragOrigin height, DragPointer pointerX, BubbleOverlay overlay,
      DragPointer pointerY) {
    this.width = width;
    this.height = height;
    this.pointerX = pointerX;
    this.overlay = overlay;
    this.pointerY = pointerY;
  }

  public boolean onTouch(View v, MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      // The snapshot restarts with each gesture, so resizing starts from whatever size the last
      // drag left.
      this.width.value = this.overlay.panelParams.width;
      this.height.value = this.overlay.answerHeight;
      this.pointerX.value = event.getRawX();
      this.pointerY.value = event.getRawY();
    } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
      // Kept above a small minimum so that the sizes never reach the negative layout constants.
      this.overlay.panelParams.width = Math.max(this.overlay.dp(160), this.width.value + (int) (event.getRawX() - this.pointerX.value));
      this.overlay.answerHeight = Math.max(this.overlay.dp(40), this.height.value + (int) (event.getRawY() - this.pointerY.value));
      // The answer's height goes through the scroll view's layout params, while the panel's width
      // goes through updateViewLayout on its window.
      ViewGroup.LayoutParams lp = this.overlay.answerScroll.getLayoutParams();
      lp.height = this.overlay.answerHeight;
      this.overlay.answerScroll.setLayoutParams(lp);
      this.overlay.windowManager.updateViewLayout(this.overlay.panel, this.overlay.panelParams);
    }
    // Every event is consumed; without consuming ACTION_DOWN, the later MOVE events would not
    // arrive.
    return true;
  }
}
