/*
 * Stateless function object that calls prepare on the player of the service it receives.
 */
package expo.modules.lucifyplayer

internal object PreparePlayback : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) = service.player.prepare()
}
