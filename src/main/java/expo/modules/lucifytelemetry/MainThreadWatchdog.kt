package expo.modules.lucifytelemetry

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Watches the main thread from a background thread: a heartbeat posted to the main looper must
 * come back within THRESHOLD_MS. One that comes back late is reported once, with the stall's
 * length in ms.
 */
internal class MainThreadWatchdog(private val onStall: (Long) -> Unit) {
  private val main = Handler(Looper.getMainLooper())
  @Volatile private var watcher: Thread? = null

  @Synchronized
  fun setEnabled(enabled: Boolean) {
    if (enabled == (watcher != null)) return
    watcher?.interrupt()
    // Published before it starts, so the new thread sees itself as the current watcher.
    watcher = if (enabled) thread(start = false, name = "lucify-main-watchdog", isDaemon = true) { watch() } else null
    watcher?.start()
  }

  private fun watch() {
    val self = Thread.currentThread()
    try {
      while (watcher === self) {
        val sent = System.nanoTime()
        val back = CountDownLatch(1)
        main.post { back.countDown() }
        if (!back.await(THRESHOLD_MS, TimeUnit.MILLISECONDS)) {
          back.await()
          val stall = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - sent)
          if (watcher === self) onStall(stall)
        }
        Thread.sleep(INTERVAL_MS)
      }
    } catch (_: InterruptedException) {
      // Disabled.
    }
  }

  private companion object {
    const val THRESHOLD_MS = 1_000L
    const val INTERVAL_MS = 500L
  }
}
