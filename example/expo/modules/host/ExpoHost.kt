// The Expo host's part, under Robolectric: it reads the modules' registration
// (expo-module.config.json), creates each module with an AppContext whose reactContext is the
// application, runs OnCreate, observes the modules' events as JS adding a listener does, and calls
// their functions by name. Time moves on as the host waits: the main looper's clock in step with
// real time, so that the players and servers on other threads keep going.
package expo.modules.host

import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleHolder
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ExpoHost(config: File = File("expo-module.config.json")) {
  data class Event(val module: String, val name: String, val body: Map<String, Any?>)

  val app = RuntimeEnvironment.getApplication()
  val events = CopyOnWriteArrayList<Event>()
  /** Told of each event as it is sent. */
  var onEvent: ((Event) -> Unit)? = null
  val context = AppContext(app).apply {
    eventSink = { module, name, body -> Event(module, name, body).also { events += it; onEvent?.invoke(it) } }
  }
  val modules: Map<String, ModuleHolder> = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules").let { names ->
    (0 until names.length()).map { ModuleHolder(Class.forName(names.getString(it)).getDeclaredConstructor().newInstance() as Module, context) }
      .associateBy { it.definition.name }
  }

  /** OnCreate, then observing the events, for every module. */
  fun start() = apply {
    modules.values.forEach { it.create() }
    modules.values.forEach { it.startObserving() }
    pump()
  }

  /** Calls a function as JS does and waits for its result; a failure is thrown. */
  fun call(module: String, function: String, vararg args: Any?, timeoutMs: Long = 20_000): Any? =
    await(modules.getValue(module).call(function, args.toList()), timeoutMs)

  fun await(future: CompletableFuture<Any?>, timeoutMs: Long = 20_000): Any? {
    until(timeoutMs) { future.isDone }
    return try { future.get() } catch (e: ExecutionException) { throw e.cause ?: e }
  }

  /** Lets [ms] of time pass, running what falls due on the main thread. */
  fun pump(ms: Long = 10) {
    if (ms > 0) Thread.sleep(ms)
    try {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    } catch (e: IllegalStateException) {
      // An isolated addon worker ending its own process; the rest of the app goes on.
      if (e.message != "worker stopped") throw e
    }
    Services.reap()
  }

  /** Pumps until [done] holds; fails after [timeoutMs]. */
  fun until(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
      check(System.currentTimeMillis() < end) { "Timed out after $timeoutMs ms" }
      pump()
    }
  }

  /** Lets [ms] of time pass while the app goes on. */
  fun idle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) pump()
  }

  fun events(name: String) = events.filter { it.name == name }.map { it.body }

  /** Stops observing and ends the app's services, as the app's process ending does. */
  fun close() {
    modules.values.forEach { it.stopObserving() }
    Services.stopAll()
    pump()
  }
}
