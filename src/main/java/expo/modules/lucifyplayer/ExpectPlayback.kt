/*
 * Stateless function object that calls expectPlayback on the PlaybackService it receives.
 */
package expo.modules.lucifyplayer

internal object ExpectPlayback : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) = service.expectPlayback()
}
