/*
 * Maps the mode string to a Media3 repeat mode: "one" repeats the current item, "all" repeats the
 * whole queue, and any other string turns repeat off.
 */
package expo.modules.lucifyplayer

import androidx.media3.common.Player

internal class SetRepeatMode(
    private val mode: String,
) : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) {
        service.player.repeatMode = when (mode) {
            "one" -> Player.REPEAT_MODE_ONE
            "all" -> Player.REPEAT_MODE_ALL
            else -> Player.REPEAT_MODE_OFF
        }
    }
}
