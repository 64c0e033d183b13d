package expo.modules.lucifyplayer

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/** A small HTTP server on the loopback address, for the paths a test gives it. */
class LocalHttp(private val routes: Map<String, (HttpExchange) -> Unit>) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 8).apply {
    routes.forEach { (path, handle) -> createContext(path) { exchange -> exchange.use(handle) } }
    start()
  }

  fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  override fun close() = server.stop(0)

  companion object {
    /** Answers with [body], honouring a single "bytes=a-b" range as a file server does. */
    fun bytes(body: ByteArray, type: String = "audio/mpeg"): (HttpExchange) -> Unit = { exchange ->
      val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it) }
      val start = range?.groupValues?.get(1)?.toInt() ?: 0
      val end = range?.groupValues?.get(2)?.toIntOrNull()?.coerceAtMost(body.size - 1) ?: (body.size - 1)
      exchange.responseHeaders.add("Content-Type", type)
      exchange.responseHeaders.add("Accept-Ranges", "bytes")
      if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${body.size}")
      exchange.sendResponseHeaders(if (range != null) 206 else 200, (end - start + 1).toLong())
      exchange.responseBody.write(body, start, end - start + 1)
    }
  }
}
