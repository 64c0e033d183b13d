/*
 * Seeks to the start of the item at index, and does nothing when index is at or beyond the item
 * count.
 */
package expo.modules.lucifyplayer

internal class SeekToItem(
    private val index: Int,
) : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) {
        if (index < service.player.mediaItemCount) {
            service.player.seekTo(index, 0L)
        }
    }
}
