/*
 * Runs addon HTTP requests described as JSON and answers each through a callback with a JSON
 * string carrying ok true and a value, or ok false and an error. fetch lets at most eight requests
 * run at once and queues the rest per addon. release hands each freed slot to the waiting addons
 * in round-robin order. begin parses the payload, and send checks the host against the policy on
 * every hop, follows redirects itself within one shared deadline, and reads a size-capped body.
 * cancel drops a runtime's queued items and aborts its in-flight calls, which running tracks by
 * runtime string.
 */
package expo.modules.lucifyaddons

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.Dispatcher
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

object AddonNetwork {
  /**
   * Hard ceiling of 16 MiB (16,777,216 bytes) on any response body, and the upper clamp for a
   * requested maxBytes.
   */
  private const val LIMIT = 16L * 1024 * 1024
  private const val MAX_ACTIVE = 8
  private const val MAX_WAITING = 128
  private val REDIRECTS = setOf(301, 302, 303, 307, 308)
  /**
   * In-flight OkHttp calls per runtime, so cancel can abort them; each callback removes its own
   * call.
   */
  private val running = ConcurrentHashMap<String, MutableSet<Call>>()
  private val slots = Any()
  /**
   * Per-addon queues of requests that arrived while every slot was taken; guarded by slots,
   * together with turns and active.
   */
  private val waiting = HashMap<String, ArrayDeque<Waiting>>()
  /**
   * Addons that have queued items, in the order they get the next free slot; an addon is listed
   * here while its queue is non-empty.
   */
  private val turns = ArrayDeque<String>()
  /**
   * Slots in use, at most MAX_ACTIVE; release passes a slot straight to a queued item instead of
   * decrementing when one is waiting.
   */
  private var active = 0
  /**
   * Optional listener given the addon and a map of request metrics or a blocked host; when null,
   * nothing is reported.
   */
  var report: ((String, Map<String, Any?>) -> Unit)? = null
  /**
   * Redirects are off so send can re-check each Location against the policy and count hops;
   * cookies are never stored or sent, and the dispatcher limit matches MAX_ACTIVE.
   */
  private val client by lazy {
    OkHttpClient.Builder()
      .followRedirects(false).followSslRedirects(false).cookieJar(CookieJar.NO_COOKIES)
      .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
      .dispatcher(Dispatcher().apply { maxRequests = MAX_ACTIVE; maxRequestsPerHost = 6 })
      .build()
  }

  /**
   * When a slot is free the request begins at once on the caller's thread; otherwise it waits
   * behind the addon's earlier requests, and a 129th waiting request for one addon fails
   * immediately.
   */
  fun fetch(runtime: String, addon: String, payload: String, policy: AddonNetworkPolicy, done: (String) -> Unit) {
    // start runs the request once it has a slot; stopped answers a queued request that cancel
    // removed.
    val item = Waiting(runtime, { begin(runtime, addon, payload, policy, done) }, { done(failure("The operation was aborted.")) })
    var full = false
    val start = synchronized(slots) {
      if (active < MAX_ACTIVE) { active++; item }
      else {
        val line = waiting.getOrPut(addon) { ArrayDeque() }
        if (line.size < MAX_WAITING) {
          if (line.isEmpty()) turns.addLast(addon)
          line.addLast(item)
        } else full = true
        null
      }
    }
    if (full) {
      done(failure("Too many pending addon network requests.")); return
    }
    // Invoked outside the lock, so request setup and any immediate failure that reaches release do
    // not run while holding slots.
    start?.start?.invoke()
  }

  /**
   * Called once per finished request. Example: with turns [a, b] and two items queued for a, a's
   * first item starts and turns becomes [b, a], so a busy addon cannot starve b.
   */
  private fun release() {
    val next = synchronized(slots) {
      // No addon is waiting, so the slot is given up.
      val addon = turns.removeFirstOrNull() ?: run { active--; return@synchronized null }
      val line = waiting.getValue(addon)
      line.removeFirst().also { if (line.isEmpty()) waiting.remove(addon) else turns.addLast(addon) }
    }
    next?.start?.invoke()
  }

