package expo.modules.lucifyplayer

import android.app.Activity
import android.app.SearchManager
import android.content.ComponentName
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.MoreExecutors

/**
 * Receives the platform's play-from-search request (a spoken "play ..."). The service holds the
 * foreground while the words go to the player as a search request, which the session hands to JS
 * as RemoteSearch; the activity shows nothing and finishes at once.
 */
class VoiceSearchActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val words = intent?.getStringExtra(SearchManager.QUERY).orEmpty()
    PlaybackService.holdForVoice(this, words)
    val app = applicationContext
    val controller = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
    controller.addListener(
      {
        runCatching { controller.get() }.getOrNull()?.let { player ->
          val request = MediaItem.RequestMetadata.Builder().setSearchQuery(words).build()
          player.setMediaItems(listOf(MediaItem.Builder().setMediaId("voice:$words").setRequestMetadata(request).build()))
          // Released once the request has been handed over.
          Handler(Looper.getMainLooper()).postDelayed({ player.release() }, 15_000)
        }
      },
      MoreExecutors.directExecutor(),
    )
    finish()
  }
}
