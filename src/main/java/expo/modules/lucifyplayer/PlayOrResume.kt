/*
 * Starts or resumes the player. An ended queue is first rewound to its default position. An idle
 * or failed player is prepared again, because play alone does not reload media in those states.
 */
package expo.modules.lucifyplayer

import androidx.media3.common.Player

internal object PlayOrResume : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) {
        if (service.player.playbackState == Player.STATE_ENDED) {
            service.player.seekToDefaultPosition()
        }
        if (service.player.playerError != null || service.player.playbackState == Player.STATE_IDLE) {
            service.player.prepare()
        }
        service.player.play()
    }
}
