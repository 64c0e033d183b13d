/*
 * Converts seconds to truncated milliseconds, for example 1.2345 to 1234, and passes them to
 * seekInCurrent.
 */
package expo.modules.lucifyplayer

internal class SeekToSeconds(
    private val seconds: Double,
) : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) = service.seekInCurrent((seconds * 1000).toLong())
}
