/*
 * Tests the player's media-browser side, the one cars and other browsers use, through a real
 * MediaBrowser connected to PlaybackService's session. A fixed tree is saved through LucifyPlayer,
 * and the helper answering stands in for JS: it replies to every CarBrowse event with items for
 * dynamic folders, searches or play requests. The tests check browsing, search and playing from a
 * queue that JS builds, and that a car package without Plus sees an empty tree and refused
 * commands until Plus is granted. PlayerHub is process-wide, so Hub.reset runs after each test.
 */
package expo.modules.lucifyplayer

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.os.Process
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.ListenableFuture
import expo.modules.host.ExpoHost
import expo.modules.host.Services
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarTest {
  private val host = ExpoHost().start()
  private val dir = host.app.cacheDir
  private fun call(function: String, vararg args: Any?) = host.call("LucifyPlayer", function, *args)
  /**
   * Looked up on each use rather than kept, because the service can be started or replaced while a
   * test runs.
   */
  private val service get() = Services.get(PlaybackService::class.java)!!

  @After fun close() {
    host.close()
    Hub.reset()
  }

  /**
   * Pumps the host until the future completes, so the get that follows cannot block the thread the
   * host runs on.
   */
  private fun <T> ListenableFuture<T>.await(): T = also { future -> host.until { future.isDone } }.get()

  /** JS answers each browse request with [answer]'s items. */
  private fun answering(answer: (Map<String, Any?>) -> List<Map<String, Any?>>) {
    // Each browse request reaches JS as a CarBrowse.EVENT; the reply goes back under the event's
    // id.
    host.onEvent = { event ->
      if (event.name == CarBrowse.EVENT) host.modules.getValue("LucifyPlayer").call("answerBrowse", listOf(event.body["id"], answer(event.body)))
    }
  }

  private fun browser(context: Context = host.app): MediaBrowser {
    // One Music folder holding two playable tracks and a dynamic radio folder, whose children come
    // from JS on request instead of from the saved tree.
    call("saveBrowseTree", listOf(
      mapOf("mediaId" to "music", "title" to "Music", "items" to listOf(
        Tracks.item(dir, "song1"), Tracks.item(dir, "song2"), mapOf("mediaId" to "radio", "title" to "Radio", "dynamic" to true),
      )),
    ))
    call("start")
    host.until { PlayerHub.service != null }
    // The browser connects with the given context, so the session sees whatever package that
    // context reports.
    return MediaBrowser.Builder(context, service.sessions.first().token).buildAsync().await()
  }

  /**
   * Lists the first 20 children as (mediaId, isBrowsable) pairs; a result with no value counts as
   * empty.
   */
  private fun MediaBrowser.children(id: String) = getChildren(id, 0, 20, null).await().value.orEmpty().map { it.mediaId to it.mediaMetadata.isBrowsable }

  @Test fun `J13 a browser browses the tree and dynamic folders, searches, and plays a chosen item from the queue JS builds`() {
    answering { request ->
      when {
        // Three kinds of request reach JS: children of the dynamic radio folder, a search query,
        // and otherwise a play request, which is answered with its siblings and start set only on
        // the item at playIndex.
        request["parentId"] == "radio" -> listOf(mapOf("mediaId" to "station", "title" to "Station", "url" to "https://radio.example/live"))
        request["query"] != null -> listOf(Tracks.item(dir, "song2"))
        else -> (request["siblings"] as List<*>).mapIndexed { i, item -> (item as Map<String, Any?>) + ("start" to (i == request["playIndex"])) }
      }
    }
    val browser = browser()
    assertEquals("lucify-root", browser.getLibraryRoot(null).await().value!!.mediaId)
    // Asking for the library root makes the player ask JS to refresh its tree.
    host.until { host.events("BrowseRefreshRequested").isNotEmpty() }
    assertEquals(listOf("music" to true), browser.children("lucify-root"))
    assertEquals(listOf("song1" to false, "song2" to false, "radio" to true), browser.children("music"))
    assertEquals(listOf("station" to false), browser.children("radio"))
    // An id that is neither in the tree nor a dynamic folder is refused as a bad value.
    assertEquals(SessionError.ERROR_BAD_VALUE, browser.getChildren("nowhere", 0, 20, null).await().resultCode)

    // search only starts the query; the results are read afterwards from getSearchResult under the
    // same query.
    browser.search("song", null).await()
    assertEquals(listOf("song2"), browser.getSearchResult("song", 0, 20, null).await().value!!.map { it.mediaId })

    browser.setMediaItem(MediaItem.Builder().setMediaId("song2").build())
    browser.prepare()
    browser.play()
    // Choosing song2 sends JS its siblings with playIndex 1, so the queue JS returns is song1,
    // song2 and playback starts at index 1.
    host.until { service.player.isPlaying && service.player.currentMediaItemIndex == 1 }
    assertEquals(listOf("song1", "song2"), PlayerHub.queue().map { it["mediaId"] })
    assertEquals(1, PlayerHub.index())

    // An item that is neither in the tree nor playable is stale.
    browser.setMediaItem(MediaItem.Builder().setMediaId("gone").build())
    // Nothing is expected to change, so the test waits a fixed 200 ms instead of for a condition.
    host.pump(200)
    assertEquals(listOf("song1", "song2"), PlayerHub.queue().map { it["mediaId"] })
    browser.release()
  }

  @Test fun `J13 without Plus a car gets an empty tree and refused commands`() {
    val car = "com.google.android.projection.gearhead"
    // Maps this process's uid to the car's package too, so the session takes the browser below for
    // that package.
    shadowOf(host.app.packageManager).setPackagesForUid(Process.myUid(), host.app.packageName, car)
    // The two numbers are the backward and forward skip amounts in seconds, the same order as in
    // PlayerTest's capability test.
    call("setCapabilities", listOf("playPause", "seek", "skipForward"), 15, 30)
    val browser = browser(object : ContextWrapper(host.app) { override fun getPackageName() = car })
    // Without Plus a car sees no children, even for a folder that exists.
    assertEquals(emptyList<Any>(), browser.children("music"))
    assertEquals(false, browser.isCommandAvailable(Player.COMMAND_PLAY_PAUSE))
    host.until { browser.playerError != null }
    // The refusal surfaces as a player error asking for a premium account.
    assertEquals(SessionError.ERROR_SESSION_PREMIUM_ACCOUNT_REQUIRED, browser.playerError!!.errorCode)
    val skip = SessionCommand("lucify.skipForward", Bundle.EMPTY)
    // A custom command such as lucify.skipForward is refused too, with a permission error.
    assertEquals(SessionError.ERROR_PERMISSION_DENIED, browser.sendCustomCommand(skip, Bundle.EMPTY).await().resultCode)

    // Plus is the app's JS's word after its purchase check; here the test gives it.
    call("setPlusAccess", (System.currentTimeMillis() + 60_000).toDouble())
    // setPlusAccess takes an expiry in epoch milliseconds, here one minute ahead; the session
    // changes asynchronously, so the test waits for play/pause to become available.
    host.until { browser.isCommandAvailable(Player.COMMAND_PLAY_PAUSE) }
    // With Plus the same car sees the full Music folder and its commands succeed.
    assertEquals(listOf("song1" to false, "song2" to false, "radio" to true), browser.children("music"))
    assertEquals(SessionResult.RESULT_SUCCESS, browser.sendCustomCommand(skip, Bundle.EMPTY).await().resultCode)
    browser.release()
  }
}
