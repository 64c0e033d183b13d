/*
 * Turns track maps into Media3 media items and builds the data-source chain that plays them.
 * toMediaItem records per-URL request headers, per-origin manifest headers and live URLs in shared
 * concurrent maps, and the data-source factory reads those maps when each request is resolved, so
 * an item must pass through toMediaItem before its requests carry its headers. Network requests
 * pass through Redirects, which remembers redirect targets. When caching is on, Switching sends
 * live, manifest, book-edge and non-http requests straight to the network and all others through
 * one lazily created disk cache. preload and hasWholeFile use that same cache and the same cache
 * keys to fetch a prefix early or to check for a complete download.
 */
package expo.modules.lucifyplayer

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/** Builds media items from track maps and provides the audio cache and data sources. */
object Media {
  /**
   * Exact URL → request headers, as set by toMediaItem; this map is checked before the per-origin
   * manifest map when a request is resolved.
   */
  private val headers = ConcurrentHashMap<String, Map<String, String>>()
  /** URLs of live items, streamed without the cache. */
  private val live: MutableSet<String> = ConcurrentHashMap.newKeySet()
  /** Origin → request headers registered with an HLS manifest. */
  private val hlsHeaders = ConcurrentHashMap<String, Map<String, String>>()
  /**
   * Set once by cache(); volatile so the unlocked first read there sees a fully built instance.
   */
  @Volatile private var cache: SimpleCache? = null

  /**
   * Default ports are filled in, so an https URL without a port and the same host with port 443
   * give the same key; null for any scheme other than http or https.
   */
  private fun origin(url: String): String? {
    val uri = Uri.parse(url).takeIf { it.scheme == "http" || it.scheme == "https" } ?: return null
    return "${uri.scheme}://${uri.host}:${uri.port.takeIf { it >= 0 } ?: if (uri.scheme == "https") 443 else 80}"
  }

  const val PLACEHOLDER_SCHEME = "lucify-unresolved"
  const val BLOCKED_SCHEME = "lucify-blocked"
  private const val bookEdge = "https://audiobooks-edge.example/us-audiobooks/"

  /// Media id prefixes of books whose direct upstream URLs are routed
  /// through the book edge.
  private val regionalIDs = listOf(
    "book:lv:",
    "book:ia:",
    "book:a:gutenberg:",
    "a:gutenberg:",
    "gutenberg:",
    "ia-book:",
    "lv:",
  )

  /**
   * Group 1 records which of the two hosts matched, so checkedResumeItem can pick the edge
   * subfolder and keep everything after the match.
   */
  private val bookOrigin = Regex(
    """^https?://(?:www\.)?(archive\.org/download|librivox\.org/uploads)/""",
    RegexOption.IGNORE_CASE,
  )

  /** Rewrites direct audiobook downloads to the book edge. */
  fun checkedResumeItem(item: Map<String, Any?>): Map<String, Any?> {
    val (raw, headers) = urlOf(item)
    if (!raw.startsWith("http", true) || raw.startsWith(bookEdge)) return item
    @Suppress("UNCHECKED_CAST")
    val track = (item["extras"] as? Map<String, Any?>)?.get("track") as? Map<String, Any?>
    // A book qualifies by its addon, or by any of these ids starting with a regional prefix;
    // otherwise the item comes back unchanged.
    val ids = listOfNotNull(item["mediaId"], track?.get("id"), track?.get("parentId"), track?.get("ref"))
      .filterIsInstance<String>()
    val addon = track?.get("addon")
    if (addon != "com.lorrelor.lucify.free-books" &&
      addon != "com.lorrelor.lucify.gutenberg" &&
      ids.none { id -> regionalIDs.any { id.startsWith(it) } }
    ) return item
    // For example, an archive match followed by "x/y.mp3" becomes bookEdge + "archive/x/y.mp3"; a
    // URL matching neither host is still pointed at the edge, under "unsupported", rather than
    // left on its direct host.
    val edge = bookOrigin.find(raw)
      ?.let {
        (if (it.groupValues[1].startsWith("archive", true)) "archive/" else "librivox/") +
          raw.substring(it.range.last + 1)
      }
      ?.let { bookEdge + it }
      ?: "${bookEdge}unsupported"
    // The url field keeps its incoming shape: a map stays a map with the original headers, and a
    // string stays a string.
    return item + ("url" to when (item["url"]) {
      is Map<*, *> -> mapOf("uri" to edge, "headers" to headers)
      else -> edge
    })
  }