  private fun begin(runtime: String, addon: String, payload: String, policy: AddonNetworkPolicy, done: (String) -> Unit) {
    val settled = AtomicBoolean(false)
    // The flag makes release and done run once even if finish is reached twice, so active is never
    // decremented twice for one request.
    val finish = { body: String -> if (settled.compareAndSet(false, true)) { release(); done(body) } }
    try {
      val json = JSONObject(payload)
      val url = json.getString("url").toHttpUrlOrNull() ?: return finish(failure("Invalid URL"))
      val method = json.optString("method", "GET").ifEmpty { "GET" }.uppercase()
      val headers = mutableMapOf<String, String>()
      val requestHeaders = json.optJSONObject("headers")
      // Only string header values are kept, under lowercase names, so later lookups such as
      // content-type match whatever case the caller used.
      requestHeaders?.keys()?.forEach { name -> requestHeaders.opt(name).let { if (it is String) headers[name.lowercase()] = it } }
      // Left to OkHttp, which adds its own Accept-Encoding and decompresses gzip transparently
      // only when the request does not set one.
      headers.remove("accept-encoding")
      // A text body is sent as UTF-8 bytes and takes priority over bodyBase64. Its content type
      // defaults to text/plain and gains a charset, so application/json becomes
      // application/json;charset=UTF-8.
      val body = if (json.has("body") && !json.isNull("body")) json.getString("body").toByteArray().also {
        headers["content-type"] = headers["content-type"] ?: "text/plain"
        if (!Regex("(?:^|;)\\s*charset\\s*=", RegexOption.IGNORE_CASE).containsMatchIn(headers["content-type"]!!)) {
          headers["content-type"] = "${headers["content-type"]};charset=UTF-8"
        }
      } else if (json.has("bodyBase64") && !json.isNull("bodyBase64")) {
        // Malformed base64 throws here, and the catch below turns that into a failure reply.
        Base64.decode(json.getString("bodyBase64"), Base64.DEFAULT)
      } else null
      val binary = json.optString("responseType") == "base64"
      // A missing value gives 20000 ms, 90000 is clamped to 60000, 0 becomes 1, and NaN or
      // infinity fall back to 20000.
      val timeout = json.optDouble("timeoutMs", 20_000.0).let {
        if (it.isFinite()) it.coerceIn(1.0, 60_000.0).toLong() else 20_000L
      }
      val requestedCap = json.optDouble("maxBytes", 0.0)
      // Zero means no requested cap, only LIMIT; a request for 100 MiB is clamped to LIMIT, and
      // 1500.7 truncates to 1500.
      val responseCap = if (requestedCap.isFinite() && requestedCap > 0)
        requestedCap.coerceAtMost(LIMIT.toDouble()).toInt() else 0
      // The deadline is absolute, so every redirect hop shares one time budget.
      send(runtime, addon, policy, url, method, headers, body, binary, 0, System.currentTimeMillis() + timeout, responseCap, finish)
    } catch (e: Throwable) {
      // Covers malformed JSON, a missing url and anything else thrown before send; the message
      // becomes the error text.
      finish(failure(e.message ?: "Invalid fetch request"))
    }
  }

  /**
   * Queued requests of this runtime are answered through stopped, and running ones fail through
   * their callbacks once cancelled.
   */
  fun cancel(runtime: String) {
    val removed = mutableListOf<Waiting>()
    synchronized(slots) {
      val addons = waiting.entries.iterator()
      while (addons.hasNext()) {
        val line = addons.next()
        if (line.value.none { it.runtime == runtime }) continue
        removed += line.value.filter { it.runtime == runtime }
        line.value.removeAll { it.runtime == runtime }
        // An emptied queue must also leave turns, or release would call getValue on a key that is
        // gone.
        if (line.value.isEmpty()) { addons.remove(); turns.remove(line.key) }
      }
    }
    // The queue is emptied first, so the slots these cancellations free never start its items.
    running.remove(runtime)?.forEach { it.cancel() }
    // Answered after the lock is released, since done is outside code.
    removed.forEach { it.stopped() }
  }

  /**
   * A queued request, tagged with its runtime so cancel can pick it out.
   */
  private class Waiting(val runtime: String, val start: () -> Unit, val stopped: () -> Unit)

  /**
   * Returns an error message when the host is refused, or null when it is allowed. A private
   * address passes only if its host is listed in policy.privateHosts.
   */
  private fun check(url: HttpUrl, policy: AddonNetworkPolicy): String? {
    val host = url.host.lowercase()
    if (!policy.allows(host)) return "This addon isn't allowed to connect to $host"
    if (privateHost(host) && host !in policy.privateHosts)
      return "This addon has no permission to reach a local address."
    return null
  }

