/*
 * Builds and manages a floating overlay for BubbleService: a round, draggable dot and a larger
 * panel, each added straight to the WindowManager as its own overlay window. buildUi must run once
 * before anything else. It creates every view, wires the click and touch listeners, attaches both
 * windows and leaves the panel hidden, so only the dot shows. collapse later returns to that same
 * state by hiding the panel and showing the dot. Views drawn in accentColor are gathered in
 * themedViews, and the languages and modes lists supply the chip labels shown at start.
 */
package unnamed;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import expo.modules.sayblepip.BubbleService;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class BubbleOverlay {

  public final BubbleService service;
  public final WindowManager windowManager;

  /**
   * Read at the moment each view or drawable is built, so changing it later does not alter colors
   * already applied; themedViews lists the views that took it.
   */
  public int accentColor;

  public final int panelColor;

  /**
   * Each ModeItem holds a key and a display label; buildUi shows the first entry's label on the
   * mode chip, so the list must not be empty by then.
   */
  public List modes;
  /**
   * Pairs of language code and chip text; buildUi shows the first pair's text on the language chip,
   * so an empty list would make get(0) throw.
   */
  public final List languages;

  public final ArrayList themedViews;
  public GradientDrawable dotBackground;
  public FrameLayout dot;
  public LinearLayout panel;
  public TextView listeningLabel;
  public Button langBtn;
  public Button modeBtn;
  public TextView transcriptView;
  public ScrollView answerScroll;
  public TextView answerView;
  public TextView answerLabel;
  public Button whatToSayBtn;

  /**
   * Layout params for the two overlay windows; both start at the same x and y, so the panel opens
   * where the dot sits.
   */
  public WindowManager.LayoutParams dotParams;
  public WindowManager.LayoutParams panelParams;

  public int answerHeight;
  public boolean expanded;

  public int languageIndex;
  public int modeIndex;

  /**
   * Window type chosen once in the constructor and reused for both the dot and the panel windows.
   */
  public final int overlayType;

  public UiAction onOpenAction = new IndexedAction(4);
  public UiAction onCloseAction = new IndexedAction(5);
  public Function1 onLangSelect = new IndexedSelectCallback(2);
  public Function1 onModeSelect = new IndexedSelectCallback(3);
  public UiAction onAskAction = new IndexedAction(6);
  public UiAction onRecapAction = new IndexedAction(7);
  public UiAction onScreenAction = new IndexedAction(8);
  public UiAction onCopyAction = new IndexedAction(9);
  public UiAction onRefreshAction = new IndexedAction(10);
  public UiAction onSettingsAction = new IndexedAction(11);

  public BubbleOverlay(BubbleService service) {
    this.service = service;
    // The WindowManager is looked up by service name, and a null result fails at once with
    // NullPointerException rather than being cast.
    Object windowService = service.getSystemService(Context.WINDOW_SERVICE);
    if (windowService == null)
      throw new NullPointerException("null cannot be cast to non-null type android.view.WindowManager");
    this.windowManager = (WindowManager) windowService;
    this.accentColor = -5208765;
    this.panelColor = -266660080;
    this.themedViews = new ArrayList();
    this.languages = CollectionsKt.listOf(new Pair[]{
        new Pair("auto", "\uD83C\uDF10 Auto"),
        new Pair("en", "\uD83C\uDF10 EN"),
        new Pair("es", "\uD83C\uDF10 ES")
    });
    this.modes = CollectionsKt.listOf(new ModeItem[]{
        new ModeItem("closer", "Closer"),
        new ModeItem("interview", "Interview"),
        new ModeItem("meeting", "Meeting"),
        new ModeItem("support", "Support")
    });
    // From Android 8.0 (API 26), windows drawn over other apps must use TYPE_APPLICATION_OVERLAY
    // (2038); earlier versions use TYPE_PHONE (2002).
    this.overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
  }

  // ── Lifecycle ────────────────────────────────────────────────────────

  public final void collapse() {
    // Requires buildUi to have run; before that, panel and dot are null and ViewErrorUtil.fail is
    // reached instead.
    this.expanded = false;
    LinearLayout p = this.panel;
    if (p == null) ViewErrorUtil.fail("panel");
    // GONE drops the panel from layout, but its window stays attached to the WindowManager; only
    // visibility switches between panel and dot.
    p.setVisibility(View.GONE);

    FrameLayout d = this.dot;
    if (d == null) ViewErrorUtil.fail("dot");
    d.setVisibility(View.VISIBLE);
  }

  // ── Actions ──────────────────────────────────────────────────────────

  public final Button makeActionButton(String text, boolean primary, UiAction action) {
    // Primary buttons are filled with accentColor; others get a fixed fill plus a 1dp outline, and
    // both kinds get 12dp rounded corners.
    Button b = new Button(this.service);
    b.setText(text);
    b.setTextSize(13.0f);
    b.setAllCaps(false);
    int textColor = primary ? -15396857 : -724502;
    b.setTextColor(textColor);
    b.setTypeface(null, Typeface.BOLD);
    GradientDrawable bg = new GradientDrawable();
    // The accent value is copied into the drawable here, so a later change to accentColor does not
    // reach this button.
    bg.setColor(primary ? this.accentColor : 352321535);
    bg.setCornerRadius(this.dp(12));
    if (!primary) {
      int strokeW = this.dp(1);
      int strokeColor = 1439146330;
      bg.setStroke(strokeW, strokeColor);
    }
    b.setBackground(bg);
    // Taps go through ButtonClickListener with selector 0, which is handed the given action.
    b.setOnClickListener(new ButtonClickListener(action, 0));
    return b;
  }

  // ── UI construction ──────────────────────────────────────────────────

  public final void buildUi() {
    // The OVAL shape makes the 56dp square background draw as a circle ringed by
    // a 2dp accent stroke.
    GradientDrawable db = new GradientDrawable();
    db.setShape(GradientDrawable.OVAL);
    db.setColor(-14673132);
    db.setStroke(this.dp(2), this.accentColor);
    db.setSize(this.dp(56), this.dp(56));
    this.dotBackground = db;

    FrameLayout df = new FrameLayout(this.service);
    df.setBackground(this.dotBackground);
    LinearLayout icon = makeWaveIcon(this, 15);
    FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    df.addView(icon, ip);
    this.dot = df;

    int dotW = this.dp(56);
    int dotH = this.dp(56);
    // FLAG_NOT_FOCUSABLE keeps the overlay from taking key focus from the app underneath;
    // TRANSLUCENT keeps the area outside the circle see-through.
    WindowManager.LayoutParams dp = new WindowManager.LayoutParams(dotW, dotH, this.overlayType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    // With TOP|START gravity, x and y are offsets from the top-left corner; at density 2.0 they
    // come to 32px and 320px.
    dp.gravity = Gravity.TOP | Gravity.START;
    dp.x = this.dp(16);
    dp.y = this.dp(160);
    this.dotParams = dp;

    // dragging the dot
    DragOrigin dotOriginA = new DragOrigin();
    // Each drag surface gets its own fresh origin, pointer and flag holders, so dragging the dot
    // and dragging the panel never share state; the trailing 0 here and the 1 on the panel's top
    // row tell DragTouchListener which surface it serves.
    DragOrigin dotOriginB = new DragOrigin();
    DragPointer dotPointerA = new DragPointer();
    DragPointer dotPointerB = new DragPointer();
    DragFlag dotFlag = new DragFlag();
    FrameLayout dotView = this.dot;
    if (dotView == null) ViewErrorUtil.fail("dot");
    dotView.setOnTouchListener(new DragTouchListener(dotOriginA, dotOriginB, dotPointerA, this, dotPointerB, dotFlag, 0));

    // ── panel
    LinearLayout panel = new LinearLayout(this.service);
    panel.setOrientation(LinearLayout.VERTICAL);
    int pad = this.dp(14);
    int pad2 = this.dp(12);
    panel.setPadding(pad, pad2, pad, pad2);

    GradientDrawable pb = new GradientDrawable();
    pb.setColor(this.panelColor);
    pb.setCornerRadius(this.dp(18));
    int strokeW2 = this.dp(1);
    int strokeCol2 = 1439146330;
    pb.setStroke(strokeW2, strokeCol2);
    panel.setBackground(pb);
    this.panel = panel;

    // top row: brand + controls
    LinearLayout top = new LinearLayout(this.service);
    top.setOrientation(LinearLayout.HORIZONTAL);
    // CENTER_VERTICAL lines up the icon, the text and the glyphs along the
    // row's middle.
    top.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout logoWave = makeWaveIcon(this, 12);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.rightMargin = this.dp(7);
    top.addView(logoWave, lp);

    TextView brand = new TextView(this.service);
    brand.setText("sayble");
    brand.setTextColor(-527382);
    brand.setTextSize(15.0f);
    brand.setTypeface(null, Typeface.BOLD);
    top.addView(brand);

    TextView listening = new TextView(this.service);
    listening.setText("listening");
    listening.setTextColor(-7700367);
    listening.setTextSize(11.0f);
    listening.setPadding(this.dp(10), 0, 0, 0);
    this.listeningLabel = listening;
    top.addView(listening);

    View spacer = new View(this.service);
    // Zero width with weight 1 lets this spacer take all the leftover width, which pushes refresh,
    // settings, mode and close to the right edge.
    top.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1.0f));

    TextView refresh = new TextView(this.service);
    refresh.setText("↻");
    refresh.setTextColor(this.accentColor);
    refresh.setTextSize(17.0f);
    refresh.setPadding(this.dp(8), 0, this.dp(8), 0);
    // The int picks the toolbar action: 0 here, 2 for settings, 3 for mode, 4 for close, and 1 for
    // taps on the answer view.
    refresh.setOnClickListener(new ToolbarClickListener(this, 0));
    top.addView(refresh);
    // Kept in themedViews because its text uses accentColor.
    this.themedViews.add(refresh);

    TextView settings = new TextView(this.service);
    settings.setText("⤢");
    settings.setTextColor(this.accentColor);
    settings.setTextSize(18.0f);
    settings.setPadding(this.dp(8), 0, this.dp(8), 0);
    settings.setOnClickListener(new ToolbarClickListener(this, 2));
    top.addView(settings);
    this.themedViews.add(settings);

    // dragging the panel by its top row
    DragOrigin panelOriginA = new DragOrigin();
    DragOrigin panelOriginB = new DragOrigin();
    DragPointer panelPointerA = new DragPointer();
    DragPointer panelPointerB = new DragPointer();
    DragFlag panelFlag = new DragFlag();
    // Only the top row receives panel drag touches, so the rows below keep their own click
    // handling.
    top.setOnTouchListener(new DragTouchListener(panelOriginA, panelOriginB, panelPointerA, this, panelPointerB, panelFlag, 1));

    TextView mode = new TextView(this.service);
    mode.setText("▾");
    int grayColor = -6646388;
    mode.setTextColor(grayColor);
    mode.setTextSize(18.0f);
    mode.setPadding(this.dp(8), 0, this.dp(8), 0);
    mode.setOnClickListener(new ToolbarClickListener(this, 3));
    // Drawn in a fixed gray rather than accentColor, so it is not added to themedViews.
    top.addView(mode);

    TextView close = new TextView(this.service);
    close.setText("✕");
    close.setTextColor(-38037);
    close.setTextSize(17.0f);
    close.setPadding(this.dp(8), 0, this.dp(2), 0);
    close.setOnClickListener(new ToolbarClickListener(this, 4));
    top.addView(close);
    LinearLayout pnl = this.panel;
    if (pnl == null) ViewErrorUtil.fail("panel");
    pnl.addView(top);

    // ── chips row (language + mode)
    LinearLayout chips = new LinearLayout(this.service);
    chips.setOrientation(LinearLayout.HORIZONTAL);
    chips.setPadding(0, this.dp(8), 0, this.dp(8));
    // Assumes the first language entry is a Pair of Strings; the chip shows its second part.
    Pair<String, String> firstLang = (Pair<String, String>) this.languages.get(0);
    // The language chip is wired with LanguageClickListener selector 1 and the mode chip with
    // selector 0; makeChipButton wraps each one in a ChipClickListener.
    Button langChip = this.makeChipButton(firstLang.getSecond(), new LanguageClickListener(this, 1));
    this.langBtn = langChip;
    Button primaryChip = this.makeChipButton(((ModeItem) this.modes.get(0)).label, new LanguageClickListener(this, 0));
    this.modeBtn = primaryChip;
    Button lb = this.langBtn;
    if (lb == null) ViewErrorUtil.fail("langBtn");
    chips.addView(lb);
    chips.addView(this.makeSpacer());
    chips.addView(primaryChip);
    LinearLayout pnl2 = this.panel;
    if (pnl2 == null) ViewErrorUtil.fail("panel");
    pnl2.addView(chips);

    // ── transcript label + view
    TextView tLabel = new TextView(this.service);
    tLabel.setText("LIVE TRANSCRIPT");
    tLabel.setTextColor(this.accentColor);
    tLabel.setTextSize(9.0f);
    // Letter spacing is in ems, so 0.16 scales with the 9sp text.
    tLabel.setLetterSpacing(0.16f);
    tLabel.setTypeface(null, Typeface.BOLD);
    tLabel.setPadding(0, 0, 0, this.dp(4));
    LinearLayout pnl3 = this.panel;
    if (pnl3 == null) ViewErrorUtil.fail("panel");
    pnl3.addView(tLabel);
    this.themedViews.add(tLabel);

    TextView tView = new TextView(this.service);
    tView.setText("Waiting for the call…");
    tView.setTextColor(-3553860);
    tView.setTextSize(12.0f);
    tView.setPadding(this.dp(10), this.dp(8), this.dp(10), this.dp(8));
    GradientDrawable tb = new GradientDrawable();
    tb.setColor(352321535);
    tb.setCornerRadius(this.dp(10));
    tView.setBackground(tb);
    this.transcriptView = tView;

    ScrollView tScroll = new ScrollView(this.service);
    TextView tv = this.transcriptView;
    if (tv == null) ViewErrorUtil.fail("transcriptView");
    tScroll.addView(tv);
    LinearLayout pnl4 = this.panel;
    if (pnl4 == null) ViewErrorUtil.fail("panel");
    // The transcript area is full panel width (MATCH_PARENT) and fixed at 70dp tall, so
    // longer transcripts scroll inside it.
    pnl4.addView(tScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.dp(70)));

    // ── answer label + answer view
    LinearLayout answerHeaderRow = new LinearLayout(this.service);
    answerHeaderRow.setOrientation(LinearLayout.HORIZONTAL);
    answerHeaderRow.setGravity(Gravity.CENTER_VERTICAL);
    TextView aLabel = new TextView(this.service);
    aLabel.setText("WHAT TO SAY");
    aLabel.setTextColor(this.accentColor);
    aLabel.setTextSize(10.0f);
    aLabel.setPadding(0, this.dp(10), 0, this.dp(4));
    aLabel.setTypeface(null, Typeface.BOLD);
    aLabel.setLetterSpacing(0.14f);
    this.answerLabel = aLabel;
    // Zero width with weight 1 lets the label fill the row and keeps the copy link at the right
    // edge.
    answerHeaderRow.addView(aLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

    TextView labelView = this.answerLabel;
    if (labelView == null) ViewErrorUtil.fail("answerLabel");
    this.themedViews.add(labelView);

    TextView copy = new TextView(this.service);
    copy.setText("⧉ copy");
    copy.setTextColor(this.accentColor);
    copy.setTextSize(11.0f);
    copy.setPadding(this.dp(8), this.dp(10), 0, this.dp(4));
    // CopyClickListener receives the copy view itself as well as the overlay.
    copy.setOnClickListener(new CopyClickListener(this, copy));
    answerHeaderRow.addView(copy);
    this.themedViews.add(copy);
    LinearLayout pnl5 = this.panel;
    if (pnl5 == null) ViewErrorUtil.fail("panel");
    pnl5.addView(answerHeaderRow);

    TextView aView = new TextView(this.service);
    aView.setText("Listening… I'll hand you the line when they speak.");
    aView.setTextColor(-527382);
    aView.setTextSize(16.0f);
    // The answer text has ScrollingMovementMethod and also sits inside answerScroll below.
    aView.setMovementMethod(new ScrollingMovementMethod());
    aView.setOnClickListener(new ToolbarClickListener(this, 1));
    this.answerView = aView;
    // Stored in pixels, for example 300px at density 2.0, and used as the fixed height of
    // answerScroll.
    this.answerHeight = this.dp(150);

    ScrollView aScroll = new ScrollView(this.service);
    TextView av = this.answerView;
    if (av == null) ViewErrorUtil.fail("answerView");
    aScroll.addView(av);
    this.answerScroll = aScroll;
    LinearLayout pnl8 = this.panel;
    if (pnl8 == null) ViewErrorUtil.fail("panel");
    pnl8.addView(aScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.answerHeight));

    // ── action buttons
    LinearLayout row = new LinearLayout(this.service);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setPadding(0, this.dp(10), 0, 0);
    // The chained assignment keeps the primary button in whatToSayBtn and in a local variable for
    // the row.
    Button ask = this.whatToSayBtn = this.makeActionButton("What to say", true, new QuickActionListener(this, 0));
    Button askB = this.makeActionButton("Ask", false, new QuickActionListener(this, 1));
    Button recapB = this.makeActionButton("Recap", false, new QuickActionListener(this, 2));
    // Weights 1.5:1:1 share what is left after the two 8dp spacers. With 292dp of inner panel
    // width, 276dp remain, giving about 118dp for "What to say" and about 79dp for each of the
    // others.
    row.addView(ask, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f));
    row.addView(this.makeSpacer());
    row.addView(askB, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
    row.addView(this.makeSpacer());
    row.addView(recapB, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
    LinearLayout pnl9 = this.panel;
    if (pnl9 == null) ViewErrorUtil.fail("panel");
    pnl9.addView(row);

    // ── screen reading
    LinearLayout actions = new LinearLayout(this.service);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setPadding(0, this.dp(8), 0, 0);
    actions.addView(this.makeActionButton("📷 Read my screen", false, new QuickActionListener(this, 3)),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
    LinearLayout pnl6 = this.panel;
    if (pnl6 == null) ViewErrorUtil.fail("panel");
    pnl6.addView(actions);

    // ── bottom handle
    LinearLayout bottomRow = new LinearLayout(this.service);
    bottomRow.setOrientation(LinearLayout.HORIZONTAL);
    // END right-aligns the handle in left-to-right layouts.
    bottomRow.setGravity(Gravity.END);
    TextView bottomHandle = new TextView(this.service);
    bottomHandle.setText("⤡");
    bottomHandle.setTextColor(-6646388);
    bottomHandle.setTextSize(16.0f);
    bottomHandle.setPadding(this.dp(14), this.dp(4), this.dp(4), 0);
    DragOrigin bd = new DragOrigin();
    DragOrigin bdBase = new DragOrigin();
    DragPointer bdX = new DragPointer();
    DragPointer bdY = new DragPointer();
    // The handle gets its own four holders, separate from the dot and panel drags, and is handled
    // by CollapseTouchListener.
    bottomHandle.setOnTouchListener(new CollapseTouchListener(bd, bdBase, bdX, this, bdY));
    bottomRow.addView(bottomHandle);
    LinearLayout pnl7 = this.panel;
    if (pnl7 == null) ViewErrorUtil.fail("panel");
    pnl7.addView(bottomRow);

    // ── panel layout params
    int panelW = this.dp(320);
    // WRAP_CONTENT makes the panel window's height follow its rows while its width stays at
    // 320dp.
    int panelH = ViewGroup.LayoutParams.WRAP_CONTENT;
    WindowManager.LayoutParams panelParams = new WindowManager.LayoutParams(panelW, panelH, this.overlayType,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    panelParams.gravity = Gravity.TOP | Gravity.START;
    panelParams.x = this.dp(16);
    // Same starting offsets as dotParams, so the panel first appears where the dot is.
    panelParams.y = this.dp(160);
    this.panelParams = panelParams;

    // Attach both views to the window; the panel starts hidden.
    LinearLayout pp = this.panel;
    // The panel is attached before the dot; after this, both windows stay attached and are
    // switched only by visibility.
    if (pp == null) ViewErrorUtil.fail("panel");
    WindowManager wm = this.windowManager;
    wm.addView(pp, panelParams);
    FrameLayout dd = this.dot;
    if (dd == null) ViewErrorUtil.fail("dot");
    WindowManager.LayoutParams dp2 = this.dotParams;
    if (dp2 == null) ViewErrorUtil.fail("dotParams");
    wm.addView(dd, dp2);
    LinearLayout pp2 = this.panel;
    if (pp2 == null) ViewErrorUtil.fail("panel");
    // Hidden after attaching, so the overlay starts out showing only the dot.
    pp2.setVisibility(View.GONE);
  }

  public final Button makeChipButton(String text, Function1 click) {
    // Chips are pill-shaped with 16dp corners, accent-colored text, a fixed translucent fill and a
    // 1dp outline; the Kotlin Function1 is wrapped in ChipClickListener with selector 0.
    Button chip = new Button(this.service);
    chip.setText(text);
    chip.setTextSize(12.0f);
    chip.setAllCaps(false);
    chip.setTextColor(this.accentColor);
    chip.setPadding(this.dp(12), this.dp(4), this.dp(12), this.dp(4));
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(348627290);
    bg.setCornerRadius(this.dp(16));
    int strokeW3 = this.dp(1);
    int strokeCol3 = 1439146330;
    bg.setStroke(strokeW3, strokeCol3);
    chip.setBackground(bg);
    chip.setOnClickListener(new ChipClickListener(0, click));
    return chip;
  }

  public final View makeSpacer() {
    View v = new View(this.service);
    // A fixed gap 8dp wide and 1px tall, used between chips and between action buttons.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(this.dp(8), 1);
    v.setLayoutParams(lp);
    return v;
  }

  public final int dp(int v) {
    // Scales by display density and truncates toward zero. At density 2.625, dp(14) is 36.75,
    // which becomes 36, and dp(56) is 147; at density 0.75, dp(1) gives 0.
    return (int) (v * this.service.getResources().getDisplayMetrics().density);
  }

  // Two rounded shapes side by side, each with a square bottom-left corner.
  public static LinearLayout makeWaveIcon(BubbleOverlay receiver, int sizeDp) {
    // At density 2.0 with sizeDp 15, sizePx is 30, barW is (int) 24.9 = 24, radius is 12 and the
    // second bar's left margin is 6px.
    int sizePx = receiver.dp(sizeDp);
    float size = sizePx;
    int barW = (int) (0.83f * size);
    float radius = barW / 2.0f;

    LinearLayout icon = new LinearLayout(receiver.service);
    icon.setOrientation(LinearLayout.HORIZONTAL);
    icon.setGravity(Gravity.CENTER);

    View b1 = BubbleOverlay.makeBar(receiver, radius);
    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(barW, sizePx);
    icon.addView(b1, lp1);

    View b2 = BubbleOverlay.makeBar(receiver, radius);
    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(barW, sizePx);
    lp2.leftMargin = (int) (size * 0.2f);
    icon.addView(b2, lp2);
    return icon;
  }

  public static final View makeBar(BubbleOverlay receiver, float radius) {
    View view = new View(receiver.service);
    GradientDrawable gd = new GradientDrawable();
    gd.setColor(-527382);
    // The radii come as x,y pairs in the order top-left, top-right, bottom-right, bottom-left; a
    // radius of half the bar width makes the top ends fully round.
    gd.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, 0.0f, 0.0f});
    view.setBackground(gd);
    return view;
  }

}