  /** MIME type from an explicit `mime` query parameter or the path extension. */
  fun castMime(url: String): String? {
    // Only an explicit audio/ type wins; any other value falls back to the extension.
    val explicit = Uri.parse(url).takeIf { it.isHierarchical }?.getQueryParameter("mime")
    if (explicit?.startsWith("audio/") == true) return explicit
    // A path without a dot yields the whole path here, for example "/stream", which matches no
    // case and gives null.
    return when (Uri.parse(url).path?.substringAfterLast('.')?.lowercase()) {
      "m4a", "m4b", "mp4" -> "audio/mp4"
      "aac" -> "audio/aac"
      "mp3" -> "audio/mpeg"
      "ogg", "opus" -> "audio/ogg"
      "wav" -> "audio/wav"
      "flac" -> "audio/flac"
      "webm" -> "audio/webm"
      "m3u8" -> MimeTypes.APPLICATION_M3U8
      else -> null
    }
  }

  /** Disk-backed LRU cache for remote audio. */
  fun cache(context: Context): SimpleCache = cache ?: synchronized(this) {
    // Checked again inside the lock, so concurrent first callers build only one cache, capped at
    // 1024³ bytes with least-recently-used eviction.
    cache ?: SimpleCache(
      File(context.cacheDir, "lucify-audio"),
      LeastRecentlyUsedCacheEvictor(1024L * 1024 * 1024),
      StandaloneDatabaseProvider(context),
    ).also { cache = it }
  }

  private fun urlOf(item: Map<String, Any?>): Pair<String, Map<String, String>> {
    val url = item["url"]
    @Suppress("UNCHECKED_CAST")
    return if (url is Map<*, *>) {
      // Header values are stringified, and missing headers give an empty map; a missing url
      // becomes the string "null".
      url["uri"].toString() to ((url["headers"] as? Map<*, *>)?.entries?.associate { (k, v) -> k to v.toString() } as Map<String, String>? ?: emptyMap())
    } else url.toString() to emptyMap()
  }

  fun toMediaItem(item: Map<String, Any?>, position: Int = 0): MediaItem {
    val (raw, headers) = urlOf(item)
    @Suppress("UNCHECKED_CAST")
    val extras = item["extras"] as? Map<String, Any?>
    val track = extras?.get("track") as? Map<String, Any?>
    // The track id is preferred over mediaId; when neither exists the id is empty, which makes
    // cacheKey return null.
    val id = (track?.get("id") ?: item["mediaId"])?.toString() ?: ""
    // The X-Lucify-Mime entry is never sent as an HTTP header.
    val httpHeaders = headers - "X-Lucify-Mime"
    // The entry is replaced or removed on every call, so re-adding a URL without headers drops its
    // old ones.
    if (httpHeaders.isNotEmpty()) this.headers[raw] = httpHeaders else this.headers.remove(raw)
    // A manifest's headers also apply to every other request to its origin.
    if (Uri.parse(raw).path?.endsWith(".m3u8") == true) origin(raw)?.let {
      if (httpHeaders.isNotEmpty()) hlsHeaders[it] = httpHeaders else hlsHeaders.remove(it)
    }
    // Nothing in this object removes a URL from live once it is added.
    if (item["isLive"] == true) live.add(raw)

    val metadata = MediaMetadata.Builder()
      .setTitle(item["title"] as? String)
      .setArtist(item["artist"] as? String)
      .setAlbumTitle(item["albumTitle"] as? String)
      .setArtworkUri((item["artworkUrl"] as? String)?.let(Uri::parse))
      .setIsPlayable(true)
      .setIsBrowsable(false)
      .setMediaType(if (item["isLive"] == true) MediaMetadata.MEDIA_TYPE_RADIO_STATION else MediaMetadata.MEDIA_TYPE_MUSIC)
    val duration = item["duration"] as? Number
    // Duration arrives in seconds: 12.5 becomes 12500 ms.
    if (duration != null) metadata.setDurationMs((duration.toDouble() * 1000).toLong())
    // A blocked track gets the fixed placeholder URI and no cache key, so its real URL is not
    // handed to the player.
    val isBlocked = blocked(id)
    val blockedUri = BLOCKED_SCHEME + "://song"
    return MediaItem.Builder()
      // The queue position keeps repeated ids distinct.
      .setMediaId((item["mediaId"] ?: raw).toString() + "#" + position)
      .setUri(if (isBlocked) blockedUri else raw)
      .setCustomCacheKey(if (isBlocked) null else cacheKey(raw, id))
      .setMimeType(item["mimeType"] as? String ?: castMime(raw))
      .setMediaMetadata(metadata.build())
      .build()
  }

