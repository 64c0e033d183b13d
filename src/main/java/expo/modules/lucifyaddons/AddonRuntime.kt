/*
 * Runs one addon in a separately bound worker service and carries messages both ways over Android
 * Messengers. start binds the service, sends START with the addon code and this runtime's own
 * Messenger, then waits for READY. call sends CALL messages under random ids and waits for the
 * matching RESULT. HOST messages from the worker are checked against count and size limits, passed
 * to the app through emitHost, and answered later through hostReply as REPLY. Any error,
 * disconnect or worker ERROR goes through fail into close, which ends pending waits, sends STOP,
 * unbinds on the main thread and frees the slot.
 */
package expo.modules.lucifyaddons

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class AddonRuntime(
  private val context: Context,
  private val id: String,
  private val network: () -> AddonNetworkPolicy?,
  private val emitHost: (String, String, String, String) -> Unit
) {
  /**
   * Only written on the main thread, in start's Main block and in close's posted block.
   */
  private var bound = false

  /**
   * Volatile because the main-thread handler, coroutine threads and callers all read it.
   */
  @Volatile
  private var closed = false

  /**
   * Key for AddonNetwork, so close can cancel this runtime's fetches.
   */
  private val session = UUID.randomUUID().toString()
  /**
   * A SupervisorJob keeps one failed message task from cancelling the others; close cancels the
   * whole scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val ready = CompletableDeferred<Unit>()
  private val connected = CompletableDeferred<Messenger>()
  /**
   * Pending calls keyed by random id; a late RESULT for a removed id is dropped.
   */
  private val results = ConcurrentHashMap<String, CompletableDeferred<String>>()
  private val hosts = ConcurrentHashMap.newKeySet<String>()
  /**
   * Payload length in characters for each id in hosts, summed against the 4 MiB budget.
   */
  private val hostSizes = ConcurrentHashMap<String, Int>()
  private var remote: Messenger? = null
  /**
   * Index into the shared slots array on older Android, or -1 when none is held.
   */
  private var slot = -1
  /**
   * The data and what fields are copied before launching because the system reuses the Message
   * object after handleMessage returns.
   */
  private val incoming = Messenger(object : Handler(Looper.getMainLooper()) {
    override fun handleMessage(message: Message) {
      if (closed) {
        return
      }
      val data = message.data
      val what = message.what
      scope.launch {
        try {
          // A message with no bundle throws here and stops the runtime through the catch below.
          val payload = WorkerWire.text(data!!)
          when (what) {
            WorkerWire.HOST -> {
              if (closed) {
                return@launch
              }
              // Quick rejection before the size checks; it is repeated under the lock because
              // another task can add a call in between.
              if (hosts.size >= 256) {
                throw IllegalStateException("Too many addon host calls")
              }
              val callId = data.getString("id")!!
              val name = data.getString("name")!!
              // Lengths are in characters: 100 for id and name, 2 * 1024 * 1024 for the payload.
              if (callId.length > 100 || name.length > 100 || payload.length > 2 * 1024 * 1024) {
                throw IllegalStateException("Invalid addon host message")
              }
              // A fetch call with a policy bypasses the host bookkeeping and 4 MiB budget; its
              // reply goes straight back as a REPLY.
              val policy = if (name == "fetch") network() else null
              if (policy != null) {
                // The reply can arrive after close, so it is sent only while the runtime is open
                // and remote is set.
                AddonNetwork.fetch(session, id, payload, policy) { reply ->
                  if (closed || !connected.isCompleted) {
                    return@fetch
                  }
                  runCatching {
                    WorkerWire.send(
                      scope,
                      remote!!,
                      WorkerWire.REPLY,
                      Bundle().apply { putString("id", callId) },
                      reply
                    )
                  }.onFailure {
                    fail(it)
                  }
                }
                return@launch
              }
              // Count, budget and insert happen under one lock. With 3,600,000 characters
              // outstanding, a 600,000-character payload makes 4,200,000, which is over 4,194,304,
              // so the call is refused.
              val accepted = synchronized(hosts) {
                if (hosts.size >= 256) {
                  throw IllegalStateException("Too many addon host calls")
                }
                if (hostSizes.values.sum() + payload.length > 4 * 1024 * 1024) {
                  false
                } else {
                  // A repeated id throws, which stops the runtime.
                  check(hosts.add(callId)) { "Duplicate addon host call" }
                  hostSizes[callId] = payload.length
                  true
                }
              }
              // Going over budget only fails this one call; the worker gets a failure REPLY and
              // keeps running.
              if (!accepted) {
                runCatching {
                  WorkerWire.send(
                    scope,
                    remote!!,
                    WorkerWire.REPLY,
                    Bundle().apply { putString("id", callId) },
                    AddonNetwork.failure("The addon has too much data waiting on the app. Try again.")
                  )
                }.onFailure {
                  fail(it)
                }
                return@launch
              }
              // The app answers later through hostReply with the same callId.
              emitHost(id, callId, name, payload)
            }
            WorkerWire.RESULT -> results.remove(data.getString("id"))?.complete(payload)
            WorkerWire.READY -> ready.complete(Unit)
            // An ERROR from the worker stops the runtime, using its payload as the message.
            WorkerWire.ERROR -> fail(IllegalStateException(payload))
          }
        } catch (error: Throwable) {
          fail(error)
        }
      }
    }
  })

  private val connection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, binding: IBinder) {
      // A connection that arrives after close is ignored; close's posted block still unbinds if
      // bound was set.
      if (closed) {
        return
      }
      remote = Messenger(binding)
      connected.complete(remote!!)
    }

    // A disconnect, a dead binding and a null binding all end the runtime the same way.
    override fun onServiceDisconnected(name: ComponentName) {
      fail(IllegalStateException("The addon exceeded its resource limit or stopped"))
    }

    override fun onBindingDied(name: ComponentName) = onServiceDisconnected(name)

    override fun onNullBinding(name: ComponentName) = onServiceDisconnected(name)
  }

  fun isRunning() = ready.isCompleted && !closed

  /**
   * The 20-second limit covers binding, connecting and the READY answer together.
   */
  suspend fun start(code: String) {
    withTimeout(20_000) {
      withContext(Dispatchers.Main) {
        val intent = Intent(context, AddonWorkerService::class.java)
        // On API 29 and later, each start uses a fresh instance name, so each addon gets its own
        // isolated process.
        bound = if (Build.VERSION.SDK_INT >= 29) {
          context.bindIsolatedService(
            intent,
            Context.BIND_AUTO_CREATE,
            UUID.randomUUID().toString().replace("-", ""),
            context.mainExecutor,
            connection
          )
        } else {
          // Older Android versions bind one of a fixed set of worker services.
          synchronized(slots) {
            // Takes the first free slot out of 8 shared by every runtime; close gives it back.
            slot = slots.indexOfFirst { !it }
            check(slot >= 0) { "Too many running addons for this Android version" }
            slots[slot] = true
          }
          // For example, slot 3 binds AddonWorker3.
          intent.setClassName(context, "expo.modules.lucifyaddons.AddonWorker$slot")
          context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
        if (!bound) {
          throw IllegalStateException("The isolated addon worker could not start")
        }
      }
      // The host messenger goes with START, and start returns only after the worker answers with
      // READY, all within 20 seconds.
      val worker = connected.await()
      val data = Bundle().apply { putParcelable("host", incoming) }
      WorkerWire.send(scope, worker, WorkerWire.START, data, code)
      ready.await()
    }
  }

  /**
   * Counts TOO_SLOW answers in a row across all calls on this runtime.
   */
  private val slowInARow = AtomicInteger(0)

  /**
   * With timeoutMs of 5000, the worker gets the value for its own limit, and this side waits up to
   * 12000 ms before timing out.
   */
  suspend fun call(request: String, timeoutMs: Long): String {
    if (closed) {
      throw IllegalStateException("The addon worker has stopped")
    }
    // New calls are refused once 128 are pending.
    if (results.size >= 128) {
      throw IllegalStateException("Too many pending addon requests")
    }
    val key = UUID.randomUUID().toString()
    val result = CompletableDeferred<String>()
    results[key] = result
    return try {
      val worker = connected.await()
      val data = Bundle().apply {
        putString("id", key)
        putLong("timeout", timeoutMs)
      }
      WorkerWire.send(scope, worker, WorkerWire.CALL, data, request)
      // One timed-out answer is tolerated; two in a row stop the runtime.
      withTimeout(timeoutMs + 7000) { result.await() }.also {
        if (it == WorkerWire.TOO_SLOW) {
          if (slowInARow.incrementAndGet() >= 2) fail(IllegalStateException("The addon took too long to answer"))
        } else {
          slowInARow.set(0)
        }
      }
    } catch (error: Throwable) {
      // Any failure here, including the timeout above, stops the runtime; the caller's own
      // cancellation does not.
      if (error !is CancellationException || error is TimeoutCancellationException) fail(error)
      throw error
    } finally {
      // Removing the key here means a RESULT that arrives late finds nothing to complete.
      results.remove(key)
    }
  }

  /**
   * Lets the caller tell which runtime a host reply belongs to.
   */
  fun ownsHostCall(callId: String) = !closed && hosts.contains(callId)

  fun hostReply(callId: String, reply: String) {
    val owned = synchronized(hosts) {
      // Removing under the same lock as the insert frees the call's share of the 4 MiB budget; an
      // unknown or already answered id sends nothing.
      hosts.remove(callId).also { if (it) hostSizes.remove(callId) }
    }
    if (!owned || closed || !connected.isCompleted) {
      return
    }
    runCatching {
      WorkerWire.send(
        scope,
        remote!!,
        WorkerWire.REPLY,
        Bundle().apply { putString("id", callId) },
        reply
      )
    }.onFailure {
      fail(it)
    }
  }

  /**
   * Pending waits get the real cause here before close, whose later "Addon stopped" errors have no
   * effect on deferreds that are already completed.
   */
  private fun fail(error: Throwable) {
    if (closed) {
      return
    }
    ready.completeExceptionally(error)
    connected.completeExceptionally(error)
    results.values.forEach { it.completeExceptionally(error) }
    results.clear()
    close()
  }

  /**
   * Runs only once because of the closed flag; unbinding and freeing the slot are posted to the
   * main thread, where bound was set.
   */
  fun close() {
    if (closed) {
      return
    }
    closed = true
    AddonNetwork.cancel(session)
    val stopped = IllegalStateException("Addon stopped")
    ready.completeExceptionally(stopped)
    connected.completeExceptionally(stopped)
    hosts.clear()
    hostSizes.clear()
    // A deferred completed exceptionally counts as cancelled, so STOP goes out only if the worker
    // Messenger was delivered before this close.
    if (connected.isCompleted && !connected.isCancelled) {
      runCatching { WorkerWire.send(scope, remote!!, WorkerWire.STOP) }
    }
    Handler(Looper.getMainLooper()).post {
      if (bound) {
        runCatching { context.unbindService(connection) }
      }
      bound = false
      if (slot >= 0) {
        synchronized(slots) {
          slots[slot] = false
          slot = -1
        }
      }
    }
    // Fails any call registered after fail cleared the map.
    results.values.forEach { it.completeExceptionally(IllegalStateException("Addon stopped")) }
    results.clear()
    scope.cancel()
  }

  companion object {
    /**
     * Shared by every runtime in the process; true marks a worker service that is in use.
     */
    private val slots = BooleanArray(8)
  }
}
