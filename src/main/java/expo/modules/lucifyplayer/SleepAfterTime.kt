/*
 * Function object that passes the stored seconds and fadeOutSeconds to the service's
 * sleepAfterTime.
 */
package expo.modules.lucifyplayer

internal class SleepAfterTime(
    private val seconds: Double,
    private val fadeOutSeconds: Int,
) : (PlaybackService) -> Unit {
    override fun invoke(service: PlaybackService) = service.sleepAfterTime(seconds, fadeOutSeconds)
}
