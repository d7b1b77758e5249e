/*
 * The start: the host's part for SystemAudioModule under Robolectric. It calls the functions
 * given in -Dcalls, as the app would, and prints each answer and each event:
 *   mvn -q test -Dtest=Example -Dcalls="showBubble;isBubbleVisible;bubbleLine|Hello;canOverlay"
 * Calls are split by ';' and a call's arguments by '|'; true and false go as booleans. A call
 * "consent|true" or "consent|false" answers the consent screen as the person would.
 */
package unnamed

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowAudioPolicyManager::class, ShadowScreenMirror::class])
class Example {
  @Test
  fun run() {
    val host = Host { name, body -> println("event $name $body") }
    for (call in System.getProperty("calls", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
      val parts = call.split("|")
      val args = parts.drop(1).map { it.toBooleanStrictOrNull() ?: it }
      if (parts[0] == "consent") {
        host.consent(args[0] == true)
      } else {
        host.module.call(parts[0], args) { println("${parts[0]} -> $it") }
        host.settle()
        shadowOf(host.activity).nextStartedActivity?.let { println("opened $it") }
      }
    }
    host.close()
  }
}