  private fun send(
    runtime: String,
    addon: String,
    policy: AddonNetworkPolicy,
    incoming: HttpUrl,
    incomingMethod: String,
    headers: MutableMap<String, String>,
    incomingBody: ByteArray?,
    binary: Boolean,
    hops: Int,
    deadline: Long,
    maxBytes: Int,
    done: (String) -> Unit
  ) {
    var url = incoming
    var method = incomingMethod
    var body = incomingBody
    check(url, policy)?.let {
      // Hosts outside the addon's allow list are reported as blocked.
      if (it.startsWith("This addon isn't allowed")) report?.invoke(addon, mapOf("blocked" to url.host))
      return done(failure(it))
    }
    // Remaining budget for this hop; a redirect chain that has used it up fails before sending.
    val timeout = deadline - System.currentTimeMillis()
    if (timeout <= 0) return done(failure("The operation was aborted."))
    // Only a GET or HEAD of an unescaped /files/ path with no query, credentials, non-default port
    // or headers beyond the listed ones is rewritten. Example: /files/a.zip becomes
    // /shared/catalog/files/a.zip. The policy check above ran on the original host, and the reply
    // still reports the original url.
    if (url.scheme == "https" && url.host == "files.catalog.example" && url.port == 443 &&
        url.encodedUsername.isEmpty() && url.encodedPassword.isEmpty() && (method == "GET" || method == "HEAD") &&
        url.encodedQuery == null &&
        headers.keys.all { it.lowercase() in setOf("accept", "accept-encoding", "accept-language", "cache-control", "if-modified-since", "if-none-match", "range", "user-agent") } &&
        url.encodedPath.startsWith("/files/") && '%' !in url.encodedPath) {
      // Plain file downloads are served from the mirror host.
      url = url.newBuilder()
        .host("mirror.example")
        .encodedPath("/shared/catalog${url.encodedPath}")
        .build()
    }
    val request = Request.Builder().url(url)
    // OkHttp throws on invalid header names or values; such headers are skipped instead of failing
    // the request.
    headers.forEach { (name, value) -> runCatching { request.header(name, value) } }
    val contentType = headers["content-type"]?.toMediaTypeOrNull()
    // OkHttp refuses a body on GET or HEAD and requires one for methods such as POST, so other
    // methods get an empty body when none was given.
    request.method(method, if (method == "GET" || method == "HEAD") null else (body ?: ByteArray(0)).toRequestBody(contentType))
    val call = client.newCall(request.build())
    // The call timeout spans connecting, writing and reading, and is set to the time left before
    // the deadline.
    call.timeout().timeout(timeout, TimeUnit.MILLISECONDS)
    // Registered before enqueue, so cancel can reach the call as soon as it exists.
    val calls = running.getOrPut(runtime) { ConcurrentHashMap.newKeySet() }
    calls.add(call)
    val started = System.currentTimeMillis()
    call.enqueue(object : Callback {
      override fun onFailure(call: Call, e: IOException) {
        running[runtime]?.remove(call)
        report?.invoke(addon, mapOf(
          "host" to incoming.host, "method" to method,
          "ms" to (System.currentTimeMillis() - started),
          "error" to (e.message ?: "failed"),
          // Cancelled calls are marked with code -999.
          "code" to if (call.isCanceled()) -999 else null, "hops" to hops,
        ))
        // A cancelled call is answered with the abort message, any other error with its own
        // message.
        done(failure(if (call.isCanceled()) "The operation was aborted." else (e.message ?: "Network request failed")))
      }

      override fun onResponse(call: Call, response: Response) {
        running[runtime]?.remove(call)
        response.use {
          report?.invoke(addon, mapOf("host" to incoming.host, "method" to method, "status" to response.code, "ms" to (System.currentTimeMillis() - started)))
          val location = response.header("Location")
          // A redirect status without a Location header falls through and is returned as an
          // ordinary response.
          if (response.code in REDIRECTS && location != null) {
            // hops counts redirects already followed, so ten are followed and the eleventh fails.
            if (hops >= 10) return done(failure("The addon followed too many redirects."))
            // Resolved against the URL this hop requested, so relative locations work; the next
            // hop is checked against the policy again.
            val next = incoming.resolve(location) ?: return done(failure("Invalid redirect"))
            val nextHeaders = LinkedHashMap(headers)
            // Credentials are kept only when scheme, host and port all stay the same.
            if (next.scheme != incoming.scheme || next.host != incoming.host || next.port != incoming.port) {
              listOf("authorization", "cookie", "proxy-authorization").forEach(nextHeaders::remove)
            }
            // A 303 turns anything but HEAD into a bodiless GET, and 301 or 302 does so only for
            // POST; 307 and 308 keep the method and body.
            if (response.code == 303 && method != "HEAD" || response.code in listOf(301, 302) && method == "POST") {
              method = "GET"; body = null
              listOf("content-type", "content-length", "content-encoding", "content-language", "content-location").forEach(nextHeaders::remove)
            }
            return send(runtime, addon, policy, next, method, nextHeaders, body, binary, hops + 1, deadline, maxBytes, done)
          }
          val stream = response.body ?: return done(failure("No response"))
          // Without a cap, a declared length over LIMIT fails before reading; an unknown length is
          // -1 and goes on to the loop below.
          if (maxBytes == 0 && stream.contentLength() > LIMIT)
            return done(failure("The addon response is too large."))
          val bytes = try {
            val input = stream.byteStream(); val output = ByteArrayOutputStream()
            val chunk = ByteArray(64 * 1024); var read: Int
            while (input.read(chunk).also { read = it } >= 0) {
              // With a cap, only the bytes still allowed are written. Example: a cap of 100000
              // after two 65536-byte reads writes 65536, then 34464.
              output.write(chunk, 0, if (maxBytes > 0) minOf(read, maxBytes - output.size()) else read)
              // Stop once the requested number of bytes has been read.
              if (maxBytes > 0 && output.size() >= maxBytes) break
              // Only reachable without a cap, since any cap is at most LIMIT and breaks first.
              if (output.size() > LIMIT) return done(failure("The addon response is too large."))
            }
            output.toByteArray()
          } catch (e: IOException) { return done(failure(e.message ?: "Network request failed")) }
          val outgoingHeaders = JSONObject()
          // Repeated headers are merged into one comma-separated value under a lowercase name.
          response.headers.names().forEach { name -> outgoingHeaders.put(name.lowercase(), response.headers.values(name).joinToString(", ")) }
          val value = JSONObject().put("status", response.code).put("ok", response.isSuccessful)
            .put("url", incoming.toString()).put("headers", outgoingHeaders)
            .put("body", if (binary) Base64.encodeToString(bytes, Base64.NO_WRAP) else String(bytes))
          done(JSONObject().put("ok", true).put("value", value).toString())
        }
      }
    })
  }

