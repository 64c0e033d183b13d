package expo.modules.lucifyplayer

internal object ApplyVolume : (PlaybackService) -> Unit {
    override fun invoke(it: PlaybackService) {
        // Reads the shared volume when run, not when queued.
        it.player.volume = PlayerHub.volume
    }
}
