/*
 * Steps a chip to its next entry, wrapping round: 1 the language chip (position in spareInt), 0 the
 * mode chip (position in spareCount); then tells the app the chosen code or key.
 */
package unnamed;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class LanguageClickListener implements Function1 {
  public final BubbleOverlay overlay;
  public final int n;

  public LanguageClickListener(BubbleOverlay overlay, int n) {
    this.overlay = overlay;
    this.n = n;
  }

  public Object invoke(Object view) {
    BubbleOverlay o = this.overlay;
    if (this.n == 1) {
      o.spareInt = (o.spareInt + 1) % o.languages.size();
      Pair lang = (Pair) o.languages.get(o.spareInt);
      o.langBtn.setText((String) lang.getSecond());
      o.onLangSelect.invoke(lang.getFirst());
    } else {
      o.spareCount = (o.spareCount + 1) % o.modes.size();
      ModeItem mode = (ModeItem) o.modes.get(o.spareCount);
      o.modeBtn.setText(mode.label);
      o.onModeSelect.invoke(mode.key);
    }
    return Unit.INSTANCE;
  }
}
