/*
 * Stand-in for Expo's module API: a native module. The host creates it with create(), calls its
 * functions by name, hands it activity results and the user leaving the activity, and listens to
 * the events it sends.
 */
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext
  var eventListener: ((String, Map<String, Any?>) -> Unit)? = null
  private lateinit var definition: ModuleDefinitionBuilder

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>) {
    eventListener?.invoke(name, body)
  }

  fun create(context: AppContext) {
    appContext = context
    definition = definition()
    definition.onCreate?.invoke()
  }

  fun call(name: String, args: List<Any?>, promise: Promise) {
    definition.functions.getValue(name)(args, promise)
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    definition.onActivityResult?.invoke(activity, OnActivityResultPayload(requestCode, resultCode, data))
  }

  fun onUserLeavesActivity() {
    definition.onUserLeavesActivity?.invoke()
  }
}
