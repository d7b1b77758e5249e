/*
 * Stand-in for Expo's module API: what the host gives a module, the app's context and the
 * activity in front.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, var currentActivity: Activity? = null)
