/*
 * Does the host's and the device's part for SystemAudioModule under Robolectric, for the tests and
 * the example: a host activity, the module created through the Expo stand-in, calls answered as the
 * app sees them, the events it sends, services created and ended as Android would, and the consent
 * screen answered with a projection that may capture audio.
 */
package unnamed

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import expo.modules.kotlin.AppContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Host(val onEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val app = activity.application
  val module = SystemAudioModule()
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  val services = HashMap<String, ServiceController<out Service>>()

  init {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
    module.eventListener = { name, body ->
      events += name to body
      onEvent(name, body)
    }
    module.create(AppContext(app, activity))
  }

  /** Calls a module function as the app would; answers what its promise resolved with. */
  fun call(name: String, vararg args: Any?): Any? {
    var answer: Any? = "(no answer yet)"
    module.call(name, args.toList()) { answer = it }
    settle()
    return answer
  }

  /** Runs the main thread's queue and the services that calls started or stopped. */
  fun settle() {
    val shadow = shadowOf(app)
    do {
      shadowOf(Looper.getMainLooper()).idle()
      var changed = false
      shadow.nextStartedService?.let { intent ->
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Service>
        services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, 1)
        changed = true
      }
      shadow.nextStoppedService?.let { services.remove(it.component!!.className)?.destroy(); changed = true }
      services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy(); changed = changed || it } }
    } while (changed)
  }

  /** Answers the consent screen that the module opened, as the person would. */
  fun consent(granted: Boolean) {
    val request = shadowOf(activity).nextStartedActivityForResult
    module.onActivityResult(activity, request.requestCode,
      if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, if (granted) projectionToken() else null)
    settle()
  }

  /** Ends what the module left running, so that the next test starts clean. */
  fun close() {
    services.values.forEach { it.destroy() }
    SystemAudioController.stopAudio()
    SystemAudioController.projection = null
  }

  private fun projectionToken(): Intent {
    val binder = Binder()
    val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
      when (method.returnType) {
        java.lang.Boolean.TYPE -> true
        Integer.TYPE -> 0
        else -> if (method.name == "asBinder") binder else null
      }
    } as IMediaProjection
    binder.attachInterface(projection, "android.media.projection.IMediaProjection")
    return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
  }
}
