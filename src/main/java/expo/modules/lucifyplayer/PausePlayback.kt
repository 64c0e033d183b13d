/*
 * Cancels CarBrowse playback, pauses the player, and then reports the pause through voicePaused.
 */
package expo.modules.lucifyplayer

internal object PausePlayback : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) {
        CarBrowse.cancelPlayback()
        service.player.pause()
        service.voicePaused()
    }
}
