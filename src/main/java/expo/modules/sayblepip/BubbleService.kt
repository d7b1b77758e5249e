/*
 * The Service behind the floating bubble. It builds a BubbleOverlay, sends each thing the person
 * does there to the app as an onBubbleAction event, and takes the app's content and look calls,
 * which change the views on the main thread and do nothing while no bubble is shown.
 */
package expo.modules.sayblepip

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.TextView
import expo.modules.kotlin.modules.Module
import unnamed.BubbleOverlay
import unnamed.ModeItem
import unnamed.UiAction

/**
 * The companion's calls reach the bubble only through instance, which is set at the end of
 * onCreate and cleared in onDestroy, so they act on the service that currently has windows.
 */
class BubbleService : Service() {
  /**
   * Set once in onCreate after every callback is wired, and null again after onDestroy; the
   * private setter keeps it replaceable only here.
   */
  var overlay: BubbleOverlay? = null
    private set
  /**
   * Lowercased mode name to accent string, filled by setModes; "Sales,Demo" with "#FF0000,#0000FF"
   * gives sales→#FF0000 and demo→#0000FF.
   */
  private val modeAccents = HashMap<String, String>()

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    val o = BubbleOverlay(this)
    o.buildUi()
    o.onOpenAction = UiAction { send("open") }
    // The app hears "close" first; hide then stops this service, which leads to onDestroy removing
    // both windows.
    o.onCloseAction = UiAction { send("close"); hide(this) }
    o.onRefreshAction = UiAction { send("refresh") }
    o.onSettingsAction = UiAction { send("settings") }
    o.onAskAction = UiAction { send("ask") }
    o.onRecapAction = UiAction { send("recap") }
    o.onScreenAction = UiAction { send("screen") }
    o.onCopyAction = UiAction { send("copy") }
    o.onLangSelect = { code: Any? -> send("lang", code) }
    // key.toString() matches the lowercased keys that setModes stores, so a mode with no colour of
    // its own keeps the current accent.
    o.onModeSelect = { key: Any? -> send("mode", key); modeAccents[key.toString()]?.let { applyAccent(o, it) } }
    overlay = o
    instance = this
  }

  override fun onDestroy() {
    overlay?.let {
      // Both windows come off the window manager; BubbleTest expects no bubble windows after
      // hideBubble.
      it.windowManager.removeView(it.panel)
      it.windowManager.removeView(it.dot)
    }
    overlay = null
    instance = null
    super.onDestroy()
  }

  /**
   * A null value leaves "value" out of the map, so the event carries only "action"; with no module
   * set, nothing is sent.
   */
  private fun send(action: String, value: Any? = null) {
    module?.sendEvent("onBubbleAction", if (value == null) mapOf("action" to action) else mapOf("action" to action, "value" to value))
  }

  /**
   * Color.parseColor throws IllegalArgumentException on an unparseable string, before any view is
   * changed. Every themedViews entry is cast to TextView, and the "What to say" background must be
   * a GradientDrawable.
   */
  private fun applyAccent(o: BubbleOverlay, color: String) {
    o.accentColor = Color.parseColor(color)
    for (view in o.themedViews) (view as TextView).setTextColor(o.accentColor)
    o.langBtn.setTextColor(o.accentColor)
    o.modeBtn.setTextColor(o.accentColor)
    o.dotBackground.setStroke(o.dp(2), o.accentColor)
    (o.whatToSayBtn.background as GradientDrawable).setColor(o.accentColor)
  }

  companion object {
    /** The module the events go to; set when the host creates it. */
    var module: Module? = null
    private var instance: BubbleService? = null

    fun show(context: Context) {
      context.startService(Intent(context, BubbleService::class.java))
    }

    fun hide(context: Context) {
      context.stopService(Intent(context, BubbleService::class.java))
    }

    fun isRunning() = instance != null

    /**
     * Posted to the main looper, so callers on any thread are fine; instance and overlay are read
     * when the block runs, so a call queued just before hide does nothing.
     */
    private fun onBubble(block: BubbleService.(BubbleOverlay) -> Unit) {
      Handler(Looper.getMainLooper()).post {
        instance?.let { service -> service.overlay?.let { service.block(it) } }
      }
    }

    fun setLine(line: String) = onBubble { it.transcriptView.text = line }

    fun setAnswer(question: String, answer: String) = onBubble {
      it.answerView.text = answer
      if (question.isNotEmpty()) it.answerLabel.text = question
    }

    fun setStatus(text: String) = onBubble { it.listeningLabel.text = text }

    fun setThinking(on: Boolean) = onBubble { it.whatToSayBtn.text = if (on) "Thinking…" else "What to say" }

    fun setAccent(color: String) = onBubble { applyAccent(it, color) }

    /**
     * "Sales,Demo" gives ModeItem("sales","Sales") and ModeItem("demo","Demo"); colours pair by
     * position, and extra colours are ignored.
     */
    fun setModes(labels: String, accents: String) = onBubble { o ->
      val names = labels.split(",").map { it.trim() }
      val colors = accents.split(",").map { it.trim() }
      o.modes = names.map { ModeItem(it.lowercase(), it) }
      modeAccents.clear()
      names.forEachIndexed { i, name -> colors.getOrNull(i)?.let { modeAccents[name.lowercase()] = it } }
      // Back to the first mode without sending an event or applying its accent; the next chip
      // click moves to index 1.
      o.modeIndex = 0
      o.modeBtn.text = names[0]
    }
  }
}
