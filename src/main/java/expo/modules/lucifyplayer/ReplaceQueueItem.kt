/*
 * Replaces the item at index with one built by Media.toMediaItem. Indexes at or past the item
 * count are skipped, and resume state is saved in either case.
 */
package expo.modules.lucifyplayer

internal class ReplaceQueueItem(
    private val index: Int,
    private val raw: Map<String, Any>,
    private val module: LucifyPlayerModule,
) : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) {
        if (index < service.player.mediaItemCount) {
            service.player.replaceMediaItem(index, Media.toMediaItem(raw, index))
        }
        PlayerHub.saveResume(module.context)
    }
}