  /**
   * Only URLs on the checked host suffix that carry both itag and clen get a key; for any other
   * URL this returns null, and the cache keys by URI.
   */
  private fun cacheKey(url: String, id: String): String? {
    val uri = Uri.parse(url).takeIf { it.isHierarchical } ?: return null
    if (id.isEmpty() || uri.host?.endsWith(".googlevideo.com") != true) return null
    // Keyed by track, format and byte length.
    val itag = uri.getQueryParameter("itag") ?: return null
    val clen = uri.getQueryParameter("clen") ?: return null
    // For example, id "t1", itag 140 and clen 5000 give "youtube:t1:140:5000", so URLs that differ
    // only in other query parameters share cached bytes.
    return "youtube:$id:$itag:$clen"
  }

  /// Request headers registered for `url`.
  fun castHeaders(url: String): Map<String, String> = headers[url].orEmpty()

  /**
   * Wraps a single upstream source: after an open it stores the final URI for the original URL,
   * and on later opens it tries that stored target first.
   */
  private class Redirects(private val upstream: DataSource) : DataSource {
    override fun addTransferListener(transferListener: TransferListener) =
      upstream.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long {
      val raw = dataSpec.uri.toString()
      if (raw.startsWith(bookEdge)) return upstream.open(dataSpec)
      val scheme = dataSpec.uri.scheme
      val cdn = scheme?.startsWith("http") == true && dataSpec.uri.path?.endsWith(".m3u8") != true
      val cached = if (!cdn) null else synchronized(redirected) {
        // Reuse a remembered redirect target for up to ten minutes.
        redirected[raw]?.takeIf { System.currentTimeMillis() - it.second < 10 * 60_000 }?.first
      }
      // If the remembered target fails, an interrupted thread rethrows; otherwise the entry is
      // dropped, upstream is closed, and the original URL is opened below.
      if (cached != null) try {
        return upstream.open(dataSpec.withUri(cached))
      } catch (failure: IOException) {
        if (Thread.currentThread().isInterrupted) throw failure
        synchronized(redirected) { redirected.remove(raw) }
        runCatching { upstream.close() }
      }
      val opened = upstream.open(dataSpec)
      val resolved = upstream.uri
      // Remember where the request was redirected to.
      if (cached == null && resolved != null && resolved != dataSpec.uri) {
        if (resolved.scheme?.startsWith("http") == true) {
          synchronized(redirected) { redirected[raw] = resolved to System.currentTimeMillis() }
        }
      }
      return opened
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int =
      upstream.read(buffer, offset, readLength)

    override fun getUri(): Uri? = upstream.getUri()
    override fun getResponseHeaders(): Map<String, List<String>> = upstream.getResponseHeaders()
    override fun close() = upstream.close()
  }

  /** Routes a single request to the cached or direct (live) data source. */
  private class Switching(private val cached: DataSource, private val direct: DataSource) : DataSource {
    /**
     * Set by open and cleared by close; read needs an open before it.
     */
    private var active: DataSource? = null

    /**
     * Both sources get the listener, because the one that will serve a request is only known at
     * open.
     */
    override fun addTransferListener(transferListener: TransferListener) {
      cached.addTransferListener(transferListener)
      direct.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
      val raw = dataSpec.uri.toString()
      // Live items, manifests, the book edge and non-http requests bypass the cache.
      val hls = dataSpec.uri.path?.endsWith(".m3u8") == true
      val bundled = raw.startsWith(bookEdge)
      val source = if (raw in live || hls || bundled || !raw.startsWith("http")) direct else cached
      active = source
      return source.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int =
      active!!.read(buffer, offset, readLength)

    override fun getUri(): Uri? = active?.uri
    override fun getResponseHeaders(): Map<String, List<String>> = active?.responseHeaders ?: emptyMap()
    override fun close() {
      active?.close()
      active = null
    }
  }

  // Bounded LRU of original URL → (redirect target, time seen).
  private val redirected = object : LinkedHashMap<String, Pair<Uri, Long>>(32, 0.75f, true) {
    // With access order (the third constructor argument) each get moves an entry to the end, so
    // past 200 entries the least recently used is dropped; the map itself is unsynchronized, hence
    // the locks around every use.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Uri, Long>>?): Boolean = size > 200
  }

  fun dataSourceFactory(context: Context, cached: Boolean): DataSource.Factory {
    val http = DefaultHttpDataSource.Factory()
      .setAllowCrossProtocolRedirects(true)
      .setConnectTimeoutMs(8_000)
      .setReadTimeoutMs(12_000)
    val upstream = DefaultDataSource.Factory(context, http)
    // Each request is resolved first: exact-URL headers win over origin headers, and a default
    // User-Agent is added only when no header of that name, in any case, is present.
    val network = ResolvingDataSource.Factory({ Redirects(upstream.createDataSource()) }) { spec ->
      val url = spec.uri.toString()
      val authorized = headers[url] ?: origin(url)?.let(hlsHeaders::get)
      val withHeaders = if (authorized != null) spec.withAdditionalHeaders(authorized) else spec
      if (withHeaders.httpRequestHeaders.keys.any { it.equals("User-Agent", true) }) withHeaders
      else withHeaders.withAdditionalHeaders(mapOf("User-Agent" to "Lucify/1.0 (Android)"))
    }
    if (!cached) return network
    // With FLAG_IGNORE_CACHE_ON_ERROR, a cache read or write error makes the request continue from
    // upstream without the cache.
    val store = CacheDataSource.Factory().setCache(cache(context)).setUpstreamDataSourceFactory(network).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    // Every created source gets its own cached and direct pair.
    return DataSource.Factory { Switching(store.createDataSource(), network.createDataSource()) }
  }

