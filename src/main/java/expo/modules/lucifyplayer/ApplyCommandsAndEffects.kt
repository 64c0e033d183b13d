/*
 * Runnable bound to one service that calls applyCommands first, then applyAudioEffects.
 */
package expo.modules.lucifyplayer

internal class ApplyCommandsAndEffects(
    private val service: PlaybackService,
) : Runnable {
    override fun run() {
        service.applyCommands()
        service.applyAudioEffects()
    }
}
