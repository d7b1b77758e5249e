/*
 * Stand-in for Expo's module API: the definition a module builds in definition(). Functions are
 * kept by name and answer through a promise; the lifecycle blocks are kept for the host.
 */
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.Promise

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name = ""
  val events = ArrayList<String>()
  val functions = HashMap<String, (List<Any?>, Promise) -> Unit>()
  var onCreate: (() -> Unit)? = null
  var onUserLeavesActivity: (() -> Unit)? = null
  var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { _, promise -> promise.resolve(body().takeUnless { it == Unit }) }
  }

  fun <P0, R> Function(name: String, body: (P0) -> R) {
    // Unlike Expo, which converts each argument to the declared type and rejects a call with the
    // wrong argument count, this stub casts unchecked and never counts arguments.
    functions[name] = { args, promise -> promise.resolve(body(args[0] as P0).takeUnless { it == Unit }) }
  }

  fun <P0, P1, R> Function(name: String, body: (P0, P1) -> R) {
    functions[name] = { args, promise -> promise.resolve(body(args[0] as P0, args[1] as P1).takeUnless { it == Unit }) }
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    functions[name] = { _, promise -> body(promise) }
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnUserLeavesActivity(body: () -> Unit) {
    onUserLeavesActivity = body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult = body
  }
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)
