/*
 * Unit-level checks on the pieces the player uses. They cover how PlayerHub moves its index when
 * items are removed, how BrowseTree reads a saved tree, and how CarBrowse settles, caches and
 * cancels requests to JS. They also cover Media's resume rewrite and Cast MIME choice, the relay's
 * reply to an unsatisfiable range, and LibraryTransfer's address check and request filters.
 * PlayerHub is process-wide, so each test resets it through Hub.reset.
 */
package expo.modules.lucifyplayer

import expo.modules.host.ExpoHost
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URI
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the player's jobs rest on: queue index, browse tree, browse requests, media URLs, servers. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
  private val host = ExpoHost().start()

  @After fun close() {
    host.close()
    Hub.reset()
  }

  private fun ids() = PlayerHub.queue().map { it["mediaId"] }
  /**
   * Fills the hub with bare items, with at as the current index.
   */
  private fun queue(vararg ids: String, at: Int) = PlayerHub.setQueue(ids.map { mapOf("mediaId" to it) }, at)

  @Test fun `removing items keeps the index on the same track, or on the one after a removed current`() {
    // With a..f at 4 (e) and end-exclusive removal, (1, 3) drops b and c, so e stays current at
    // index 2; the next (1, 3) drops d and the current e, so the index moves to the f after it.
    queue("a", "b", "c", "d", "e", "f", at = 4)
    PlayerHub.removeItems(1, 3)
    assertEquals("e", PlayerHub.current()!!["mediaId"])
    PlayerHub.removeItems(1, 3)
    assertEquals(listOf("a", "f"), ids())
    assertEquals("f", PlayerHub.current()!!["mediaId"])
    // The end is clamped: (1, 9) drops f and, with nothing after it, leaves a at index 0; emptying
    // the queue gives -1, and a start index of 9 on two items is clamped to 1.
    PlayerHub.removeItems(1, 9)
    assertEquals(0, PlayerHub.index())
    PlayerHub.removeItems(0, 1)
    assertEquals(-1, PlayerHub.index())
    queue("a", "b", at = 9)
    assertEquals(1, PlayerHub.index())
  }

  @Test fun `the browse tree tells folders from playable entries at any depth`() {
    PlayerHub.saveBrowseTree(host.app, listOf(
      mapOf("mediaId" to "books", "items" to listOf(
        mapOf("mediaId" to "series", "items" to listOf(mapOf("mediaId" to "b1", "url" to "u1"), mapOf("mediaId" to "b2", "url" to "u2"))),
        mapOf("mediaId" to "single", "url" to "u3"),
      )),
    ))
    val tree = BrowseTree(host.app)
    // node's second value says whether the entry is a folder, at any depth.
    assertEquals(true, tree.node("series")!!.second)
    assertEquals(false, tree.node("b2")!!.second)
    assertNull(tree.node("nowhere"))
    // A playable entry has no children, so children gives null and not an empty list.
    assertNull(tree.children("b1"))
    // siblings gives the playable entries of the same parent and the given one's place among them:
    // b2 sits at 1 in [b1, b2], single at 0 in [single], with the folder series left out; a folder
    // itself has none.
    assertEquals(listOf("b1", "b2") to 1, tree.siblings("b2")!!.let { (list, at) -> list.map { it["mediaId"] } to at })
    assertEquals(listOf("single") to 0, tree.siblings("single")!!.let { (list, at) -> list.map { it["mediaId"] } to at })
    assertNull(tree.siblings("series"))
    // rows maps each folder, starting from lucify-root, to its children's ids.
    assertEquals(mapOf("lucify-root" to listOf("books"), "books" to listOf("series", "single"), "series" to listOf("b1", "b2")), tree.rows())
    assertFalse(PlayerHub.saveBrowseTree(host.app, listOf(mapOf("mediaId" to "books", "items" to (tree.children("books")!!.map { it.first })))))
  }

  @Test fun `a browse answer settles its request once, and a cancelled play request takes no late answer`() {
    val search = CarBrowse.request(searchQuery = "lake")
    // Pumps so that the request's event reaches the host, then takes the id of the newest one.
    val id = { host.pump(); host.events(CarBrowse.EVENT).last()["id"] as String }
    val searchId = id()
    assertTrue(CarBrowse.answer(searchId, listOf(mapOf("mediaId" to "x"))))
    // A second answer to the same id is refused.
    assertFalse(CarBrowse.answer(searchId, emptyList()))
    assertEquals(listOf("x"), search.get()!!.map { it["mediaId"] })
    // An answered search is kept by its query, so the same query returns it again and another
    // query returns null.
    assertEquals(listOf("x"), CarBrowse.search("lake")!!.map { it["mediaId"] })
    assertNull(CarBrowse.search("other"))

    val play = CarBrowse.request(siblings = listOf(mapOf("mediaId" to "a")), playIndex = 0)
    val playId = id()
    CarBrowse.request(siblings = listOf(mapOf("mediaId" to "b")), playIndex = 0)
    // A newer play request cancels the pending one, and the late answer to the cancelled id is
    // refused.
    assertTrue(play.isCancelled)
    assertFalse(CarBrowse.answer(playId, listOf(mapOf("mediaId" to "a"))))
  }

  @Test fun `book downloads resume through the book edge, and Cast types come from the URL`() {
    val book = mapOf("mediaId" to "gutenberg:12", "url" to mapOf("uri" to "https://archive.org/download/x/y.mp3", "headers" to mapOf("A" to "1")))
    val checked = Media.checkedResumeItem(book)["url"] as Map<*, *>
    // A gutenberg book's archive.org download is moved to the edge host with the path after
    // /download/ kept, and its headers come along unchanged.
    assertEquals("https://audiobooks-edge.example/us-audiobooks/archive/x/y.mp3", checked["uri"])
    assertEquals(mapOf("A" to "1"), checked["headers"])
    val song = mapOf("mediaId" to "song", "url" to "https://archive.org/download/x/y.mp3")
    // A non-book item with the same URL is returned as it was.
    assertEquals(song, Media.checkedResumeItem(song))
    assertEquals("audio/ogg", Media.castMime("https://h/a.mp3?mime=audio/ogg"))
    // A mime query value is used only when it is an audio type; text/html is ignored and the .mp3
    // extension gives audio/mpeg.
    assertEquals("audio/mpeg", Media.castMime("https://h/a.mp3?mime=text/html"))
    assertEquals("audio/mp4", Media.castMime("https://h/book.M4B"))
    // Extensions match whatever their case, and a URL without one has no Cast type.
    assertNull(Media.castMime("https://h/stream"))
  }

  @Test fun `the transfer server needs a non-loopback address and refuses other paths, methods and lengths, and the relay unknown ranges`() {
    onWifi(host.app, "127.0.0.1/8")
    // With only a loopback address, the transfer server refuses to start with an
    // IllegalStateException.
    assertTrue(runCatching { LibraryTransfer.start(host.app) }.exceptionOrNull() is IllegalStateException)
    val file = Tracks.wav(host.app.cacheDir, "short", 0.1)
    val streams = CastStreams(host.app)
    val relayed = streams.toMediaQueueItem(Media.toMediaItem(mapOf("mediaId" to "f", "url" to file.toURI().toString()))).media!!.contentUrl!!
    val outside = (URL(relayed).openConnection() as HttpURLConnection).run {
      setRequestProperty("Range", "bytes=${file.length()}-")
      responseCode to getHeaderField("Content-Range")
    }
    assertEquals(416 to "bytes */${file.length()}", outside)
    streams.close()
    // A documentation address stands in for a real Wi-Fi address so the server will start.
    onWifi(host.app, "192.0.2.30/24")
    val url = URI(LibraryTransfer.start(host.app)["url"] as String)
    val base = "http://127.0.0.1:${url.port}"
    fun status(path: String, method: String = "GET") = (URL(base + path).openConnection() as HttpURLConnection).run { requestMethod = method; responseCode }
    assertEquals(200, status(url.path))
    assertEquals(404, status("/elsewhere"))
    // A GET on the upload path is refused as the wrong method.
    assertEquals(405, status("${url.path}/upload"))
    val raw = Socket("127.0.0.1", url.port).use { socket ->
      socket.getOutputStream().write("POST ${url.path}/upload?name=a.mp3 HTTP/1.1\r\nHost: x\r\n\r\n".toByteArray())
      socket.getInputStream().bufferedReader().readLine()
    }
    assertEquals("HTTP/1.1 413 Error", raw)
    LibraryTransfer.stop()

  }
}
