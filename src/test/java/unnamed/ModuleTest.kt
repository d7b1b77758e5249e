/*
 * Robolectric tests that call the module by function name through Host and check what happens on
 * the Android side. The overlay-permission settings screen should open only while ShadowSettings
 * reports that overlays are denied. enterPip should put the activity into picture-in-picture, and
 * setAutoEnter decides whether the leave-activity hook does the same.
 */
package unnamed

import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
  private val host = Host()

  @After
  fun tearDown() = host.close()

  @Test
  fun overlayPermissionIsAskedForOnlyWhenMissing() {
    ShadowSettings.setCanDrawOverlays(false)
    assertEquals(false, host.call("canOverlay"))
    host.call("requestOverlayPermission")
    // nextStartedActivity removes the start it returns, so the null check further down can only be
    // met by a start from the second request.
    val request = shadowOf(host.activity).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.action)
    assertEquals("package:${host.app.packageName}", request.dataString)

    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, host.call("canOverlay"))
    host.call("requestOverlayPermission")
    assertNull(shadowOf(host.activity).nextStartedActivity)
  }

  @Test
  fun enterPipPutsTheActivityInPictureInPicture() {
    host.call("enterPip")
    assertTrue(host.activity.isInPictureInPictureMode)
  }

  @Test
  fun autoEnterTakesEffectWhenThePersonLeaves() {
    // setAutoEnter is expected to answer true even when it turns auto-enter off.
    assertEquals(true, host.call("setAutoEnter", false))
    host.module.onUserLeavesActivity()
    assertFalse(host.activity.isInPictureInPictureMode)
    host.call("setAutoEnter", true)
    host.module.onUserLeavesActivity()
    assertTrue(host.activity.isInPictureInPictureMode)
  }
}
