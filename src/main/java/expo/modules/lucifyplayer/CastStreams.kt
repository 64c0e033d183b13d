/*
 * Relays media to a Cast receiver by turning player items into Cast queue items and, where a
 * source needs request headers or is a local file or content URI, serving it from a small HTTP
 * server bound to the phone's Wi-Fi or Ethernet IPv4 address. toMediaQueueItem decides whether to
 * relay and calls register, which starts the server on first use and maps a random id to each
 * source. Each accepted connection runs serve on a worker thread, which streams local bytes with
 * Range support or proxies the remote URL, rewriting HLS playlists so their links are registered
 * too. reset and close tear the server down, after which earlier relay URLs stop resolving.
 */
package expo.modules.lucifyplayer

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.media3.cast.DefaultMediaItemConverter
import androidx.media3.cast.MediaItemConverter
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaQueueItem
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore

internal class CastStreams(private val context: Context) : MediaItemConverter {
  /**
   * Null until the first relayed item; reset closes it and sets it back to null so the next
   * register binds a fresh port.
   */
  private var server: ServerSocket? = null
  private val converter = DefaultMediaItemConverter()
  /**
   * Access-ordered (the third argument is true), so each lookup in serve moves an id to the end
   * and the first key is the least recently used one for eviction.
   */
  private val sources = LinkedHashMap<String, Source>(128, .75f, true)
  /**
   * Ids registered with keep = true, which the eviction loop in register never removes; only reset
   * clears them.
   */
  private val pinned = HashSet<String>()
  private var address = ""
  /**
   * Runs the single accept loop plus one task per accepted connection; close shuts it down.
   */
  private val workers = Executors.newCachedThreadPool()
  /**
   * Caps concurrent relayed connections at six; the accept loop closes any connection beyond that
   * at once instead of queueing it.
   */
  private val slots = Semaphore(6)
  /**
   * Tracks open client sockets so reset can close in-flight transfers.
   */
  private val sockets = ConcurrentHashMap.newKeySet<Socket>()

  override fun toMediaItem(item: MediaQueueItem) = converter.toMediaItem(item)

  /**
   * Only three cases leave the default conversion: items with Cast headers and file or content
   * URIs are relayed, and live plain http(s) items keep their URL but are marked STREAM_TYPE_LIVE.
   * A plain http(s) item that is not live, and any other scheme, returns the default result
   * unchanged.
   */
  override fun toMediaQueueItem(item: MediaItem): MediaQueueItem {
    val fallback = converter.toMediaQueueItem(item)
    val media = requireNotNull(fallback.media)
    val uri = requireNotNull(item.localConfiguration).uri
    val headers = Media.castHeaders(uri.toString())
    val live = item.mediaMetadata.mediaType == MediaMetadata.MEDIA_TYPE_RADIO_STATION
    val direct = headers.isNotEmpty() || uri.scheme !in listOf("http", "https") || live
    if (!direct || uri.scheme !in listOf("http", "https", "file", "content")) return fallback
    // Sources that need headers or are local are relayed through the LAN server
    val url = if (headers.isNotEmpty() || uri.scheme !in listOf("http", "https")) {
      try {
        // A relay failure, such as having no Wi-Fi or Ethernet network, is reported as a
        // PlayerNote and falls back to the default item, so queueing never fails here.
        register(Source(uri, headers))
      } catch (e: Exception) {
        PlayerHub.emit("PlayerNote", mapOf(
          "name" to "cast_relay_error",
          "message" to (e.message ?: e.javaClass.simpleName)
        ))
        return fallback
      }
    } else uri.toString()
    // Rebuilds MediaInfo with the relay URL while keeping the default converter's id, metadata and
    // custom data; the content type falls back to audio/mpeg.
    val info = MediaInfo.Builder(media.contentId).setContentUrl(url)
      .setContentType(media.contentType ?: "audio/mpeg")
      .setMetadata(media.metadata).setCustomData(media.customData)
      .setStreamType(if (live) MediaInfo.STREAM_TYPE_LIVE else media.streamType)
      .also { if (media.streamDuration > 0) it.setStreamDuration(media.streamDuration) }
      .build()
    return MediaQueueItem.Builder(info).setAutoplay(fallback.autoplay).build()
  }

  /**
   * A data class, so equal URI and headers compare equal, which lets register reuse an existing id
   * for the same source.
   */
  private data class Source(val uri: Uri, val headers: Map<String, String>)

