package expo.modules.lucifyaddons

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

/**
 * Runs an addon's JavaScript engine in an isolated process and talks to the
 * host through a [Messenger]. A watchdog kills the process when a job overruns
 * its wall-clock or CPU deadline, or when an idle engine keeps spending CPU.
 */
open class AddonWorkerService : Service() {
  /** The host's reply channel, set once by the startup message. */
  private var host: Messenger? = null

  /** The engine this process hosts. */
  internal var runtime: EngineRuntime? = null

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /** Main-thread handler that drives the watchdog. */
  private val main = Handler(Looper.getMainLooper())

  /** Wall-clock and CPU deadlines of the jobs in flight, checked by the watchdog. */
  internal val deadlines = ConcurrentHashMap<String, Pair<Long, Long>>()

  /** CPU time and clock at the start of the current idle window. */
  internal var idleCpu = Process.getElapsedCpuTime()

  internal var idleWindow = SystemClock.elapsedRealtime()

  internal fun send(kind: Int, fields: Bundle = Bundle(), text: String = "") {
    // Nothing is sent before startup, and a failed send kills the process.
    try { WorkerWire.send(scope, host ?: return, kind, fields, text) } catch (_: Throwable) { die() }
  }

  /** Poor man's cgroups: nothing may hold this process past a ceiling. */
  private val watchdog = object : Runnable {
    override fun run() {
      val elapsed = SystemClock.elapsedRealtime()
      val cpu = Process.getElapsedCpuTime()
      // Deadlines are absolute, in elapsed-realtime milliseconds and this process's CPU
      // milliseconds.
      val overran = deadlines.values.any { elapsed > it.first || cpu > it.second }
      // With no job in flight the engine may spend at most three seconds of CPU
      // per ten-second window.
      val leaked = deadlines.isEmpty() && cpu - idleCpu > 3_000
      if (overran || leaked) die()
      // The window restarts only while idle, so a job's CPU never counts against the idle budget.
      if (deadlines.isEmpty() && elapsed - idleWindow >= 10_000) {
        idleCpu = cpu; idleWindow = elapsed
      }
      // Limits are checked every 250 ms, so a kill can land up to that long past one.
      main.postDelayed(this, 250)
    }
  }

  private val endpoint = Messenger(object : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: Message) {
      val bundle = msg.data
      val what = msg.what
      when (what) {
        WorkerWire.STOP -> die()
        WorkerWire.START -> {
          // Only one startup is accepted, and a second one kills the process.
          if (host != null) die()
          host = bundle.getParcelable("host")
          // Startup gets 15 s of wall-clock time and 10 s of CPU time.
          deadlines["start"] = SystemClock.elapsedRealtime() + 15_000 to
            Process.getElapsedCpuTime() + 10_000
        }
      }
      // Work runs off the main thread so the watchdog keeps firing while the engine is busy.
      scope.launch {
        try {
          val text = WorkerWire.text(bundle)
          when (what) {
            WorkerWire.START -> {
              Log.d("LucifyAddon", "isolated worker received startup (${text.length} chars)")
              EngineRuntime("worker") { _, caller, method, payload ->
                send(WorkerWire.HOST, Bundle().apply { putString("id", caller); putString("name", method) }, payload)
              }.also { runtime = it }.start(text)
              Log.d("LucifyAddon", "isolated worker startup finished")
              deadlines.remove("start")
              // Restarting the idle baseline keeps startup CPU from being charged as idle
              // spending.
              idleCpu = Process.getElapsedCpuTime(); idleWindow = SystemClock.elapsedRealtime()
              send(WorkerWire.READY)
            }
            WorkerWire.CALL -> {
              val id = bundle.getString("id")!!
              // A missing timeout reads as 0 and becomes 1 ms. The extra 5 s lets the engine's own
              // timeout answer first. For example, a timeout of 30000 allows 35 s of wall-clock
              // time and 20 s of CPU.
              val timeout = bundle.getLong("timeout").coerceIn(1, 120_000)
              deadlines[id] = SystemClock.elapsedRealtime() + timeout + 5_000 to
                Process.getElapsedCpuTime() + 20_000
              try {
                val json = try {
                  runtime!!.call(text, timeout)
                } catch (_: TimeoutCancellationException) {
                  WorkerWire.TOO_SLOW
                }
                send(WorkerWire.RESULT, Bundle().apply { putString("id", id) }, json)
              } finally {
                deadlines.remove(id)
                idleCpu = Process.getElapsedCpuTime(); idleWindow = SystemClock.elapsedRealtime()
              }
            }
            WorkerWire.REPLY -> runtime?.hostReply(bundle.getString("id")!!, text)
          }
        } catch (t: Throwable) {
          Log.w("LucifyAddon", "isolated worker failed", t)
          // The failure is reported under the request id, or "" when there is none, with the trace
          // cut to 8000 chars.
          send(WorkerWire.ERROR, Bundle().apply { putString("id", bundle.getString("id", "")) }, t.stackTraceToString().take(8000))
          die()
        }
      }
    }
  })

  override fun onCreate() {
    super.onCreate()
    // The engine must run in an isolated process, never under the application's uid.
    if (Process.myUid() == applicationInfo.uid) die()
    Log.i("LucifyAddon", "isolated worker uid=${Process.myUid()} appUid=${applicationInfo.uid} pid=${Process.myPid()}")
    main.post(watchdog)
  }

  override fun onBind(intent: Intent): IBinder = endpoint.binder
  /**
   * Unbinding ends the process, and because die() returns Nothing it satisfies the Boolean type.
   */
  override fun onUnbind(intent: Intent): Boolean = die()

  /**
   * error() gives the Nothing type, so no caller continues past die().
   */
  internal fun die(): Nothing = Process.killProcess(Process.myPid()).let {
    error("worker stopped")
  }
}
