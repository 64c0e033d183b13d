/*
 * Stateless function object that moves the service's player to the next media item.
 */
package expo.modules.lucifyplayer

internal object SeekNextItem : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) = service.player.seekToNextMediaItem()
}
