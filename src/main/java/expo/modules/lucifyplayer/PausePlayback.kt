package expo.modules.lucifyplayer

internal object PausePlayback : (PlaybackService) -> Unit {
    override fun invoke(it: PlaybackService) {
        // Pending car-browse playback is cancelled before pausing, then the service is told.
        CarBrowse.cancelPlayback()
        it.player.pause()
        it.voicePaused()
    }
}
