/*
 * A chip's click listener: runs the chip's function with the view.
 */
package unnamed;

import android.view.View;

import kotlin.jvm.functions.Function1;

public final class ChipClickListener implements View.OnClickListener {
  public final int which;
  public final Function1 function;

  public ChipClickListener(int which, Function1 function) {
    this.which = which;
    this.function = function;
  }

  public void onClick(View v) {
    this.function.invoke(v);
  }
}
