/*
 * Runnable that calls browseChanged on the service it was built with.
 */
package expo.modules.lucifyplayer

internal class BrowseChangedTask(
    private val service: PlaybackService,
) : Runnable {
    override fun run() = service.browseChanged()
}
