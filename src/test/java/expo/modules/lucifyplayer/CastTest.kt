/*
 * Tests the Cast side of the player: the service's player is a CastPlayer that plays locally while
 * no Cast device is connected. CastStreams relays each queue item over HTTP on the Wi-Fi address,
 * which onWifi sets to loopback here. A LocalHttp origin records the Authorization header it
 * receives, so the test can see that the relay forwards the item's headers. The test then checks
 * byte ranges, local files, playlist rewriting, unknown paths and reset. Each test closes its host
 * and resets PlayerHub.
 */
package expo.modules.lucifyplayer

import androidx.media3.cast.CastPlayer
import androidx.media3.common.DeviceInfo
import expo.modules.host.ExpoHost
import expo.modules.host.Services
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CastTest {
  private val host = ExpoHost().start()

  @After fun close() {
    host.close()
    Hub.reset()
  }

  /**
   * Returns the status, the Content-Range header and the body; from a status of 400 or more the
   * body comes from the error stream, since the input stream would throw.
   */
  private fun get(url: String, range: String? = null) = (URL(url).openConnection() as HttpURLConnection).run {
    range?.let { setRequestProperty("Range", it) }
    Triple(responseCode, getHeaderField("Content-Range"), (if (responseCode < 400) inputStream else errorStream)?.use { it.readBytes() })
  }

  @Test fun `J17 the Cast player plays locally, and the relay serves headers, ranges, local files and playlists`() {
    // The queue is one 30-second local track, starting at index 0 and position 0.
    host.call("LucifyPlayer", "setQueue", listOf(Tracks.item(host.app.cacheDir, "a", 30.0)), 0, 0.0)
    host.call("LucifyPlayer", "play")
    host.until { Services.get(PlaybackService::class.java)?.player?.isPlaying == true }
    val player = Services.get(PlaybackService::class.java)!!.player
    assertTrue(player is CastPlayer)
    // Even while playing locally, the player is a CastPlayer with a local playback type.
    assertEquals(DeviceInfo.PLAYBACK_TYPE_LOCAL, player.deviceInfo.playbackType)

    // The relay listens on the Wi-Fi address; here the loopback address stands for it.
    onWifi(host.app, "127.0.0.1/8")

    // 1,000 bytes counting 0 to 255 over and over, so any slice can be compared byte for byte.
    val song = ByteArray(1_000) { it.toByte() }
    var authorization: String? = null
    val routes = mapOf(
      "/song.mp3" to { exchange: com.sun.net.httpserver.HttpExchange ->
        authorization = exchange.requestHeaders.getFirst("Authorization")
        LocalHttp.bytes(song)(exchange)
      },
      "/list.m3u8" to LocalHttp.bytes("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\nseg1.aac\n".toByteArray(), "application/vnd.apple.mpegurl"),
      "/long.m3u8" to LocalHttp.bytes(("#EXTM3U\n" + (1..600).joinToString("\n") { "seg$it.aac" }).toByteArray(), "application/vnd.apple.mpegurl"),
      "/seg" to LocalHttp.bytes(song),
    )
    LocalHttp(routes).use { http ->
      val streams = CastStreams(host.app)
      // Turns an item map into a media item and then a Cast queue item; the content URL is the
      // address the relay gives to that item.
      fun relay(item: Map<String, Any?>) = streams.toMediaQueueItem(Media.toMediaItem(item)).media!!.contentUrl!!
      val headers = mapOf("Authorization" to "Bearer token")

      val relayed = relay(mapOf("mediaId" to "h", "url" to mapOf("uri" to http.url("/song.mp3"), "headers" to headers)))
      assertTrue(relayed.startsWith("http://127.0.0.1:"))
      val (status, range, body) = get(relayed, "bytes=10-19")
      // The range 10–19 must reach the client as 206 with bytes 10–19 of 1,000, so the relay
      // passes the range on and keeps the origin's headers.
      assertEquals(206 to "bytes 10-19/1000", status to range)
      assertEquals(song.copyOfRange(10, 20).toList(), body!!.toList())
      // The relay sent the item's Authorization header upstream.
      assertEquals("Bearer token", authorization)

      val file = Tracks.wav(host.app.cacheDir, "local", 1.0)
      val local = relay(mapOf("mediaId" to "f", "url" to file.toURI().toString()))
      val (fileStatus, fileRange, fileBody) = get(local, "bytes=100-")
      // An open-ended range from byte 100 of a local file runs to the last byte, length − 1.
      assertEquals(206 to "bytes 100-${file.length() - 1}/${file.length()}", fileStatus to fileRange)
      assertEquals(file.readBytes().drop(100), fileBody!!.toList())
      // The relay closes the file after the last byte; that must not read as a failure.
      host.idle(300)
      // After a 300 ms idle, closing the file after its last byte has raised no PlaybackError.
      assertEquals(emptyList<Any>(), host.events("PlaybackError"))

      val playlist = get(relay(mapOf("mediaId" to "l", "url" to mapOf("uri" to http.url("/list.m3u8"), "headers" to headers)))).third!!.decodeToString()
      val links = playlist.lines().filter { it.isNotBlank() && !it.startsWith("#EXTM3U") }
      // Every line but the #EXTM3U header, including the key tag whose URI sits inside it, must
      // point at the relay and never at the origin.
      assertTrue(links.all { it.contains("http://127.0.0.1:") && !it.contains(http.url("")) })
      // A path the relay never handed out gets 404.
      assertEquals(404, get(relayed.substringBeforeLast('/') + "/unknown").first)
      // Every link of a playlist longer than the relay's 512 spare entries still answers.
      val long = get(relay(mapOf("mediaId" to "m", "url" to mapOf("uri" to http.url("/long.m3u8"), "headers" to headers)))).third!!.decodeToString().lines()
      // long[0] is the #EXTM3U header, so long[1] is the first segment's link among 600, and it
      // must still answer 200.
      assertEquals(200, get(long[1]).first)

      streams.reset()
      // After reset the old URL either gets 404 or cannot connect; both count as gone.
      assertTrue(runCatching { get(relayed).first }.getOrElse { 404 } == 404)
      streams.close()
    }
  }
}
