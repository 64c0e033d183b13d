package expo.modules.lucifyplayer

/**
 * Stateless singleton command that delegates straight to the service.
 */
internal object ExpectPlayback : (PlaybackService) -> Unit {
    override fun invoke(it: PlaybackService) = it.expectPlayback()
}
