/*
 * Turns a widget button's broadcast into a player command and hands it to PlayerHub.run; an
 * unknown or missing action returns without running anything.
 */
package expo.modules.lucifyplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Runs a widget button's command: Widgets.ACTION_PREFIX plus toggle, previous, next, back or forward. */
class WidgetActions : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Toggle is chosen by Widgets.playWhenReady at receipt: true pauses. Back negates the length:
    // backwardSeconds 15 gives skipBy(-15).
    val command: (PlaybackService) -> Unit = when (intent.action?.removePrefix(Widgets.ACTION_PREFIX)) {
      "toggle" -> if (Widgets.playWhenReady) PausePlayback else PlayOrResume
      "previous" -> SeekPreviousItem
      "next" -> SeekNextItem
      "back" -> { service -> service.skipBy(-PlayerHub.backwardSeconds) }
      "forward" -> { service -> service.skipBy(PlayerHub.forwardSeconds) }
      else -> return
    }
    PlayerHub.run(context, command)
  }
}
