/*
 * Runs one addon's script in its own QuickJS engine and passes work between Kotlin and that
 * script. start exposes a __native object with next, result, host and log functions, evaluates the
 * code, then runs __loop in the background. call queues a JSON request tagged with a new id and
 * waits for result to answer that id. host calls wait in a second map until hostReply answers
 * them. Pending waiters fail if the loop throws, or get a stopped reply on close.
 */
package expo.modules.lucifyaddons

import android.util.Log

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.define

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

/** One QuickJS runtime for one addon. */
internal class EngineRuntime(
    private val id: String,
    private val emitHost: (addonId: String, callId: String, op: String, payload: String) -> Unit,
) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * Unlimited capacity, so send in call never suspends; next hands out one queued item at a time.
   */
  private val requests = Channel<String>(Channel.UNLIMITED)
  private val results = ConcurrentHashMap<String, CompletableDeferred<String>>()
  private val hostCalls = ConcurrentHashMap<String, CompletableDeferred<String>>()
  private val engine =
      QuickJs.create(Dispatchers.Default).apply {
        // Memory and stack limits for this addon's runtime.
        memoryLimit = 256L * 1024L * 1024L
        maxStackSize = 4L * 1024L * 1024L
      }
  @Volatile private var closed = false
  @Volatile private var failed: Throwable? = null

  val isRunning: Boolean
    get() = !closed && failed == null

  suspend fun start(code: String) {
    engine.define("__native") {
      asyncFunction("next") { requests.receive() }
      function("result") { args ->
        results.remove(args[0] as String)?.complete(args[1] as String)
        null
      }
      asyncFunction("host") { args ->
        val callId = UUID.randomUUID().toString()
        val op = args[0] as String
        require(op.length <= 100) { "Invalid addon host call" }
        // New host calls are rejected once 256 are pending.
        require(hostCalls.size < 256) { "Too many pending addon host calls" }
        val payload = args[1] as String
        require(payload.length <= 2 * 1024 * 1024) { "The addon host call is too large" }
        val result = CompletableDeferred<String>()
        // Stored before emitHost, so a reply that arrives at once still finds its deferred.
        hostCalls[callId] = result
        emitHost(id, callId, op, payload)
        result.await()
      }
      function("log") { args ->
        Log.i(
            "LucifyAddon",
            "[$id] ${args.take(10).joinToString(" ").take(4000)}",
        )
        null
      }
    }
    engine.evaluate<Any?>(code, "$id.js")
    scope.launch {
      try {
        // Runs in scope, so the cancel in close also ends this loop.
        engine.evaluate<Any?>("__loop()", "$id-loop.js")
      } catch (error: Throwable) {
        // After close, waiters have already had the stopped reply, so the error is not recorded.
        if (!closed) {
          failed = error
          Log.w("LucifyAddon", "[$id] loop ended: $error")
          results.values.forEach {
            it.completeExceptionally(
                IllegalStateException("Addon $id stopped: ${error.message}", error),
            )
          }
          hostCalls.values.forEach { it.completeExceptionally(error) }
        }
      }
    }
  }

  suspend fun call(request: String, timeoutMs: Long): String {
    check(isRunning) { "Addon $id is not running: ${failed?.message ?: "stopped"}" }
    val requestId = UUID.randomUUID().toString()
    val result = CompletableDeferred<String>()
    results[requestId] = result
    // Checks again after registering, since the loop may fail between the first check and the put.
    if (!isRunning) {
      results.remove(requestId)
      throw IllegalStateException("Addon $id stopped: ${failed?.message}", failed)
    }
    requests.send(JSONObject().put("id", requestId).put("request", request).toString())
    return try {
      // A timeout throws here, and the finally removes the entry so a late result is ignored.
      withTimeout(timeoutMs) { result.await() }
    } finally {
      results.remove(requestId)
    }
  }

  fun hostReply(callId: String, reply: String) {
    hostCalls.remove(callId)?.complete(reply)
  }

  fun close() {
    closed = true
    val stoppedReply = "{\"ok\":false,\"error\":\"addon stopped\"}"
    // Waiters get a JSON error reply, not an exception.
    hostCalls.values.forEach { it.complete(stoppedReply) }
    results.values.forEach { it.complete(stoppedReply) }
    scope.cancel()
    runCatching { engine.close() }
  }
}
