/*
 * Function object that calls sleepAfterItem on the service with the stored item index.
 */
package expo.modules.lucifyplayer

internal class SleepAfterItem(
    private val index: Int,
) : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) = service.sleepAfterItem(index)
}
