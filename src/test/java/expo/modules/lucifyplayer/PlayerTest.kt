/*
 * Drives PlaybackService through the LucifyPlayer module in an ExpoHost and checks the real player
 * and PlayerHub against each other. Tracks are local WAV items from Tracks.item, and queue waits
 * until the service runs and the player holds every item, because loading happens asynchronously.
 * The tests cover events and their replay to JS, transport, queue edits, volume and speed,
 * Plus-gated effects and blocking, sleep timers, session buttons and media keys, progress, the
 * resume snapshot, caching, and Wi-Fi upload. PlayerHub is process-wide, so Hub.reset runs after
 * each test.
 */
package expo.modules.lucifyplayer

import android.content.Intent
import android.view.KeyEvent
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import expo.modules.host.ExpoHost
import expo.modules.host.Services
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
  private val host = ExpoHost().start()
  private val dir = host.app.cacheDir
  private fun call(function: String, vararg args: Any?) = host.call("LucifyPlayer", function, *args)
  /**
   * Looked up on each use, because a test may stop the service and start a new one.
   */
  private val service get() = Services.get(PlaybackService::class.java)!!
  private val player get() = service.player

  @After fun close() {
    host.close()
    Hub.reset()
  }

  /**
   * Queues a track per id, each lasting the given seconds, starting at start and position 0.
   */
  private fun queue(vararg ids: String, seconds: Double = 3.0, start: Int = 0) {
    call("setQueue", ids.map { Tracks.item(dir, it, seconds) }, start, 0.0)
    host.until { PlayerHub.service != null && player.mediaItemCount == ids.size }
  }

  private fun <T> ListenableFuture<T>.await(): T = also { future -> host.until { future.isDone } }.get()

  @Test fun `J1 events reach JS, and missed ones kept for JS are flushed when it observes`() {
    val module = host.modules.getValue("LucifyPlayer")
    module.stopObserving()
    call("setQueue", listOf(mapOf("mediaId" to "gone", "url" to File(dir, "missing.wav").toURI().toString())), 0, 0.0)
    call("play")
    host.until { PlayerHub.service != null && player.playerError != null }
    host.pump(100)
    // This local player shadows the property and lists only the events the LucifyPlayer module has
    // sent.
    val player = { host.events.filter { it.module == "LucifyPlayer" } }
    // While JS is not observing, no event reaches it, even after the missing file has failed.
    assertTrue(player().isEmpty())
    module.startObserving()
    host.pump()
    // PlaybackError is kept for JS; the state changes are not.
    assertEquals(listOf("PlaybackError"), player().map { it.name })
    assertEquals("source", player()[0].body["code"])
    call("setRepeatMode", "all")
    call("setQueue", listOf(Tracks.item(dir, "a")), 0, 0.0)
    // After the error, a new queue must still produce item transitions.
    host.until { host.events("MediaItemTransition").isNotEmpty() }
  }

  @Test fun `J2 a queue loads into the player, and play and pause change its state`() {
    queue("a", "b")
    call("play")
    host.until { player.isPlaying }
    call("pause")
    host.until { !player.isPlaying }
    // Play and pause each report an IsPlayingChanged, in that order.
    assertEquals(listOf(true, false), host.events("IsPlayingChanged").map { it["playing"] })
    assertEquals(listOf("a", "b"), (call("getQueue") as List<*>).map { (it as Map<*, *>)["mediaId"] })
  }

  @Test fun `J3 next, previous, skip, seek, repeat and shuffle`() {
    queue("a", "b", "c")
    call("next")
    host.until { PlayerHub.index() == 1 }
    call("previous")
    host.until { PlayerHub.index() == 0 }
    call("skipTo", 2)
    host.until { player.currentMediaItemIndex == 2 && call("getCurrentIndex") == 2 }
    // An index past the end is ignored, so the seek that follows stays on item 2.
    call("skipTo", 9)
    call("seekTo", 1.5)
    host.until { player.currentPosition == 1_500L }
    assertEquals(2, player.currentMediaItemIndex)
    // next, previous and skipTo are all reported to JS with the reason seek.
    assertEquals(listOf("seek", "seek", "seek"), host.events("MediaItemTransition").takeLast(3).map { it["reason"] })
    call("setRepeatMode", "one")
    call("setShuffle", true)
    host.until { player.repeatMode == Player.REPEAT_MODE_ONE && player.shuffleModeEnabled }
    call("setRepeatMode", "sometimes")
    // An unknown repeat mode falls back to off.
    host.until { player.repeatMode == Player.REPEAT_MODE_OFF }
  }

  @Test fun `J4 add, replace and remove keep hub and player in step on the same track`() {
    queue("a", "b", "c")
    call("skipTo", 1)
    host.until { PlayerHub.index() == 1 }
    call("add", listOf(Tracks.item(dir, "d")))
    call("replace", 0, Tracks.item(dir, "a2"))
    // Player ids carry the queue index after '#', so a2 at 0 is a2#0 and the appended d is d#3.
    host.until { player.mediaItemCount == 4 && player.getMediaItemAt(0).mediaId == "a2#0" }
    assertEquals("d#3", player.getMediaItemAt(3).mediaId)
    call("remove", 0, 1)
    host.until { player.mediaItemCount == 3 }
    assertEquals(listOf("b", "c", "d"), PlayerHub.queue().map { it["mediaId"] })
    assertEquals(0, PlayerHub.index())
    // After removing item 0, the ids are renumbered from 0 and the current b moves from index 1 to
    // 0 in both the hub and the player.
    assertEquals(listOf("b#0", "c#1", "d#2"), (0 until 3).map { player.getMediaItemAt(it).mediaId })
    assertEquals("b#0", player.currentMediaItem?.mediaId)
    call("remove", 1, 3)
    host.until { player.mediaItemCount == 1 }
    assertEquals(listOf("b"), PlayerHub.queue().map { it["mediaId"] })
  }

  @Test fun `J5 volume and speed`() {
    queue("a")
    call("setVolume", 0.25)
    call("setSpeed", 1.5)
    host.until { player.volume == 0.25f && player.playbackParameters.speed == 1.5f }
    assertEquals(1.5f, PlayerHub.speed)
  }

  @Test fun `J6 and J12 audio effects need Plus, and a blocked track fails as blocked`() {
    queue("a")
    // The effects apply to the local ExoPlayer inside the Cast player; silence trimming needs no
    // audio session, which Robolectric's audio tracks don't have.
    val local = PlaybackService::class.java.getDeclaredField("localPlayer").apply { isAccessible = true }.get(service) as ExoPlayer
    call("setAudioEffects", mapOf("trimSilence" to true, "sound" to "bass"))
    host.pump(100)
    // Without Plus the effects are stored but not applied.
    assertFalse(local.skipSilenceEnabled)
    // Plus is the app's JS's word after its purchase check; here the test gives it.
    call("setPlusAccess", (System.currentTimeMillis() + 60_000).toDouble())
    host.until { local.skipSilenceEnabled }
    // An expiry of 0 is already past, so Plus ends and silence trimming turns off.
    call("setPlusAccess", 0.0)
    host.until { !local.skipSilenceEnabled }

    call("setBlocked", listOf("b"))
    queue("a", "b")
    call("skipTo", 1)
    call("play")
    host.until { host.events("PlaybackError").isNotEmpty() }
    // Only the blocked b fails, once, with blocked set.
    assertEquals(true, host.events("PlaybackError").single()["blocked"])
  }

  @Test fun `J7 sleep after a time fades and pauses, after an item, clear, and restored after a restart`() {
    queue("a", seconds = 30.0)
    call("play")
    host.until { player.isPlaying }
    // Sleep in 2 seconds with a 2-second fade, so the volume drops below 0.9 before the pause.
    call("sleepAfterTime", 2.0, 2)
    host.until { player.volume < 0.9f }
    host.until(5_000) { host.events("SleepTimerTriggered").isNotEmpty() }
    assertFalse(player.playWhenReady)
    // After the timer fires the player is paused, its volume is back at 1, and no timer is left.
    assertEquals(1f, player.volume)
    assertNull(call("getSleepTimer"))

    queue("a", "b", seconds = 1.0)
    // Sleep after item 0, so playback pauses when the first one-second track ends.
    call("sleepAfterItem", 0)
    call("play")
    host.until { host.events("SleepTimerTriggered").size == 2 }
    assertFalse(player.playWhenReady)

    call("sleepAfterTime", 600.0, 0)
    host.until { call("getSleepTimer") != null }
    call("clearSleep")
    host.until { call("getSleepTimer") == null }

    call("sleepAfterTime", 600.0, 0)
    host.until { call("getSleepTimer") != null }
    Services.stopAll()
    call("prepare")
    host.until { PlayerHub.service != null }
    // A timer set before the service stopped is back once the service starts again, with its type
    // time.
    assertEquals("time", (call("getSleepTimer") as Map<*, *>)["type"])
  }

  @Test fun `J8 capabilities change the session's commands and buttons, and a headset next skips by seconds`() {
    queue("a", seconds = 60.0)
    val controller = MediaController.Builder(host.app, service.sessions.first().token).buildAsync().await()
    assertTrue(controller.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS))
    // Capabilities without next and previous remove those commands, and 10 and 20 become the
    // backward and forward skip seconds shown on the buttons.
    call("setCapabilities", listOf("playPause", "seek", "next", "previous", "skipForward", "skipBackward"), 10, 20)
    host.until { !controller.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS) }
    assertEquals(listOf("Back 10 seconds", "Forward 20 seconds"), controller.mediaButtonPreferences.map { it.displayName.toString() })
    controller.release()

    val key = Intent(Intent.ACTION_MEDIA_BUTTON).setClass(host.app, PlaybackService::class.java)
    // Media-button intents with a key down and then a key up for next.
    host.app.startService(Intent(key).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)))
    host.app.startService(Intent(key).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)))
    // With skipForward among the capabilities, next seeks 20 seconds within the same track instead
    // of moving on.
    host.until { player.currentPosition == 20_000L }
    assertEquals(0, player.currentMediaItemIndex)
  }

  @Test fun `J9 progress`() {
    // A progressInterval of 1 makes progress events come while playing.
    call("setOptions", mapOf("progressInterval" to 1))
    queue("a", seconds = 30.0)
    call("play")
    host.until { host.events("PlaybackProgressUpdated").isNotEmpty() }
    assertEquals("a", host.events("PlaybackProgressUpdated")[0]["mediaId"])
    host.until { (call("getProgress") as Map<*, *>)["position"] as Double > 0.5 }
    // getProgress reports the position and a duration of 30.0 seconds, the track's length.
    assertEquals(30.0, (call("getProgress") as Map<*, *>)["duration"])
  }

  @Test fun `J10 the queue survives a service restart through the resume snapshot`() {
    queue("a", "b", seconds = 30.0)
    call("skipTo", 1)
    call("seekTo", 2.0)
    host.until { player.currentMediaItemIndex == 1 && player.currentPosition == 2_000L }
    Services.stopAll()
    // Emptying the hub shows that the resume point is kept apart from the live queue.
    PlayerHub.setQueue(emptyList(), 0)
    val resume = call("getResumePoint") as Map<*, *>
    assertEquals(listOf(1, 2.0), listOf(resume["index"], resume["position"]))
    call("prepare")
    host.until { PlayerHub.service != null && player.mediaItemCount == 2 }
    // prepare rebuilds the queue from the snapshot at index 1, 2,000 ms in.
    assertEquals(1 to 2_000L, player.currentMediaItemIndex to player.currentPosition)
    assertEquals(listOf("a", "b"), PlayerHub.queue().map { it["mediaId"] })
    call("clearResume")
    assertNull(call("getResumePoint"))
  }

  @Test fun `J11 preload caches the first bytes of a remote item, and whole files are told cached until cleared`() {
    val song = ByteArray(512 * 1024) { (it % 251).toByte() }
    LocalHttp(mapOf("/song.mp3" to LocalHttp.bytes(song))).use { http ->
      call("preload", mapOf("mediaId" to "p", "url" to http.url("/song.mp3")))
      // preload caches only the first 128 KiB of the 512 KiB item under its URL.
      assertEquals(128L * 1024, Media.cache(host.app).getCachedBytes(http.url("/song.mp3"), 0, song.size.toLong()))
    }
    // A stream with a known length is whole in the cache once all of it is written under its key.
    val file = File(dir, "whole.bin").apply { writeBytes(ByteArray(1_000) { 1 }) }
    val item = mapOf("mediaId" to "t1", "url" to "https://r1.sn.googlevideo.com/videoplayback?itag=140&clen=1000")
    assertEquals(false, call("isCached", item))
    val writer = CacheDataSource.Factory().setCache(Media.cache(host.app)).setUpstreamDataSourceFactory(FileDataSource.Factory()).createDataSource()
    // The key is built from the item's mediaId t1 and the URL's itag 140 and clen 1000; writing
    // all 1,000 bytes under it makes the item count as cached.
    CacheWriter(writer, DataSpec.Builder().setUri(android.net.Uri.fromFile(file)).setKey("youtube:t1:140:1000").build(), null, null).cache()
    assertEquals(true, call("isCached", item))
    call("clearCache")
    assertEquals(false, call("isCached", item))
    // clearCache empties the whole cache, not just this item.
    assertTrue(Media.cache(host.app).keys.isEmpty())
  }

  @Test fun `J16 a file uploaded over Wi-Fi is listed, and a bad name is refused`() {
    onWifi(host.app, "192.0.2.20/24")
    val url = URI((call("startTransfer") as Map<*, *>)["url"] as String)
    // The upload URL carries the Wi-Fi address.
    assertEquals("192.0.2.20", url.host)
    // The server listens on every interface; the test reaches it on the loopback address.
    fun upload(name: String, body: ByteArray) = (URL("http://127.0.0.1:${url.port}${url.path}/upload?name=$name").openConnection() as HttpURLConnection).run {
      requestMethod = "POST"
      doOutput = true
      outputStream.use { it.write(body) }
      responseCode
    }
    assertEquals(200, upload("song.mp3", ByteArray(3_000) { 7 }))
    // A name with a non-audio extension is refused with 415 and not stored.
    assertEquals(415, upload("notes.txt", ByteArray(10)))
    val files = (call("transferState") as Map<*, *>)["files"] as List<*>
    assertEquals(listOf("song.mp3" to 3_000L), files.map { (it as Map<*, *>).let { f -> f["name"] to f["size"] } })
    // The listed uri points at the stored file, which holds all 3,000 bytes.
    assertEquals(3_000L, File(URI(((files[0] as Map<*, *>)["uri"] as String))).length())
    call("stopTransfer")
    // After stopTransfer the state reports an empty url.
    assertEquals("", (call("transferState") as Map<*, *>)["url"])
  }
}
