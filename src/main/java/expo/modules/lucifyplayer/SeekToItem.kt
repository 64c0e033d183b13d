package expo.modules.lucifyplayer

internal class SeekToItem(
    private val index: Int,
) : (PlaybackService) -> Unit {
    override fun invoke(it: PlaybackService) {
        // Indices at or past the item count are ignored; a seek starts at zero.
        if (index < it.player.mediaItemCount) {
            it.player.seekTo(index, 0L)
        }
    }
}
