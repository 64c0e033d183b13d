/*
 * Runs a small HTTP server on the local network so that a browser on the same Wi-Fi or Ethernet
 * network can upload audio files into the app's cache. start finds an IPv4 address on a Wi-Fi or
 * Ethernet network, listens on a free port and builds a URL whose path holds a random token. An
 * accept thread hands each connection to a small worker pool, which runs serve. serve either
 * returns the upload page or streams a POST body to a file, then records it in uploads. stop
 * closes everything and deletes the recorded files, while the object's lock guards token changes
 * against finishing uploads.
 */
package expo.modules.lucifyplayer

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object LibraryTransfer {
  private var server: ServerSocket? = null
  private var workers: ExecutorService? = null
  /**
   * Hex form of a UUID without dashes; it is empty while stopped, and serve refuses requests in
   * that case.
   */
  private var token = ""
  private var address = ""
  /**
   * Each entry holds "uri", "name" and "size"; worker threads add entries while state may read
   * them at the same time.
   */
  private val uploads = CopyOnWriteArrayList<Map<String, Any>>()
  /**
   * Open client connections, kept so stop can close them and unblock workers waiting on reads.
   */
  private val sockets = CopyOnWriteArrayList<Socket>()

  @Synchronized
  fun start(context: Context): Map<String, Any> {
    // Stopping first means a restart drops the old listener, workers and uploaded files and issues
    // a fresh token.
    stop()
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Takes the first network with Wi-Fi or Ethernet transport, which is not necessarily the
    // default network.
    val network = connectivity.allNetworks.firstOrNull { candidate ->
      val capabilities = connectivity.getNetworkCapabilities(candidate)
      capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
    } ?: throw IllegalStateException("Connect your phone and computer to the same Wi-Fi network.")
    // IPv6 and loopback addresses are skipped, so the URL always carries a dotted IPv4 host.
    val host = connectivity.getLinkProperties(network)?.linkAddresses?.map { it.address }?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
      ?: throw IllegalStateException("No local Wi-Fi address is available.")

    token = UUID.randomUUID().toString().replace("-", "")
    // Port 0 lets the system choose a free port, which is read back through localPort.
    val listener = ServerSocket(0)
    server = listener
    address = "http://${host.hostAddress}:${listener.localPort}/$token"
    // Two threads plus a queue of two allow four connections at once; a fifth is rejected and
    // closed below.
    workers = ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(2))
    Thread {
      // The loop ends when stop closes the listener, because accept then throws an IOException.
      while (!listener.isClosed) {
        try {
          val socket = listener.accept()
          // A 120-second read timeout keeps a stalled client from holding a worker indefinitely.
          socket.soTimeout = 120_000
          sockets.add(socket)
          try {
            workers?.execute { serve(context, socket) } ?: socket.close()
          } catch (_: RejectedExecutionException) {
            socket.close()
            sockets.remove(socket)
          }
        } catch (_: IOException) {
          break
        }
      }
    }.start()
    return state()
  }

  @Synchronized
  fun stop() {
    try { server?.close() } catch (_: IOException) {}
    server = null
    sockets.forEach { try { it.close() } catch (_: IOException) {} }
    sockets.clear()
    workers?.shutdownNow()
    workers = null
    // Each stored uri is a file URI, so its path names the cached copy; files not yet imported are
    // discarded here.
    uploads.forEach { File(Uri.parse(it["uri"] as String).path!!).delete() }
    uploads.clear()
    address = ""
    token = ""
  }

  /**
   * url is an empty string while the server is stopped.
   */
  fun state(): Map<String, Any> = mapOf("url" to address, "files" to uploads.toList())

  /**
   * Content-Length counts the encoded bytes, not the characters, and every status other than 200
   * gets the reason text Error.
   */
  private fun reply(socket: Socket, code: Int, text: String, type: String = "text/plain; charset=utf-8") {
    val body = text.toByteArray()
    val header = "HTTP/1.1 $code ${if (code == 200) "OK" else "Error"}\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nConnection: close\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\n\r\n"
    socket.getOutputStream().apply { write(header.toByteArray()); write(body); flush() }
  }

  private fun closeSocket(socket: Socket) {
    sockets.remove(socket)
    runCatching { socket.close() }
  }

  private fun serve(context: Context, socket: Socket) {
    // The token is captured up front so the commit step can detect a stop or restart during a long
    // upload.
    val activeToken = synchronized(this) { token }
    var output: File? = null
    try {
      val input = BufferedInputStream(socket.getInputStream())
      val headerBytes = ByteArrayOutputStream()
      // Read the request head byte by byte up to the blank line, capped at 32 KB.
      while (headerBytes.size() < 32_768) {
        val value = input.read()
        if (value < 0) break
        headerBytes.write(value)
        if (headerBytes.size() >= 4 && headerBytes.toByteArray().takeLast(4) == listOf<Byte>('\r'.code.toByte(), '\n'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte())) break
      }
      val lines = headerBytes.toString("UTF-8").split("\r\n")
      // For the request line "POST /<token>/upload?name=a.mp3 HTTP/1.1", parts[0] is the method
      // and parts[1] is the target.
      val parts = lines[0].split(' ')
      if (parts.size < 2 || token.isEmpty()) return reply(socket, 400, "Invalid request").also { closeSocket(socket) }
      val url = URI(parts[1])
      val isIndex = url.path == "/$token"
      val isUpload = url.path == "/$token/upload"
      if (!isIndex && !isUpload) return reply(socket, 404, "Not found").also { closeSocket(socket) }
      if (parts[0] == "GET" && isIndex) return reply(socket, 200, page(), "text/html; charset=utf-8").also { closeSocket(socket) }
      // A GET on the upload path or a POST on the index path ends here with 405.
      if (parts[0] != "POST" || !isUpload) return reply(socket, 405, "Not allowed").also { closeSocket(socket) }

      // Header names are lowercased and values trimmed; a repeated header keeps its last value,
      // and lines without a colon are dropped.
      val headers = lines.drop(1).mapNotNull { line ->
        val split = line.indexOf(':')
        if (split > 0) line.substring(0, split).lowercase() to line.substring(split + 1).trim() else null
      }.toMap()
      val length = headers["content-length"]?.toLongOrNull()
      // The cap is 2 GiB (2147483648 bytes); a missing, non-numeric or zero length is refused.
      if (length == null || length <= 0 || length > 2L * 1024 * 1024 * 1024) return reply(socket, 413, "Choose an audio file smaller than 2 GB.").also { closeSocket(socket) }
      // The query is parsed against a placeholder base, which decodes it; for example
      // "name=dir%2Fsong.MP3" gives "song.MP3", cut to 240 characters.
      val name = Uri.parse("http://localhost/?" + url.rawQuery).getQueryParameter("name")?.substringAfterLast('/')?.substringAfterLast('\\')?.take(240).orEmpty()
      // The match ignores case, needs at least one character before the dot, and "aiff?" accepts
      // both aif and aiff.
      if (!Regex("(?i).+\\.(mp3|m4a|m4b|flac|wav|aac|ogg|opus|aiff?|alac|mp4)$").matches(name)) return reply(socket, 415, "Choose an audio file.").also { closeSocket(socket) }

      val directory = File(context.cacheDir, "library-transfer").apply { mkdirs() }
      // 16 MiB of headroom is required beyond the body length.
      if (directory.usableSpace < length + 16L * 1024 * 1024) return reply(socket, 507, "Your phone needs more free storage.").also { closeSocket(socket) }
      // The stored name is a random UUID with only the client's extension, so client names never
      // form paths and repeated names do not clash.
      val file = File(directory, UUID.randomUUID().toString() + "." + name.substringAfterLast('.'))
      output = file
      file.outputStream().use { stream ->
        var remaining: Long = length
        val buffer = ByteArray(65_536)
        while (remaining > 0) {
          val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
          // A stream that ends early lands in the catch below, which deletes the partial file.
          if (read < 0) throw EOFException()
          stream.write(buffer, 0, read)
          remaining -= read
        }
      }
      // Drop the upload if the transfer was stopped or restarted meanwhile.
      synchronized(this) {
        // Throwing here deletes the written file, so a stopped or restarted session never lists
        // it.
        if (token != activeToken || token.isEmpty()) throw IOException("Transfer stopped")
        uploads.add(mapOf("uri" to Uri.fromFile(file).toString(), "name" to name, "size" to length))
      }
      // Clearing output keeps the finally block from deleting the file that was just recorded.
      output = null
      reply(socket, 200, "Uploaded")
      closeSocket(socket)
    } catch (_: Exception) {
      // Writing the error reply can fail on a broken socket, and that failure is ignored.
      try { reply(socket, 400, "Upload interrupted. Try sending the file again.") } catch (_: Exception) {}
      output?.delete()
      closeSocket(socket)
    } finally {
      output?.delete()
      closeSocket(socket)
    }
  }

  /**
   * The page script sends the chosen files one at a time as raw POST bodies to the current path
   * plus "/upload?name=", and it stops at the first non-OK response, showing that response's text.
   */
  private fun page(): String = """<!doctype html><html><meta name="viewport" content="width=device-width,initial-scale=1"><meta charset="utf-8"><title>Transfer to Lucify</title><style>body{font:16px system-ui;background:#06090c;color:#fff;max-width:650px;margin:10vh auto;padding:24px}h1{font-size:36px}p{color:#aaa;line-height:1.5}label{display:block;padding:54px 24px;border:2px dashed #666;border-radius:20px;text-align:center;cursor:pointer}button{background:#f8b055;color:#101010;border:0;border-radius:24px;padding:14px 24px;font:inherit;cursor:pointer}input{max-width:100%;margin:12px}#status{white-space:pre-wrap}</style><h1>Transfer to Lucify</h1><p>Choose music or audiobook files. Keep Lucify open on your phone until the transfer finishes.</p><label id="drop">Drop audio files here<br><input id="files" type="file" multiple accept="audio/*,.m4b,.flac,.opus"><br><button id="send">Send files</button></label><p id="status" role="status"></p><script>const status=document.getElementById('status');async function send(files){document.getElementById('send').disabled=true;try{let done=0;for(const file of files){status.textContent='Sending '+file.name+' ('+(done+1)+' of '+files.length+')';const r=await fetch(location.pathname+'/upload?name='+encodeURIComponent(file.name),{method:'POST',body:file});if(!r.ok)throw Error(await r.text());done++}status.textContent=done+' files sent. Tap Import on your phone.'}catch(e){status.textContent=e.message}finally{document.getElementById('send').disabled=false}}document.getElementById('send').onclick=e=>{e.preventDefault();send(document.getElementById('files').files)};const drop=document.getElementById('drop');drop.ondragover=e=>e.preventDefault();drop.ondrop=e=>{e.preventDefault();send(e.dataTransfer.files)};</script></html>"""
}