  @Synchronized
  private fun register(source: Source, keep: Boolean = true, playlist: MutableSet<String>? = null): String {
    if (server == null) {
      val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val network = connectivity.allNetworks.firstOrNull { item ->
        val caps = connectivity.getNetworkCapabilities(item)
        caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
          caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
      } ?: error("Connect to the same Wi-Fi network as your Cast speaker")
      val host = connectivity.getLinkProperties(network)?.linkAddresses?.map { it.address }
        ?.filterIsInstance<Inet4Address>()?.firstOrNull()
        ?: error("No local Wi-Fi address for casting")
      // Port 0 picks a free ephemeral port, and binding to the Wi-Fi address limits the server to
      // that interface. The address string is built from the same host and port.
      server = ServerSocket(0, 8, InetAddress.getByName(host.hostAddress))
      val localServer = server!!
      address = "http://${host.hostAddress}:${localServer.localPort}"
      workers.execute {
        while (!localServer.isClosed) {
          // The IOException thrown when reset closes the server ends this loop.
          val socket = try { localServer.accept() } catch (_: IOException) { break }
          if (!slots.tryAcquire()) {
            socket.close()
            continue
          }
          sockets.add(socket)
          // Plain IOExceptions, such as a receiver dropping the connection, are ignored. Other
          // failures are emitted as a PlaybackError, and the slot and socket entry are always
          // released.
          workers.execute { try { socket.use(::serve) } catch (_: IOException) {
          } catch (e: Exception) {
          PlayerHub.emit("PlaybackError", mapOf(
            "code" to "source",
            "message" to "Cast stream could not be relayed",
            "wanted" to Widgets.playWhenReady,
            "stack" to e.stackTraceToString().take(12000)
          )) } finally { sockets.remove(socket); slots.release() } }
        }
      }
    }
    /**
     * Iterating entries does not count as access, so dedup does not change LRU order.
     */
    var id = sources.entries.firstOrNull { it.value == source }?.key
    if (id == null) {
      id = UUID.randomUUID().toString().replace("-", "")
      sources[id] = source
    }
    if (keep) pinned.add(id)
    playlist?.add(id)
    // Evict least recently used unpinned entries, sparing the links of the playlist being rewritten
    while (sources.size > pinned.size + 512) {
      val old = sources.keys.firstOrNull { it !in pinned && playlist?.contains(it) != true } ?: break
      sources.remove(old)
    }
    return "$address/$id"
  }

