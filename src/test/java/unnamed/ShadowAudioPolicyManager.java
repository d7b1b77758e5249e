/*
 * Test-only: the device's audio policy, which accepts the playback-capture policy that
 * AudioRecord registers.
 */
package unnamed;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public final class ShadowAudioPolicyManager extends ShadowAudioManager {
  @Implementation
  protected static int registerAudioPolicyStatic(AudioPolicy policy) {
    policy.setRegistration("test-policy");
    return 0;
  }
}
