/*
 * Robolectric tests that drive the bubble through Host.call the way the app would, then check the
 * overlay's views, the window manager's windows and the onBubbleAction events Host recorded.
 * show() starts the service and takes its overlay from Host's service controllers. Each call
 * depends on Host.settle running the main looper, so the blocks that BubbleService.onBubble posts
 * and any service starts or stops have finished before the asserts. tearDown closes the Host so
 * that no service, audio thread or projection carries over into the next test.
 */
package unnamed

import android.content.ClipboardManager
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import expo.modules.sayblepip.BubbleService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class BubbleTest {
  /**
   * JUnit builds a new test instance for each test, so each test gets its own Host.
   */
  private val host = Host()

  @After
  fun tearDown() = host.close()

  private fun show(): BubbleOverlay {
    host.call("showBubble")
    return (host.services.getValue(BubbleService::class.java.name).get() as BubbleService).overlay!!
  }

  /**
   * The activity's decor view is removed, leaving only the bubble's windows, in the order they
   * were added.
   */
  private fun windows(o: BubbleOverlay) = Shadow.extract<ShadowWindowManagerImpl>(o.windowManager).views - host.activity.window.decorView

  private fun actions() = host.events.filter { it.first == "onBubbleAction" }.map { it.second["action"] to it.second["value"] }

  /**
   * FIND_VIEWS_WITH_TEXT matches by contained text, ignoring case, and the first match is clicked.
   */
  private fun tap(o: BubbleOverlay, text: String) {
    val found = ArrayList<View>()
    o.panel.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    found[0].performClick()
    host.settle()
  }

  /**
   * Each pair is an action and one coordinate used for both x and y, so a move to 100f is 100
   * along each axis.
   */
  private fun touch(view: View, vararg moves: Pair<Int, Float>) {
    for ((action, x) in moves) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, x, 0))
    host.settle()
  }

  @Test
  fun showAndHideTheBubble() {
    val o = show()
    assertEquals(true, host.call("isBubbleVisible"))
    // The panel window is added before the dot, and only the dot starts out visible.
    assertEquals(listOf(o.panel, o.dot), windows(o))
    assertEquals(View.VISIBLE, o.dot.visibility)
    assertEquals(View.GONE, o.panel.visibility)
    host.call("hideBubble")
    assertEquals(false, host.call("isBubbleVisible"))
    assertTrue(windows(o).isEmpty())
  }

  @Test
  fun contentCallsChangeThePanel() {
    val o = show()
    host.call("bubbleLine", "They asked about price")
    host.call("bubbleAnswer", "Price?", "It starts at ten")
    host.call("bubbleStatus", "paused")
    host.call("bubbleThinking", true)
    assertEquals("They asked about price", o.transcriptView.text.toString())
    assertEquals("Price?", o.answerLabel.text.toString())
    assertEquals("It starts at ten", o.answerView.text.toString())
    assertEquals("paused", o.listeningLabel.text.toString())
    assertEquals("Thinking…", o.whatToSayBtn.text.toString())
  }

  @Test
  fun lookCallsRetintAndPickedModesApplyTheirAccent() {
    val o = show()
    host.call("bubbleAccent", "#00FF00")
    assertEquals(Color.GREEN, o.answerLabel.currentTextColor)
    assertEquals(Color.GREEN, o.modeBtn.currentTextColor)
    host.call("bubbleModes", "Sales,Demo", "#FF0000,#0000FF")
    assertEquals("Sales", o.modeBtn.text.toString())
    // One click steps to "Demo", sends "demo" and applies its blue; accent and mode calls send no
    // events.
    o.modeBtn.performClick()
    assertEquals("Demo", o.modeBtn.text.toString())
    assertEquals(Color.BLUE, o.answerLabel.currentTextColor)
    assertEquals(listOf("mode" to "demo"), actions())
  }

  @Test
  fun eachControlReachesTheApp() {
    val o = show()
    touch(o.dot, MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_UP to 0f)
    assertEquals(View.VISIBLE, o.panel.visibility)
    assertEquals(View.GONE, o.dot.visibility)
    // Each tap is expected to send, in order: refresh, settings, ask, recap and screen.
    for (text in listOf("↻", "⤢", "Ask", "Recap", "Read my screen")) tap(o, text)
    o.whatToSayBtn.performClick()
    tap(o, "copy")
    o.langBtn.performClick()
    tap(o, "▾")
    val clip = host.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
    assertEquals(o.answerView.text.toString(), clip.getItemAt(0).text.toString())
    val width = o.panelParams.width
    val bottomHandle = ArrayList<View>().also { o.panel.findViewsWithText(it, "⤡", View.FIND_VIEWS_WITH_TEXT) }[0]
    // A 40 px drag on the foot handle widens the panel by 40; the answer's new height must also
    // reach the scroll view's params.
    touch(bottomHandle, MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 40f)
    assertEquals(width + 40, o.panelParams.width)
    assertEquals(o.answerHeight, o.answerScroll.layoutParams.height)
    tap(o, "✕")
    assertEquals(listOf("open" to null, "refresh" to null, "settings" to null, "ask" to null, "recap" to null,
      "screen" to null, "refresh" to null, "copy" to null, "lang" to "en", "mode" to "interview", "close" to null), actions())
    assertEquals(false, host.call("isBubbleVisible"))
  }

  @Test
  fun aDragMovesWithoutOpeningAndATapOnTheAnswerFolds() {
    val o = show()
    val x = o.dotParams.x
    // The 100 px drag passes the slop, so the dot moves and the panel stays closed.
    touch(o.dot, MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_UP to 100f)
    assertEquals(x + 100, o.dotParams.x)
    assertEquals(View.GONE, o.panel.visibility)
    // A tap without movement opens the panel at the dot's new x.
    touch(o.dot, MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_UP to 0f)
    assertEquals(x + 100, o.panelParams.x)
    // The panel's first child is the top row, and dragging it moves only the panel.
    touch(o.panel.getChildAt(0), MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to -50f)
    assertEquals(x + 50, o.panelParams.x)
    assertEquals(x + 100, o.dotParams.x)
    // Tapping the answer folds the panel back to the dot and sends no event; only the earlier
    // "open" is recorded.
    o.answerView.performClick()
    assertEquals(View.GONE, o.panel.visibility)
    assertEquals(View.VISIBLE, o.dot.visibility)
    assertEquals(listOf("open" to null), actions())
  }

  @Test
  fun chipsWrapRound() {
    val o = show()
    // Three language clicks come back to the first entry; four mode clicks end on "Closer".
    repeat(3) { o.langBtn.performClick() }
    repeat(4) { o.modeBtn.performClick() }
    assertEquals("\uD83C\uDF10 Auto", o.langBtn.text.toString())
    assertEquals("Closer", o.modeBtn.text.toString())
    assertEquals(listOf("en", "es", "auto", "interview", "meeting", "support", "closer"), actions().map { it.second })
  }

  @Test
  fun collapseBeforeBuildUiFails() {
    // The overlay is built without buildUi, so collapse reaches a view that has not been made and
    // throws.
    val overlay = BubbleOverlay(Robolectric.buildService(BubbleService::class.java).get())
    assertThrows(BubbleStateException::class.java) { overlay.collapse() }
  }
}
