/*
 * Tests the home-screen widgets and the library calls of the player module under Robolectric. One
 * test creates both widgets through the shadow AppWidgetManager, grants Plus, fills the shelf,
 * toggles playback by broadcast and then takes Plus away. The other test reads audio rows from a
 * content provider registered under the authority media, whose denied flag decides whether a query
 * throws.
 */
package expo.modules.lucifyplayer

import android.appwidget.AppWidgetManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import expo.modules.host.ExpoHost
import expo.modules.host.Services
import expo.modules.kotlin.CodedException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class WidgetLibraryTest {
  private val host = ExpoHost().start()
  private fun call(function: String, vararg args: Any?) = host.call("LucifyPlayer", function, *args)

  @After fun close() {
    host.close()
    Hub.reset()
  }

  @Test fun `J18 widgets draw the current item and the shelf, lock without Plus, and toggle playback`() {
    val widgets = shadowOf(AppWidgetManager.getInstance(host.app))
    val now = widgets.createWidget(NowPlayingWidget::class.java, R.layout.lucify_widget_now_row)
    val shelf = widgets.createWidget(ContinueListeningWidget::class.java, R.layout.lucify_widget_continue)
    // Finds a child in the widget's current rendering, and gives null until a layout holding that
    // child has been drawn.
    fun view(id: Int, child: Int): View? = widgets.getViewFor(id).findViewById(child)
    host.until { view(now, R.id.lucify_widget_icon) != null && view(shelf, R.id.lucify_widget_icon) != null }

    // Plus is the app's JS's word after its purchase check; here the test gives it.
    call("setPlusAccess", (System.currentTimeMillis() + 60_000).toDouble())
    call("saveWidgetShelf", listOf(
      mapOf("id" to "b1", "kind" to "book", "title" to "Lady of the Lake", "detail" to "Chapter 3", "left" to "2h left", "fraction" to 0.4),
      mapOf("id" to "e1", "kind" to "episode", "title" to "Morning News", "detail" to "Today", "left" to "5m left", "fraction" to 0.9),
    ))
    call("setQueue", listOf(Tracks.item(host.app.cacheDir, "a", 30.0)), 0, 0.0)
    call("play")
    host.until { (view(now, R.id.lucify_widget_title) as? TextView)?.text == "Track a" }
    host.until { (view(shelf, R.id.lucify_widget_row0_title) as? TextView)?.text == "Lady of the Lake" }
    // Two shelf entries fill rows 0 and 1, so row 2 stays hidden, and the empty-shelf message is
    // hidden because the shelf has entries.
    assertEquals(View.GONE, view(shelf, R.id.lucify_widget_row2)!!.visibility)
    assertEquals(View.GONE, view(shelf, R.id.lucify_widget_empty)!!.visibility)

    val service = Services.get(PlaybackService::class.java)!!
    val toggle = Intent(host.app, WidgetActions::class.java).setAction(Widgets.ACTION_PREFIX + "toggle")
    // Waiting for the widget's cached state to show playing makes the first toggle a pause.
    // Waiting for it to clear before the second toggle keeps that toggle from acting on stale
    // state.
    host.until { Widgets.playWhenReady }
    host.app.sendBroadcast(toggle)
    host.until { !service.player.playWhenReady }
    host.until { !Widgets.playWhenReady }
    host.app.sendBroadcast(toggle)
    host.until { service.player.playWhenReady }

    // The earlier call passed a time one minute ahead in epoch milliseconds, and 0.0 here
    // withdraws Plus again.
    call("setPlusAccess", 0.0)
    // Forces a redraw, after which both widgets show the icon of the locked layout.
    Widgets.refresh(host.app)
    host.until { view(now, R.id.lucify_widget_icon) != null && view(shelf, R.id.lucify_widget_icon) != null }
    // The locked view shows the app's icon.
    assertNotNull((view(now, R.id.lucify_widget_icon) as ImageView).drawable)
  }

  /**
   * Serves two audio rows. query builds its cursor from the caller's projection, so the scanner
   * must ask for six columns in this order: id, title, artist, album, duration in ms and MIME
   * type. MatrixCursor rejects a row of any other length.
   */
  class MediaRows : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
      if (denied) throw SecurityException("READ_MEDIA_AUDIO") else MatrixCursor(projection).apply {
        addRow(arrayOf<Any?>(7L, "Song", "Artist", "Album", 185_500L, "audio/mpeg"))
        addRow(arrayOf<Any?>(9L, "Other", null, null, 60_000L, "audio/flac"))
      }
    override fun getType(uri: Uri): String? = null
    /**
     * Starts true, so the first scan is refused, and the test sets it to false before the second
     * scan.
     */
    companion object { @Volatile var denied = true }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
  }

  @Test fun `J15 the media store's audio and one file's tags, and a store that can't be read is refused`() {
    Robolectric.setupContentProvider(MediaRows::class.java, "media")
    val refused = runCatching { call("scanLibrary") }.exceptionOrNull() as CodedException
    assertEquals("AUDIO_LIBRARY", refused.code)
    MediaRows.denied = false
    val rows = call("scanLibrary") as List<*>
    assertEquals(2, rows.size)
    val song = rows[0] as Map<*, *>
    // The URL is built from row id 7, and 185,500 ms becomes a duration of 185.5 seconds.
    assertEquals("content://media/external/audio/media/7", song["url"])
    assertEquals(listOf("Song", "Artist", "Album", 185.5, "audio/mpeg"), listOf(song["title"], song["artist"], song["albumTitle"], song["duration"], song["mimeType"]))

    val uri = Uri.parse(song["url"] as String)
    // Metadata is keyed by the data source for this content URI, and the tagged duration of 2000
    // ms comes back as 2.0 seconds.
    val source = DataSource.toDataSource(host.app, uri)
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged")
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
    val tags = call("readMetadata", uri.toString()) as Map<*, *>
    assertEquals(listOf("Tagged", 2.0, uri.toString()), listOf(tags["title"], tags["duration"], tags["url"]))
    assertNotNull(tags["mediaId"])
  }
}
