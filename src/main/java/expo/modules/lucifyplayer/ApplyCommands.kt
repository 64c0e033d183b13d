/*
 * Stateless function object that calls applyCommands on the PlaybackService it receives.
 */
package expo.modules.lucifyplayer

internal object ApplyCommands : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) = service.applyCommands()
}
