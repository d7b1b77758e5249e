/*
 * Copies the answer to the clipboard and shows on the copy view that it was copied.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * The clip gets the label "answer" and holds the answer view's current text.
 */
public final class CopyClickListener implements View.OnClickListener {
  public final BubbleOverlay overlay;
  public final TextView copyView;

  public CopyClickListener(BubbleOverlay overlay, TextView copyView) {
    this.overlay = overlay;
    this.copyView = copyView;
  }

  public void onClick(View v) {
    ClipboardManager clipboard = (ClipboardManager) this.overlay.service.getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.setPrimaryClip(ClipData.newPlainText("answer", this.overlay.answerView.getText()));
    this.copyView.setText("✓ copied");
    // The label shows "✓ copied" for 1500 ms and then goes back to "⧉ copy"; posting on the view
    // runs the reset on its UI thread.
    this.copyView.postDelayed(() -> this.copyView.setText("⧉ copy"), 1500);
    // The app is told only after the clipboard has been set.
    this.overlay.onCopyAction.invoke();
  }
}
