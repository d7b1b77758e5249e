/*
 * Steps a chip to its next entry, wrapping round: 1 the language chip (position in languageIndex),
 * 0 the mode chip (position in modeIndex); then tells the app the chosen code or key.
 */
package unnamed;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class LanguageClickListener implements Function1 {
  public final BubbleOverlay overlay;
  public final int which;

  public LanguageClickListener(BubbleOverlay overlay, int which) {
    this.overlay = overlay;
    this.which = which;
  }

  public Object invoke(Object view) {
    BubbleOverlay o = this.overlay;
    if (this.which == 1) {
      o.languageIndex = (o.languageIndex + 1) % o.languages.size();
      Pair lang = (Pair) o.languages.get(o.languageIndex);
      o.langBtn.setText((String) lang.getSecond());
      o.onLangSelect.invoke(lang.getFirst());
    } else {
      o.modeIndex = (o.modeIndex + 1) % o.modes.size();
      ModeItem mode = (ModeItem) o.modes.get(o.modeIndex);
      o.modeBtn.setText(mode.label);
      o.onModeSelect.invoke(mode.key);
    }
    return Unit.INSTANCE;
  }
}
