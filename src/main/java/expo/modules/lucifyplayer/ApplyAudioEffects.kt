/*
 * Stateless function object that calls applyAudioEffects on the PlaybackService it receives.
 */
package expo.modules.lucifyplayer

internal object ApplyAudioEffects : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) = service.applyAudioEffects()
}