  private fun serve(socket: Socket) {
    // A receiver that stalls for 15 s while sending its request gets a SocketTimeoutException,
    // which the worker treats as an ignored IOException.
    socket.soTimeout = 15000
    val reader = socket.getInputStream().bufferedReader(Charsets.US_ASCII)
    val head = reader.readLine() ?: return
    val parts = head.split(' ')
    val headers = linkedMapOf<String, String>()
    // Counts characters without line terminators and gives up without replying once the header
    // block passes 16384.
    var headerBytes = 0
    while (true) {
      val line = reader.readLine() ?: return
      headerBytes += line.length
      if (headerBytes > 16384) return
      if (line.isEmpty()) break
      val index = line.indexOf(':')
      if (index > 0) headers[line.substring(0, index).lowercase()] = line.substring(index + 1).trim()
    }
    // Locked because a get on an access-ordered map reorders it, and register mutates the same
    // map.
    val source = synchronized(this) { parts.getOrNull(1)?.removePrefix("/")?.let(sources::get) }
    val out = socket.getOutputStream()
    // Preflight requests get 204 whether or not the id exists.
    if (parts[0] == "OPTIONS") {
      head(out, "204 No Content", emptyMap())
      return
    }
    if (source == null || parts[0] !in listOf("GET", "HEAD")) {
      head(out, "404 Not Found", mapOf("Content-Length" to "0"))
      return
    }
    if (source.uri.scheme in listOf("file", "content")) {
      context.contentResolver.openAssetFileDescriptor(source.uri, "r")?.use { descriptor ->
        val size = descriptor.length
        // Only the bytes=start-end form matches. For size 1000, bytes=100- gives start 100, end
        // 999, length 900 and a 206; bytes=100-5000 clamps end to 999. A suffix range like
        // bytes=-500 does not match, so the whole file is sent with 200.
        val range = headers["range"]?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it) }
        val start = range?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        val end = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1)
        if (start < 0 || start >= size || end < start) {
          head(out, "416 Range Not Satisfiable", mapOf("Content-Range" to "bytes */$size"))
          return
        }
        val length = end - start + 1
        head(out, if (range == null) "200 OK" else "206 Partial Content", mapOf(
          "Content-Length" to "$length",
          "Content-Type" to (context.contentResolver.getType(source.uri) ?: Media.castMime(source.uri.toString()) ?: "audio/mpeg"),
          "Accept-Ranges" to "bytes"
        ) + if (range == null) emptyMap() else mapOf("Content-Range" to "bytes $start-$end/$size"))
        if (parts[0] == "HEAD") return
        descriptor.createInputStream().use { input ->
          var skipped = start
          // If skip makes no progress the headers are already sent, so the response just ends with
          // no body.
          while (skipped > 0) {
            val next = input.skip(skipped)
            if (next <= 0) return
            skipped -= next
          }
          val buffer = ByteArray(64 * 1024)
          var remaining = length
          while (remaining > 0) {
            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
            if (read < 0) break
            out.write(buffer, 0, read)
            remaining -= read
          }
        }
      }
      return
    }
    var url = URL(source.uri.toString())
    var upstreamHeaders = source.headers
    var response: HttpURLConnection? = null
    try {
      // Follow redirects manually, dropping the source headers when the origin changes
      repeat(9) {
        val connection = url.openConnection() as HttpURLConnection
        response = connection
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15000
        connection.readTimeout = 20000
        connection.requestMethod = parts[0]
        for ((name, value) in upstreamHeaders) connection.setRequestProperty(name, value)
        // Requests identity encoding so the copied Content-Length matches the bytes relayed.
        connection.setRequestProperty("Accept-Encoding", "identity")
        headers["range"]?.let { connection.setRequestProperty("Range", it) }
        val status = connection.responseCode
        if (status in listOf(301, 302, 303, 307, 308)) {
          val location = connection.getHeaderField("Location") ?: error("Missing redirect")
          val next = URL(url, location)
          if (next.protocol !in listOf("http", "https")) return
          // Headers stay only while scheme, host and port are unchanged, so they are not sent to
          // another origin.
          if (next.protocol != url.protocol || next.host != url.host || next.port != url.port) upstreamHeaders = emptyMap()
          connection.disconnect()
          url = next
          return@repeat
        }
        val output = linkedMapOf<String, String>()
        listOf("Content-Type", "Content-Length", "Content-Range", "Accept-Ranges").forEach {
          connection.getHeaderField(it)?.let { value -> output[it] = value }
        }
        val contentType = output["Content-Type"].orEmpty()
        val hls = url.path.endsWith(".m3u8") ||
          contentType.contains("mpegurl", true)
        // Only a full 200 GET of a playlist is rewritten; HEAD and partial responses are proxied
        // as they are.
        if (hls && status == 200 && parts[0] == "GET") {
          // HLS playlists are rewritten so every link also goes through the relay
          val manifest = connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            // Checks the size before each read, so the buffer can grow up to 16 KiB past 2 MiB; a
            // manifest longer than 2097152 characters gets no reply.
            while (output.size() <= 2097152) {
              val read = input.read(buffer)
              if (read < 0) break
              output.write(buffer, 0, read)
            }
            output.toString("UTF-8")
          }
          if (manifest.length <= 2097152) {
            val links = HashSet<String>()
            // Tag lines have only their URI="..." attributes relayed, and every other non-blank
            // line is treated as a link; each link is registered with the playlist's set so this
            // rewrite cannot evict its own links.
            val rewritten = manifest.lineSequence().joinToString("\n") { line ->
              if (line.isBlank() || line.startsWith("#")) Regex("URI=\"([^\"]+)\"").replace(line) {
                "URI=\"${serveLink(url, upstreamHeaders, it.groupValues[1], links)}\""
              } else serveLink(url, upstreamHeaders, line.trim(), links)
            }.toByteArray(Charsets.UTF_8)
            // The upstream length no longer applies once links are replaced, so it is replaced
            // with the rewritten size.
            output["Content-Length"] = "${rewritten.size}"
            head(out, "200 OK", output)
            out.write(rewritten)
          }
          return
        }
        head(out, "$status ${connection.responseMessage}", output)
        if (parts[0] != "HEAD") {
          (if (status < 400) connection.inputStream else connection.errorStream)?.use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              out.write(buffer, 0, read)
            }
          }
        }
        return
      }
    } finally {
      // Disconnects the connection from the last try, which the redirect branch has not already
      // closed.
      response?.disconnect()
    }
  }

  private fun serveLink(base: URL, headers: Map<String, String>, value: String, playlist: MutableSet<String>): String {
    // Resolves relative links against the playlist URL after redirects. A non-http(s) link throws
    // IOException, which aborts the whole rewrite with no reply.
    val url = URL(base, value)
    if (url.protocol !in listOf("http", "https")) throw IOException("Unsupported Cast playlist link")
    val sameOrigin = url.protocol == base.protocol && url.host == base.host && url.port == base.port
    // Segment links are unpinned so that long HLS sessions can be evicted under the 512 cap; the
    // playlist being rewritten keeps all of its own.
    return register(Source(Uri.parse(url.toString()), if (sameOrigin) headers else emptyMap()), keep = false, playlist)
  }

  /**
   * Every reply carries permissive CORS headers for the receiver page and Connection: close, since
   * each socket serves one request.
   */
  private fun head(out: OutputStream, status: String, headers: Map<String, String>) {
    out.write((
      "HTTP/1.1 $status\r\nAccess-Control-Allow-Origin: *\r\nAccess-Control-Allow-Headers: Range\r\nAccess-Control-Expose-Headers: Content-Length, Content-Range, Accept-Ranges\r\nConnection: close\r\n" +
        headers.entries.joinToString("") { "${it.key}: ${it.value}\r\n" } + "\r\n"
      ).toByteArray(Charsets.UTF_8))
  }

  /**
   * Clearing sources invalidates every relay URL issued so far; the next register binds a new port
   * and builds a new address.
   */
  @Synchronized fun reset() {
    server?.close(); server = null; sources.clear(); pinned.clear()
    sockets.forEach { runCatching { it.close() } }; sockets.clear()
  }

  /**
   * After shutdownNow the pool rejects new tasks, so a later relay attempt fails and
   * toMediaQueueItem falls back to the default item.
   */
  fun close() { reset(); workers.shutdownNow() }
}
