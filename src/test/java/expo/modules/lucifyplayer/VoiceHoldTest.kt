/*
 * Drives the playback service's voice hold through the host. A voice search or holdForVoice puts
 * the spoken words in the foreground notification. PlayerNote events named voice_hold and
 * voice_hold_end mark each hold's start and its end, with a reason. Each test gets a fresh
 * ExpoHost and clears Hub's state afterwards.
 */
package expo.modules.lucifyplayer

import android.app.NotificationManager
import android.app.SearchManager
import android.content.Intent
import android.os.Looper
import androidx.core.app.NotificationCompat
import expo.modules.host.ExpoHost
import expo.modules.host.Services
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceHoldTest {
  private val host = ExpoHost().start()
  private fun call(function: String, vararg args: Any?) = host.call("LucifyPlayer", function, *args)
  private val service get() = Services.get(PlaybackService::class.java)!!

  @After fun close() {
    host.close()
    Hub.reset()
  }

  private fun notes(name: String) = host.events("PlayerNote").filter { it["name"] == name }

  /**
   * A hold counts as open once starts outnumber ends, and waiting on that keeps the next step from
   * racing the service.
   */
  private fun hold(words: String) {
    PlaybackService.holdForVoice(host.app, words)
    host.until { notes("voice_hold").size > notes("voice_hold_end").size }
  }

  @Test fun `J14 a voice search reaches JS as RemoteSearch while the service holds the foreground`() {
    val intent = Intent("android.media.action.MEDIA_PLAY_FROM_SEARCH").putExtra(SearchManager.QUERY, "lady of the lake")
    // The activity only hands the query on and then finishes at once.
    val activity = Robolectric.buildActivity(VoiceSearchActivity::class.java, intent).create().get()
    assertTrue(activity.isFinishing)
    host.until { host.events("RemoteSearch").isNotEmpty() }
    assertEquals("lady of the lake", host.events("RemoteSearch").single()["query"])
    assertEquals(true, notes("voice_hold").single()["ok"])
    val shown = shadowOf(service).lastForegroundNotification
    assertEquals("lady of the lake", shown.extras.getString(NotificationCompat.EXTRA_TITLE))
  }

  @Test fun `J19 the media notification while playing, and the voice notification until playback, a pause or the timeout`() {
    call("setQueue", listOf(Tracks.item(host.app.cacheDir, "a", 30.0)), 0, 0.0)
    host.until { PlayerHub.service != null }
    hold("first")
    assertEquals("first", shadowOf(service).lastForegroundNotification.extras.getString(NotificationCompat.EXTRA_TITLE))
    call("pause")
    host.until { notes("voice_hold_end").size == 1 }
    hold("second")
    // Advancing the main looper by 41 seconds must pass the hold's timeout, so this second hold
    // ends with reason timeout before the third starts.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41))
    hold("third")
    call("play")
    host.until { notes("voice_hold_end").size == 3 }
    // There is one end per hold, in order: the pause ended the first, the timeout the second, and
    // play the third.
    assertEquals(listOf("paused", "timeout", "playing"), notes("voice_hold_end").map { it["reason"] })
    val notifications = host.app.getSystemService(NotificationManager::class.java)
    host.until { shadowOf(notifications).allNotifications.any { it.extras.getString(NotificationCompat.EXTRA_TITLE) == "Track a" } }
  }
}