  fun preload(context: Context, item: Map<String, Any?>) {
    val (raw, _) = urlOf(item)
    val parsed = Uri.parse(raw)
    if (raw.startsWith(bookEdge)) return
    // Skip live items, manifests, and the item that is already playing.
    if (parsed.scheme !in listOf("http", "https") || item["isLive"] == true || parsed.path?.endsWith(".m3u8") == true || (item["mediaId"] != null && item["mediaId"] == PlayerHub.current()?.get("mediaId") && PlayerHub.snapshot.state != "idle")) return
    // Converting also registers the item's headers for the prefetch and yields the same cache key
    // that playback uses.
    val mediaItem = toMediaItem(item)
    // Blocked items carry the placeholder scheme and stop here.
    if (mediaItem.localConfiguration?.uri?.scheme !in listOf("http", "https")) return
    val source = CacheDataSource.Factory()
      .setCache(cache(context))
      .setUpstreamDataSourceFactory(dataSourceFactory(context, cached = false))
      .createDataSource()
    // For example, clen 4,000,000 bytes and dur 200 s give 200,000 bytes, about 10 s, clamped to
    // between 128 KiB and 1 MiB; without usable values the prefix is 128 KiB.
    val prefix = parsed.takeIf(Uri::isHierarchical)?.run {
      getQueryParameter("clen")?.toLongOrNull() to getQueryParameter("dur")?.toDoubleOrNull()
    }?.let { (length, duration) ->
      // Fetch roughly the next 10 seconds, while bounding outliers.
      if (length != null && duration != null && duration > 0) (length * 10 / duration).toLong().coerceIn(128 * 1024L, 1024 * 1024L) else null
    } ?: (128 * 1024L)
    val spec = DataSpec.Builder().setUri(parsed).setKey(mediaItem.localConfiguration?.customCacheKey).setLength(prefix).build()
    // CacheWriter.cache blocks the calling thread until the prefix is written or fails.
    CacheWriter(source, spec, null, null).cache()
  }

  /** Whether `item` is already fully cached; `false` if unknown. */
  fun hasWholeFile(context: Context, item: Map<String, Any?>): Boolean {
    // Returns false while playback is remote, without looking at the cache.
    if (PlayerHub.remote) return false
    val raw = urlOf(item).first
    @Suppress("UNCHECKED_CAST")
    val track = (item["extras"] as? Map<String, Any?>)?.get("track") as? Map<String, Any?>
    // Only items with a custom cache key and a clen length can be checked; any cache error counts
    // as not cached.
    val key = cacheKey(raw, (track?.get("id") ?: item["mediaId"])?.toString() ?: "") ?: return false
    val length = Uri.parse(raw).getQueryParameter("clen")?.toLongOrNull() ?: return false
    return runCatching { cache(context).isCached(key, 0, length) }.getOrDefault(false)
  }

  /** Empties the disk cache of downloaded audio. */
  fun clearCache(context: Context) {
    val store = cache(context)
    // Keys are copied first so the key set is not changed while it is iterated, and a failed
    // removal does not stop the rest.
    for (key in store.getKeys().toList()) runCatching { store.removeResource(key) }
  }

  /**
   * Browsable entries are folders that cannot be played; all other entries are playable tracks.
   */
  fun browseItem(entry: Map<String, Any?>, browsable: Boolean): MediaItem = MediaItem.Builder()
    .setMediaId(entry["mediaId"].toString())
    .setMediaMetadata(
      MediaMetadata.Builder()
        .setTitle(entry["title"] as? String)
        .setArtist(entry["artist"] as? String)
        .setArtworkUri((entry["artworkUrl"] as? String)?.let(Uri::parse))
        .setIsPlayable(!browsable)
        .setIsBrowsable(browsable)
        .setMediaType(if (browsable) MediaMetadata.MEDIA_TYPE_FOLDER_MIXED else MediaMetadata.MEDIA_TYPE_MUSIC)
        .setExtras(Bundle())
        .build(),
    )
    .build()

  /** Decides by track id whether a track is blocked from playback. */
  var blocked: (String) -> Boolean = { false }
}
