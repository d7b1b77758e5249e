/*
 * Captures other apps' playback through the MediaProjection that ListeningService hands over, cuts
 * it at pauses into utterances and sends each to the app as onSystemUtterance. Also holds the
 * picture-in-picture flags that the module reads and sets.
 */
package unnamed

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.util.Base64
import expo.modules.kotlin.modules.Module
import java.nio.ByteBuffer
import java.nio.ByteOrder

object SystemAudioController {
  const val sampleRate = 16000
  /** A 20 ms frame counts as sound when its mean absolute amplitude reaches this. */
  private const val level = 500
  private const val pauseMs = 700
  private const val capMs = 15000
  private const val frame = sampleRate / 50

  var module: Module? = null
  var pipSupported = false
  var autoEnterEnabled = false
  /** Held until ListeningService stops, so a later start needs no new consent. */
  var projection: MediaProjection? = null
  private var recorder: AudioRecord? = null
  private var thread: Thread? = null
  @Volatile private var running = false

  fun startAudio(): Boolean {
    if (running) return true
    val p = projection ?: return false
    stopAudio()
    val rec = try {
      val config = AudioPlaybackCaptureConfiguration.Builder(p)
        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
        .addMatchingUsage(AudioAttributes.USAGE_GAME)
        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
        .build()
      AudioRecord.Builder()
        .setAudioPlaybackCaptureConfig(config)
        .setAudioFormat(AudioFormat.Builder().setSampleRate(sampleRate)
          .setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
        .setBufferSizeInBytes(sampleRate * 2)
        .build()
        .also {
          it.startRecording()
          check(it.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "the recorder did not start" }
        }
    } catch (e: Exception) {
      reportError("Could not start system audio: ${e.message}")
      return false
    }
    recorder = rec
    running = true
    thread = Thread { capture(rec) }.also { it.start() }
    return true
  }

  fun stopAudio() {
    running = false
    thread?.join()
    thread = null
    recorder?.let {
      it.stop()
      it.release()
    }
    recorder = null
  }

  fun isAudioRunning() = running

  fun reportError(message: String) {
    module?.sendEvent("onSystemAudioError", mapOf("message" to message))
  }

  private fun capture(rec: AudioRecord) {
    val buf = ShortArray(frame)
    val speech = ShortArray(sampleRate * capMs / 1000)
    // Samples held, and the end of the last loud frame among them.
    var size = 0
    var spoken = 0
    var n = 0
    while (running) {
      n = rec.read(buf, 0, frame)
      if (n < 0) break
      var sum = 0L
      for (i in 0 until n) sum += Math.abs(buf[i].toInt())
      val loud = n > 0 && sum / n >= level
      if (!loud && size == 0) continue
      System.arraycopy(buf, 0, speech, size, n)
      size += n
      if (loud) spoken = size
      // A pause ends the utterance; so does the cap, before the next frame would pass it.
      if (size - spoken >= sampleRate * pauseMs / 1000 || size + frame > speech.size) {
        send(speech, spoken)
        size = 0
        spoken = 0
      }
    }
    running = false
    send(speech, spoken)
    if (n < 0) reportError("System audio read failed: $n")
  }

  private fun send(speech: ShortArray, count: Int) {
    if (count == 0) return
    val bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
    bytes.asShortBuffer().put(speech, 0, count)
    module?.sendEvent("onSystemUtterance", mapOf(
      "audio" to Base64.encodeToString(bytes.array(), Base64.NO_WRAP),
      "sampleRate" to sampleRate,
      "durationMs" to count * 1000 / sampleRate
    ))
  }
}
