/*
 * Foreground service that keeps listening while the app is in the background. Given the consent
 * result as the "code" and "data" extras, it obtains the MediaProjection and either starts system
 * audio or grabs one frame of the screen; the projection is then kept by SystemAudioController.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.File

class ListeningService : Service() {
  companion object {
    /**
     * An intent with no action, which is what start sends, falls to the microphone branch.
     */
    const val actionStop = "unnamed.ListeningService.STOP"
    const val actionStartAudio = "unnamed.ListeningService.START_AUDIO"
    const val actionCapture = "unnamed.ListeningService.CAPTURE"

    /**
     * Each branch except stop calls foreground first, since a service started this way must soon
     * call startForeground.
     */
    fun start(context: Context) {
      context.startForegroundService(Intent(context, ListeningService::class.java))
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      actionStop -> {
        // The audio thread is stopped and joined before the projection it records from is stopped;
        // then the notification is removed and the service stops itself.
        SystemAudioController.stopAudio()
        SystemAudioController.projection?.stop()
        SystemAudioController.projection = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
      }
      actionStartAudio -> {
        // The service is in the foreground with the media projection type before the projection is
        // obtained. Audio is started only if a projection came back.
        foreground(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        if (project(intent) != null) SystemAudioController.startAudio()
      }
      actionCapture -> {
        foreground(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        project(intent)?.let { capture(it) }
      }
      else -> foreground(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    }
    // Not recreated after the process is killed; the projection consent would be gone anyway.
    return START_NOT_STICKY
  }

  /**
   * Creating a channel that already exists changes nothing, and id 1 means each call replaces the
   * same notification.
   */
  private fun foreground(type: Int) {
    val manager = getSystemService(NotificationManager::class.java)!!
    manager.createNotificationChannel(NotificationChannel("listening", "Listening", NotificationManager.IMPORTANCE_LOW))
    val notification = Notification.Builder(this, "listening")
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentTitle("Listening")
      .build()
    startForeground(1, notification, type)
  }

  /**
   * A missing "data" extra or a throwing getMediaProjection both end up as null and one
   * onSystemAudioError event.
   */
  private fun project(intent: Intent): MediaProjection? {
    val data = intent.getParcelableExtra("data", Intent::class.java)
    val manager = getSystemService(MediaProjectionManager::class.java)!!
    val projection = data?.let {
      runCatching { manager.getMediaProjection(intent.getIntExtra("code", 0), it) }.getOrNull()
    }
    if (projection == null) {
      SystemAudioController.reportError("Could not obtain the screen capture")
      return null
    }
    // Android 14 wants the callback before any capture.
    projection.registerCallback(object : MediaProjection.Callback() {
      // The equality check keeps a projection that was replaced, and so stopped below, from
      // stopping audio on its successor.
      override fun onStop() {
        if (SystemAudioController.projection == projection) {
          SystemAudioController.stopAudio()
          SystemAudioController.projection = null
        }
      }
    }, Handler(Looper.getMainLooper()))
    // Only one projection runs at a time: audio moves over to the new one.
    val audioOn = SystemAudioController.isAudioRunning()
    SystemAudioController.stopAudio()
    SystemAudioController.projection?.stop()
    SystemAudioController.projection = projection
    if (audioOn) SystemAudioController.startAudio()
    return projection
  }

  /**
   * Mirrors the screen into an ImageReader at display size, takes the first image, then releases
   * the display and closes the reader, so each call yields a single frame.
   */
  private fun capture(projection: MediaProjection) {
    val metrics = resources.displayMetrics
    val width = metrics.widthPixels
    val height = metrics.heightPixels
    val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
    var display: VirtualDisplay? = null
    reader.setOnImageAvailableListener({ r ->
      val image = r.acquireNextImage() ?: return@setOnImageAvailableListener
      val plane = image.planes[0]
      // Rows can be padded, so the width comes from the stride: rowStride 4352 with pixelStride 4
      // gives 1088 px, which is cropped back to 1080 when the JPEG is written.
      val bitmap = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, height, Bitmap.Config.ARGB_8888)
      bitmap.copyPixelsFromBuffer(plane.buffer)
      image.close()
      // The listener runs later on the main looper, after createVirtualDisplay has set display.
      display?.release()
      r.close()
      val file = File(cacheDir, "screen-${System.currentTimeMillis()}.jpg")
      file.outputStream().use { Bitmap.createBitmap(bitmap, 0, 0, width, height).compress(Bitmap.CompressFormat.JPEG, 90, it) }
      SystemAudioController.module?.sendEvent("onBubbleAction", mapOf("action" to "screenshot", "uri" to Uri.fromFile(file).toString()))
    }, Handler(Looper.getMainLooper()))
    display = projection.createVirtualDisplay("capture", width, height, metrics.densityDpi,
      DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, null)
  }
}
