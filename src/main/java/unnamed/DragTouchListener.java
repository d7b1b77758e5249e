/*
 * Drags one bubble window: which 0 is the dot, where a tap without movement opens the panel, and
 * which 1 is the panel's top row, which moves the panel.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * A gesture's state sits in the holder objects passed in: ACTION_DOWN fills them and the later
 * events read them.
 */
public final class DragTouchListener implements View.OnTouchListener {
  public final DragOrigin originX;
  public final DragOrigin originY;
  public final DragPointer pointerX;
  public final BubbleOverlay overlay;
  public final DragPointer pointerY;
  public final DragFlag moved;
  public final int which;

  public DragTouchListener(DragOrigin originX, DragOrigin originY, DragPointer pointerX, BubbleOverlay overlay,
      DragPointer pointerY, DragFlag moved, int which) {
    this.originX = originX;
    this.originY = originY;
    this.pointerX = pointerX;
    this.overlay = overlay;
    this.pointerY = pointerY;
    this.moved = moved;
    this.which = which;
  }

  public boolean onTouch(View v, MotionEvent event) {
    WindowManager.LayoutParams params = this.which == 0 ? this.overlay.dotParams : this.overlay.panelParams;
    View window = this.which == 0 ? this.overlay.dot : this.overlay.panel;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        this.originX.value = params.x;
        this.originY.value = params.y;
        this.pointerX.value = event.getRawX();
        this.pointerY.value = event.getRawY();
        // Cleared for each gesture, so an earlier drag cannot turn this tap into a move.
        this.moved.value = false;
        return true;
      case MotionEvent.ACTION_MOVE:
        float dx = event.getRawX() - this.pointerX.value;
        float dy = event.getRawY() - this.pointerY.value;
        // Movement counts only once either axis passes the touch slop, and it stays counted until
        // the next DOWN; with an 8 px slop, a 5 px wobble is still a tap.
        int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
        if (Math.abs(dx) > slop || Math.abs(dy) > slop) this.moved.value = true;
        if (this.moved.value) {
          // The new position is the origin plus the total offset since DOWN: dragging the dot 100
          // px right puts it at x + 100.
          params.x = this.originX.value + (int) dx;
          params.y = this.originY.value + (int) dy;
          this.overlay.windowManager.updateViewLayout(window, params);
        }
        return true;
      case MotionEvent.ACTION_UP:
        // Only a tap on the dot opens the panel; releasing the panel's row just ends its drag.
        if (this.which == 0 && !this.moved.value) {
          // The panel opens where the dot sits and only then becomes visible, with the dot hidden.
          this.overlay.panelParams.x = params.x;
          this.overlay.panelParams.y = params.y;
          this.overlay.windowManager.updateViewLayout(this.overlay.panel, this.overlay.panelParams);
          this.overlay.panel.setVisibility(View.VISIBLE);
          this.overlay.dot.setVisibility(View.GONE);
          this.overlay.expanded = true;
          this.overlay.onOpenAction.invoke();
        }
        return true;
      default:
        // Other actions, such as ACTION_CANCEL, are not consumed and leave the holders unchanged.
        return false;
    }
  }
}
