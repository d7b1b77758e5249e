/*
 * Stand-in for Expo's module API: the promise that answers a JavaScript call.
 */
package expo.modules.kotlin

fun interface Promise {
  fun resolve(value: Any?)
}
