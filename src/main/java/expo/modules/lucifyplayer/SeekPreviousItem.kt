/*
 * Stateless function object that moves the service's player to the previous media item.
 */
package expo.modules.lucifyplayer

internal object SeekPreviousItem : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) = service.player.seekToPreviousMediaItem()
}
