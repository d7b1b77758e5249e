/*
 * Test-only: the device's screen mirroring, which posts one frame to each virtual display's surface
 * as the display is made.
 */
package unnamed;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.hardware.display.VirtualDisplayConfig;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplayManagerGlobal;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Listed in SystemAudioTest's Config shadows, this wraps virtual display creation so that each new
 * display's surface already holds one frame.
 */
@Implements(DisplayManagerGlobal.class)
public final class ShadowScreenMirror extends ShadowDisplayManagerGlobal {
  /**
   * Robolectric injects the shadowed instance here, and the reflector needs it to reach the real
   * method.
   */
  @RealObject private DisplayManagerGlobal real;

  @Implementation
  protected VirtualDisplay createVirtualDisplayWrapper(VirtualDisplayConfig config, IVirtualDisplayCallback callback, int id) {
    // The Direct reflector runs the unshadowed method, because calling
    // real.createVirtualDisplayWrapper here would re-enter this shadow.
    VirtualDisplay display = reflector(Real.class, this.real).createVirtualDisplayWrapper(config, callback, id);
    Surface surface = config.getSurface();
    // Locking the whole surface and posting the untouched canvas queues one frame, so whatever
    // reads the surface gets a frame without real mirroring.
    surface.unlockCanvasAndPost(surface.lockCanvas(null));
    return display;
  }

  @ForType(DisplayManagerGlobal.class)
  interface Real {
    @Direct
    VirtualDisplay createVirtualDisplayWrapper(VirtualDisplayConfig config, IVirtualDisplayCallback callback, int id);
  }
}
