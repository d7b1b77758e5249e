/*
 * Bridges a JavaScript app to native screen capture, system-audio capture, a floating bubble
 * overlay and picture-in-picture. Each capture function stores its promise in a field and opens
 * the MediaProjection consent screen. One shared activity-result handler then resolves that
 * promise and passes the granted token to ListeningService as a foreground service. The bubble,
 * listening-service and audio-state calls pass straight through to BubbleService, ListeningService
 * and SystemAudioController, and do nothing when there is no React context.
 */
package unnamed

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.sayblepip.BubbleService

class SystemAudioModule : Module() {
  /**
   * Each consent flow launches with its own code, so the result handler tells them apart by the
   * result's request code.
   */
  private val systemAudioRequestCode = 0x1C8F
  private val overlayRequestCode = 0x1C90
  private val captureScreenRequestCode = 0x1C91
  /**
   * Holds the captureScreen promise while its consent screen is open; a non-null value means a
   * request is in flight.
   */
  private var captureScreenPermission: Promise? = null
  /**
   * Plays the same role for system audio.
   */
  private var audioPermission: Promise? = null
  private val mainThread = Handler(Looper.getMainLooper())

  override fun definition() = ModuleDefinition {
    Name("SayblePip")

    Events("onBubbleAction", "onSystemUtterance", "onSystemAudioError")

    // Hands the module to what sends its events.
    OnCreate {
      BubbleService.module = this@SystemAudioModule
      SystemAudioController.module = this@SystemAudioModule
      SystemAudioController.pipSupported =
        appContext.reactContext?.packageManager?.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) == true
    }

    AsyncFunction("startSystemAudio") { promise: Promise ->
      if (SystemAudioController.startAudio()) {
        promise.resolve(true)
        return@AsyncFunction
      }
      // Ask for MediaProjection consent before starting system audio capture.
      val hostActivity = appContext.currentActivity
      // If a request is already pending or there is no foreground activity, it retries startAudio
      // and resolves with that outcome instead of opening a second consent screen.
      if (audioPermission != null || hostActivity == null) {
        promise.resolve(SystemAudioController.startAudio())
        return@AsyncFunction
      }
      audioPermission = promise
      // The consent activity is launched from the main thread.
      mainThread.post {
        val manager = hostActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        hostActivity.startActivityForResult(manager.createScreenCaptureIntent(), systemAudioRequestCode)
      }
    }

    Function("stopSystemAudio") {
      SystemAudioController.stopAudio()
    }

    Function("isSystemAudioOn") {
      SystemAudioController.isAudioRunning()
    }

    Function("startListenService") {
      val context = appContext.reactContext
      if (context != null) {
        ListeningService.start(context)
      }
    }

    Function("stopListenService") {
      val context = appContext.reactContext
      if (context != null) {
        context.startService(Intent(context, ListeningService::class.java).apply {
          action = ListeningService.actionStop
        })
      }
    }

    AsyncFunction("captureScreen") { promise: Promise ->
      val hostActivity = appContext.currentActivity
      // A concurrent request or a missing activity resolves null rather than false, so callers can
      // tell "not asked" apart from "denied".
      if (captureScreenPermission != null || hostActivity == null) {
        promise.resolve(null)
        return@AsyncFunction
      }
      captureScreenPermission = promise
      mainThread.post {
        val manager = hostActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        hostActivity.startActivityForResult(manager.createScreenCaptureIntent(), captureScreenRequestCode)
      }
    }

