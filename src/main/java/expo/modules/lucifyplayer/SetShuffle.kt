/*
 * Turns the service player's shuffle mode on or off according to the stored flag.
 */
package expo.modules.lucifyplayer

internal class SetShuffle(
    private val enabled: Boolean,
) : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) {
        service.player.shuffleModeEnabled = enabled
    }
}
