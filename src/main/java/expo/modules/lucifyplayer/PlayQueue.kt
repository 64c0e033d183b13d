/*
 * Cancels CarBrowse playback, then passes the items and position to setQueue. The queue starts at
 * startIndex, or at index 0 when startIndex is null.
 */
package expo.modules.lucifyplayer

internal class PlayQueue(
    private val items: List<Map<String, Any?>>,
    private val startIndex: Int?,
    private val position: Double,
) : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) {
        CarBrowse.cancelPlayback()
        service.setQueue(items, startIndex ?: 0, position)
    }
}
