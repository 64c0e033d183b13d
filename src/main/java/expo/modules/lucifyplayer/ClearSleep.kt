/*
 * Stateless function object that calls clearSleep on the PlaybackService it receives.
 */
package expo.modules.lucifyplayer

internal object ClearSleep : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) = service.clearSleep()
}