    OnActivityResult { _, payload ->
      if (payload.requestCode != systemAudioRequestCode && payload.requestCode != captureScreenRequestCode) return@OnActivityResult

      // Takes the promise of the flow that the request code names; this local reference stays
      // usable after its field is cleared below.
      val promise = if (payload.requestCode == systemAudioRequestCode) audioPermission else captureScreenPermission
      // Falls back to the React context when no activity is in the foreground as the result arrives.
      val hostActivity = appContext.currentActivity ?: appContext.reactContext

      if (payload.requestCode == systemAudioRequestCode) {
        audioPermission = null
        // Consent counts only when the result is RESULT_OK and the returned Intent is present; the
        // result code and Intent are forwarded to the service as the "code" and "data" extras.
        if (payload.resultCode == Activity.RESULT_OK && payload.data != null && hostActivity != null) {
          hostActivity.startForegroundService(Intent(hostActivity, ListeningService::class.java).apply {
            action = ListeningService.actionStartAudio
            putExtra("code", payload.resultCode)
            putExtra("data", payload.data)
          })
          promise?.resolve(true)
        } else {
          promise?.resolve(false)
        }
        return@OnActivityResult
      }

      // This point is reached only for captureScreen's request code.
      captureScreenPermission = null
      if (payload.resultCode == Activity.RESULT_OK && payload.data != null && hostActivity != null) {
        hostActivity.startForegroundService(Intent(hostActivity, ListeningService::class.java).apply {
          action = ListeningService.actionCapture
          putExtra("code", payload.resultCode)
          putExtra("data", payload.data)
        })
        promise?.resolve(true)
      } else {
        promise?.resolve(false)
      }
    }

    Function("canOverlay") {
      // Prefers a current activity that has a window; the React context is a fallback only below
      // Android M, and with neither the answer is false.
      val hostActivity = appContext.currentActivity?.takeIf { it.window != null }
        ?: appContext.reactContext?.takeIf { Build.VERSION.SDK_INT < Build.VERSION_CODES.M }
      hostActivity != null && Settings.canDrawOverlays(hostActivity)
    }

    Function("requestOverlayPermission") {
      val hostActivity = appContext.currentActivity
      // Opens the overlay settings page only when permission is missing; its result carries
      // overlayRequestCode, which the result handler ignores, so the outcome shows only through a
      // later canOverlay call.
      if (hostActivity != null && !Settings.canDrawOverlays(hostActivity)) {
        hostActivity.startActivityForResult(
          Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${appContext.reactContext?.packageName}")
          ),
          overlayRequestCode
        )
      }
    }

    Function("showBubble") {
      val context = appContext.reactContext
      if (context != null) {
        BubbleService.show(context)
      }
    }

    Function("hideBubble") {
      val context = appContext.reactContext
      if (context != null) {
        BubbleService.hide(context)
      }
    }

    Function("isBubbleVisible") {
      BubbleService.isRunning()
    }

    Function("bubbleLine") { line: String ->
      BubbleService.setLine(line)
    }

    Function("bubbleAnswer") { question: String, answer: String ->
      BubbleService.setAnswer(question, answer)
    }

    Function("bubbleStatus") { status: String ->
      BubbleService.setStatus(status)
    }

    Function("bubbleThinking") { on: Boolean ->
      BubbleService.setThinking(on)
    }

    Function("bubbleAccent") { color: String ->
      BubbleService.setAccent(color)
    }

    Function("bubbleModes") { labels: String, accents: String ->
      BubbleService.setModes(labels, accents)
    }

    Function("enterPip") {
      val hostActivity = appContext.currentActivity
      // Requires the controller's pipSupported flag, a current activity and Android O or later,
      // where PictureInPictureParams exists; otherwise the call does nothing.
      if (SystemAudioController.pipSupported && hostActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        hostActivity.enterPictureInPictureMode(
          PictureInPictureParams.Builder().build()
        )
      }
    }

    // Returns true so the JavaScript call always gets a value back.
    Function("setAutoEnter") { on: Boolean ->
      SystemAudioController.autoEnterEnabled = on
      true
    }

    OnUserLeavesActivity {
      val hostActivity = appContext.currentActivity
      if (SystemAudioController.autoEnterEnabled && SystemAudioController.pipSupported && hostActivity != null) {
        hostActivity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
      }
    }
  }
}
