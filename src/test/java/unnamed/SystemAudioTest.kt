/*
 * Robolectric tests for system-audio capture, screen capture and the listening service. They run
 * with native graphics and two shadows, so that the playback-capture policy registers and each
 * virtual display yields a frame. play scripts the PCM stream that ShadowAudioRecord hands out,
 * and Host grants or refuses consent. Each test then checks the events the module sends: utterance
 * durations, errors and screenshot files.
 */
package unnamed

import android.graphics.BitmapFactory
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowAudioPolicyManager::class, ShadowScreenMirror::class])
class SystemAudioTest {
  private val host = Host()

  @After
  fun tearDown() = host.close()

  /** Plays the given milliseconds of sound (positive) and quiet (negative), then quiet or a read error. */
  private fun play(vararg parts: Int, endWithError: Boolean = false): () -> Boolean {
    // Each millisecond is 16 samples, which matches the asserted 16000 Hz. A positive part becomes
    // a ±3000 square wave that flips every 4 samples, and a negative part becomes zeros. For
    // example, play(1000, -1000, 500) gives 16000 + 16000 + 8000 = 40000 samples.
    val pcm = parts.flatMap { ms -> List(Math.abs(ms) * 16) { i -> if (ms > 0) (if (i % 8 < 4) 3000 else -3000) else 0 } }
    // The capture thread advances this position and the test thread reads it, so it is atomic.
    val read = AtomicInteger()
    ShadowAudioRecord.setSourceProvider {
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
          val at = read.get()
          // Once the script is used up, each read sleeps 1 ms so the reader does not spin. It then
          // returns a negative error or a full buffer of zeros, which looks like endless quiet.
          if (at >= pcm.size) Thread.sleep(1)
          if (at >= pcm.size) return if (endWithError) -3 else size.also { data.fill(0, offset, offset + size) }
          // A read never runs past the script: a 4800-sample remainder read with size 1024 takes
          // five reads.
          val n = minOf(size, pcm.size - at)
          for (i in 0 until n) data[offset + i] = pcm[at + i].toShort()
          read.set(at + n)
          return n
        }
      }
    }
    // Turns true once every scripted sample has been handed out. Zeros padded after that are not
    // counted.
    return { read.get() >= pcm.size }
  }

  private fun waitFor(condition: () -> Boolean) {
    // Polls every 10 ms for up to 20 s, then asserts once more, so a timeout fails the test.
    val end = System.currentTimeMillis() + 20000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
    assertTrue(condition())
  }

  /**
   * Gives the durationMs of each utterance event, in the order the events were sent.
   */
  private fun utterances() = host.events.filter { it.first == "onSystemUtterance" }.map { it.second["durationMs"] }

  private fun startAudio() {
    host.call("startSystemAudio")
    host.consent(true)
  }

  @Test
  fun systemAudioAsksOnceThenSendsUtterances() {
    play(1000, -1000, 500)
    var answer: Any? = null
    // Calling the module with its own promise lets the test see that no answer arrives before
    // consent is given.
    host.module.call("startSystemAudio", emptyList()) { answer = it }
    host.settle()
    assertEquals(null, answer)
    host.consent(true)
    assertEquals(true, answer)
    assertEquals(true, host.call("isSystemAudioOn"))
    waitFor { utterances().size == 2 }
    // The 1000 ms quiet gap closes the first utterance, so the two sounds arrive separately as
    // 1000 and 500 ms.
    assertEquals(listOf(1000, 500), utterances())
    assertEquals(16000, host.events[0].second["sampleRate"])
    host.call("stopSystemAudio")
    assertEquals(false, host.call("isSystemAudioOn"))
    // A start after stop should answer true at once without starting another consent screen.
    assertEquals(true, host.call("startSystemAudio"))
    assertEquals(null, shadowOf(host.activity).nextStartedActivityForResult)
  }

  @Test
  fun deniedConsentResolvesFalse() {
    var answer: Any? = null
    host.module.call("startSystemAudio", emptyList()) { answer = it }
    host.settle()
    host.consent(false)
    assertEquals(false, answer)
    assertEquals(false, host.call("isSystemAudioOn"))
  }

  @Test
  fun listenServiceRunsInTheForeground() {
    host.call("startListenService")
    val service = host.services.getValue(ListeningService::class.java.name).get()
    assertNotNull(shadowOf(service).lastForegroundNotification)
    host.call("stopListenService")
    assertTrue(host.services.isEmpty())
  }

  @Test
  fun captureScreenSendsTheScreenshot() {
    var answer: Any? = null
    host.module.call("captureScreen", emptyList()) { answer = it }
    host.settle()
    // A second request made while consent is pending answers null.
    assertEquals(null, host.call("captureScreen"))
    host.consent(true)
    assertEquals(true, answer)
    val shot = host.events.single { it.second["action"] == "screenshot" }.second
    val bitmap = File(Uri.parse(shot["uri"] as String).path!!).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    assertEquals(host.app.resources.displayMetrics.widthPixels, bitmap.width)
    host.call("captureScreen")
    host.consent(false)
    // Refusing consent for the second capture adds no event, so the first screenshot is still the
    // only event.
    assertEquals(1, host.events.size)
  }

  @Test
  fun captureScreenWithoutAnActivityIsNotAsked() {
    host.module.appContext.currentActivity = null
    assertEquals(null, host.call("captureScreen"))
  }

  @Test
  fun theCapSplitsALongUtterance() {
    play(20000)
    startAudio()
    waitFor { utterances().size == 2 }
    // 20000 ms of continuous sound is cut at 15000 ms, which leaves 5000 ms for the second
    // utterance.
    assertEquals(listOf(15000, 5000), utterances())
  }

  @Test
  fun quietSendsNothing() {
    val done = play(-3000)
    startAudio()
    // Waits until all 3000 ms of quiet have been read, so an empty event list shows that the quiet
    // was processed and not skipped.
    waitFor(done)
    host.call("stopSystemAudio")
    assertTrue(host.events.isEmpty())
  }

  @Test
  fun aReadErrorEndsCaptureAfterTheRunningUtterance() {
    play(300, endWithError = true)
    startAudio()
    // The 300 ms utterance must arrive before the error, so a read error still sends the utterance
    // already running.
    waitFor { host.events.size == 2 }
    assertEquals(listOf(300), utterances())
    assertEquals("onSystemAudioError", host.events[1].first)
    assertEquals(false, host.call("isSystemAudioOn"))
  }
}
