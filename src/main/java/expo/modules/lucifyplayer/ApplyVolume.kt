/*
 * Copies the shared PlayerHub volume onto the service's player each time it is invoked.
 */
package expo.modules.lucifyplayer

internal object ApplyVolume : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) {
        service.player.volume = PlayerHub.volume
    }
}