  /**
   * Builds the error reply: a JSON object with ok set to false and the message.
   */
  fun failure(message: String): String = JSONObject().put("ok", false).put("error", message).toString()

  /** Whether a host names a private, loopback, link-local or special-use address. */
  fun privateHost(raw: String): Boolean {
    // Brackets and a trailing root dot are stripped, so [::1] and localhost. are judged like ::1
    // and localhost.
    val host = raw.lowercase().removePrefix("[").removeSuffix("]").removeSuffix(".")
    if (host == "localhost" || host.endsWith(".localhost") || host.endsWith(".local") || host.endsWith(".lan")) {
      return true
    }

    // Applies only to exactly four all-digit labels.
    host.split(".").takeIf { it.size == 4 && it.all { part -> part.isNotEmpty() && part.all(Char::isDigit) } }?.let { parts ->
      // A leading zero makes resolvers read the octet as octal, so "0177" is 127.
      val octets = parts.map { (if (it.length > 1 && it.startsWith("0")) it.toIntOrNull(8) else it.toIntOrNull()) ?: 999 }
      // Malformed quads with an octet over 255, or an octal one with 8 or 9, are treated as private.
      if (octets.any { it > 255 }) return true
      val a = octets[0]
      val b = octets[1]
      return a == 0 || a == 10 || a == 127 ||
        (a == 169 && b == 254) ||
        (a == 172 && b in 16..31) ||
        (a == 192 && b == 168) ||
        (a == 100 && b in 64..127) ||
        a >= 224
    }

    // Decimal, octal or hex host forms that may still encode an IPv4 address.
    val looksNumericHost = !host.contains(':') &&
      host.all { it.isDigit() || it in 'a'..'f' || it == '.' || it == 'x' } &&
      host.split(".").last().let { label ->
        label.isNotEmpty() && (label.all(Char::isDigit) || label.startsWith("0x"))
      }
    // Such forms are refused outright, for example 2130706433 or 0x7f.1.
    if (looksNumericHost) return true
    // Anything else without a colon is a hostname and is judged public here.
    if (!host.contains(':')) return false

    // Matches the all-zero and loopback forms, such as :: and ::1.
    if (host.matches(Regex("^(?:0*:)*0*1?$"))) return true
    // Unique-local fc and fd, link-local fe8 to feb, and multicast ff prefixes.
    if (host.contains(Regex("^(?:fc|fd|fe[89ab]|ff)"))) return true

    Regex("^(?:0*:)*ffff:([0-9a-f]{1,4}):([0-9a-f]{1,4})$").find(host)?.let { match ->
      val hi = match.groupValues[1].toInt(16)
      val lo = match.groupValues[2].toInt(16)
      return privateHost("${hi shr 8}.${hi and 255}.${lo shr 8}.${lo and 255}")
    }
    // The same check for the dotted mapped form, such as ::ffff:10.0.0.1.
    Regex("^(?:0*:)*ffff:(\\d+\\.\\d+\\.\\d+\\.\\d+)$").find(host)?.let { match ->
      return privateHost(match.groupValues[1])
    }
    return false
  }

}
