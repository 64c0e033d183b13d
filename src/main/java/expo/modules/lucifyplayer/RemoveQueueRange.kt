/*
 * Removes items from start up to, but not including, end, then calls reindex and syncIndex and
 * saves resume state.
 */
package expo.modules.lucifyplayer

internal class RemoveQueueRange(
    private val start: Int,
    private val end: Int,
    private val module: LucifyPlayerModule,
) : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) {
        // Clamping end lets a range run past the queue: an end of 10 on a 6-item queue removes
        // through the last item.
        service.player.removeMediaItems(start, end.coerceAtMost(service.player.mediaItemCount))
        service.reindex()
        service.syncIndex()
        PlayerHub.saveResume(module.context)
    }
}
