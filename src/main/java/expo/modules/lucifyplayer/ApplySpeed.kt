/*
 * Replaces the service player's playback parameters with new ones built from the stored speed; the
 * single-argument PlaybackParameters constructor leaves pitch at its default of 1.
 */
package expo.modules.lucifyplayer

import androidx.media3.common.PlaybackParameters

internal class ApplySpeed(
    private val speed: Float,
) : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) {
        service.player.playbackParameters = PlaybackParameters(speed)
    }
}
