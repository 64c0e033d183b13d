package expo.modules.lucifyplayer

internal class SetShuffle(
    private val enabled: Boolean,
) : (PlaybackService) -> Unit {
    override fun invoke(it: PlaybackService) {
        // Changes play order only; queue contents stay unchanged.
        it.player.shuffleModeEnabled = enabled
    }
}
