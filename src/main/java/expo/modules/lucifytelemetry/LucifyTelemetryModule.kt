/*
 * Exposes Android diagnostics to the JavaScript side of an Expo module. OnCreate registers memory,
 * audio-route and thermal listeners, and OnDestroy removes those that were stored in the module's
 * fields. Stateless calls cover sampling, gzip, app context and process age. Other calls keep
 * state between them: the last network path, the main-thread watchdog, an AtomicFile outbox in the
 * files directory, and the "lucify-diagnostics" preferences. In those preferences, "pending"
 * merges a stored crash with OS-recorded process exits, and "acknowledge" updates the watermark,
 * id set or crash key that "pending" filters on.
 */
package expo.modules.lucifytelemetry

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentCallbacks2
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.util.AtomicFile

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream

import org.json.JSONObject

class LucifyTelemetryModule : Module() {
  private var memoryCallbacks: ComponentCallbacks2? = null
  private var audioCallback: AudioDeviceCallback? = null
  private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null
  /**
   * Last active network paired with its link properties, compared by networkPathChanged; it is
   * null before the first call or whenever no path could be read.
   */
  private var lastNetworkPath: Pair<Network, LinkProperties>? = null
  /**
   * Each stall reported by the watchdog is forwarded to JS as onMainThreadStall under the key
   * "ms", converted to Long.
   */
  private val watchdog = MainThreadWatchdog { stall ->
    sendEvent("onMainThreadStall", mapOf("ms" to stall.toLong()))
  }

  override fun definition() =
    ModuleDefinition {
      Name("LucifyTelemetry")
      Events("onMemoryPressure", "onMainThreadStall", "onAudioRoute", "onThermal")

      OnCreate {
        // With no React context nothing is registered, so all three listener fields stay null and
        // OnDestroy has nothing to remove.
        val applicationContext = appContext.reactContext?.applicationContext ?: return@OnCreate
        val callbacks = MemoryPressureCallbacks(this@LucifyTelemetryModule)
        applicationContext.registerComponentCallbacks(callbacks)
        memoryCallbacks = callbacks
        val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val audioListener = AudioRouteCallback(this@LucifyTelemetryModule, applicationContext)
        audioManager.registerAudioDeviceCallback(audioListener, Handler(Looper.getMainLooper()))
        audioCallback = audioListener
        // Thermal status listeners exist only from API 29, so on older devices thermalListener
        // stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
          val thermal = ThermalListener(this@LucifyTelemetryModule)
          powerManager.addThermalStatusListener(applicationContext.mainExecutor, thermal)
          thermalListener = thermal
        }
      }

      OnDestroy {
        // The watchdog is stopped before the context check so that it is disabled even when the
        // context is already gone.
        watchdog.setEnabled(false)
        val applicationContext = appContext.reactContext?.applicationContext ?: return@OnDestroy
        memoryCallbacks?.let(applicationContext::unregisterComponentCallbacks)
        audioCallback?.let { callback ->
          (applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager).unregisterAudioDeviceCallback(callback)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          thermalListener?.let { listener ->
            (applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager).removeThermalStatusListener(listener)
          }
        }
      }

      AsyncFunction("gzip") { value: String ->
        val output = ByteArrayOutputStream()
        // use closes the gzip stream, which writes the gzip trailer, before the buffer is read;
        // reading it inside the block would give incomplete data.
        GZIPOutputStream(output).use { it.write(value.toByteArray()) }
        output.toByteArray()
      }

      AsyncFunction("sample") {
        // The maps are merged with +, so a key returned by audioRoute replaces the same key from
        // sample.
        appContext.reactContext?.let { TraceProbes.sample(it) + TraceProbes.audioRoute(it) } ?: emptyMap<String, Any?>()
      }

      AsyncFunction("exits") {
        appContext.reactContext?.let(TraceProbes::exits) ?: emptyList<Map<String, Any?>>()
      }

      // Milliseconds since process start, on the uptime clock, which does not advance during deep
      // sleep.
      Function("processAgeMs") { SystemClock.uptimeMillis() - Process.getStartUptimeMillis() }

      Function("networkPathChanged") {
        val manager = appContext.reactContext?.getSystemService(ConnectivityManager::class.java)
        // A SecurityException while reading the network is treated the same as having no network.
        val current = try {
          manager?.activeNetwork?.let { network -> manager.getLinkProperties(network)?.let { network to it } }
        } catch (_: SecurityException) { null }
        // With no readable path the result is always true, even on repeated calls. Otherwise two
        // calls on the same unchanged network give true, then false.
        val changed = current == null || current != lastNetworkPath
        lastNetworkPath = current
        changed
      }

      Function("watchMainThread") { enabled: Boolean ->
        watchdog.setEnabled(enabled)
        Unit
      }

      Function("context") {
        appContext.reactContext?.let { context ->
          val info = context.packageManager.getPackageInfo(context.packageName, 0)
          mapOf(
            "build" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toString() else {
              @Suppress("DEPRECATION")
              info.versionCode.toString()
            },
            "version" to (info.versionName ?: "unknown"),
            "model" to Build.MODEL,
            "os" to Build.VERSION.RELEASE
          )
        } ?: emptyMap<String, Any?>()
      }

      // Keep diagnostics storage inside the app sandbox and update it atomically.
      Function("readOutbox") {
        val context = appContext.reactContext ?: return@Function null
        try {
          // AtomicFile.openRead uses the backup if an earlier write was interrupted, so reads see
          // the last completed write.
          val storage = AtomicFile(File(context.filesDir, "diagnostics-outbox-v2.json"))
          storage.openRead().use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (_: Exception) {
          null
        }
      }

      Function("writeOutbox") { value: String ->
        val context = appContext.reactContext ?: return@Function false
        val storage = AtomicFile(File(context.filesDir, "diagnostics-outbox-v2.json"))
        var output: java.io.FileOutputStream? = null
        try {
          // startWrite writes to a side file. finishWrite replaces the real file, and failWrite
          // discards the partial data so the previous contents remain.
          output = storage.startWrite()
          output.write(value.toByteArray())
          storage.finishWrite(output)
          true
        } catch (_: Exception) {
          // output is still null if startWrite itself threw, leaving nothing to roll back.
          output?.let(storage::failWrite)
          false
        }
      }

      // Keep only the newest breadcrumb, bounded in size.
      Function("breadcrumb") { message: String, data: Map<String, Any?> ->
        val context = appContext.reactContext ?: return@Function Unit
        val preferences = context.getSharedPreferences("lucify-diagnostics", Context.MODE_PRIVATE)
        val encodedData = JSONObject()
        // Only the first 20 entries are kept, in map iteration order. Keys are cut to 64
        // characters, and values are stringified and cut to 512, with null stored as "". Keys that
        // share the same 64-character prefix overwrite each other.
        data.entries.take(20).forEach { (key, value) ->
          encodedData.put(key.take(64), value?.toString()?.take(512) ?: "")
        }
        val encoded = JSONObject()
          .put("at", System.currentTimeMillis())
          .put("message", message.take(240))
          .put("data", encodedData)
        // commit writes synchronously, and the single "breadcrumb" key is overwritten on every
        // call.
        preferences.edit().putString("breadcrumb", encoded.toString()).commit()
        Unit
      }

      // Report the stored crash plus unacknowledged process exits recorded by the OS.
      AsyncFunction("pending") {
        val context = appContext.reactContext ?: return@AsyncFunction emptyList<Map<String, Any?>>()
        val preferences = context.getSharedPreferences("lucify-diagnostics", Context.MODE_PRIVATE)
        // A random per-install instance id is created once and persisted so that reportIds stay
        // stable across calls.
        val instance = preferences.getString("instance", null) ?: java.util.UUID.randomUUID().toString().also {
          preferences.edit().putString("instance", it).commit()
        }
        // A name-based UUID of "instance:id" always gives the same reportId for the same report on
        // this install, and a different one on another install.
        fun reportId(id: String) = java.util.UUID.nameUUIDFromBytes("$instance:$id".toByteArray()).toString()
        val previous = preferences.getString("crash", null)
        // The stored crash JSON must contain id, at, code, message and stack; getString and
        // getLong throw if any of them is missing.
        val structured = previous?.let {
          val crash = JSONObject(it)
          mapOf(
            "id" to crash.getString("id"),
            "at" to crash.getLong("at"),
            "code" to crash.getString("code"),
            "message" to crash.getString("message"),
            "stack" to crash.getString("stack"),
            "reportId" to reportId(crash.getString("id"))
          )
        }
        // ApplicationExitInfo needs API 30, so older devices get only the stored crash.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
          return@AsyncFunction listOfNotNull(structured)
        }
        // Exits are acknowledged in two ways: by a timestamp watermark, and by a set of up to 256
        // explicit "timestamp:pid" ids.
        val acknowledged = preferences.getLong("acknowledged", 0)
        val acknowledgedIds = preferences.getStringSet("ack-ids", emptySet()) ?: emptySet()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val worker = "${context.packageName}:lucify_addon"
        // pid 0 and maxNum 0 request every retained exit record for this package. An exit exactly
        // at the watermark is still reported unless its id is in the set.
        val native = manager.getHistoricalProcessExitReasons(context.packageName, 0, 0)
          .filter { it.timestamp >= acknowledged && "${it.timestamp}:${it.pid}" !in acknowledgedIds }
          .filter {
            // Low-memory, excessive-resource and initialization-failure exits are kept for any
            // process. Crashes, native crashes and ANRs are kept only for processes whose name
            // starts with the worker prefix.
            it.reason in listOf(ApplicationExitInfo.REASON_LOW_MEMORY, ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE, ApplicationExitInfo.REASON_INITIALIZATION_FAILURE) ||
              (it.processName.startsWith(worker) && it.reason in listOf(ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_CRASH_NATIVE, ApplicationExitInfo.REASON_ANR))
          }
          .filterNot { it.reason == ApplicationExitInfo.REASON_LOW_MEMORY && it.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE }
          .sortedBy { it.timestamp }
          .map { exit ->
            // Traces are only read for ANRs and native crashes, capped at 8 MiB.
            var trace: String? = null
            // This state is kept when the OS supplies no trace stream.
            var state = "not_supplied_by_os"
            val isWorker = exit.processName.startsWith(worker)
            // ANR traces are read as text. Native-crash traces are read only from API 31 and are
            // decoded by TombstoneTrace.
            if (exit.reason == ApplicationExitInfo.REASON_ANR || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && exit.reason == ApplicationExitInfo.REASON_CRASH_NATIVE)) {
              try {
                exit.traceInputStream?.use { input ->
                  state = "trace_exceeds_8mb"
                  val limited = ByteArrayOutputStream()
                  val buffer = ByteArray(8192)
                  // The loop keeps reading while the buffer holds at most 8 MiB, so it can pass
                  // the limit by up to one 8192-byte read. For example, a 9 MiB trace stops just
                  // past 8 MiB and is discarded.
                  while (limited.size() <= 8 * 1024 * 1024) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    limited.write(buffer, 0, read)
                  }
                  if (limited.size() <= 8 * 1024 * 1024) {
                    state = "available"
                    trace =
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && exit.reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                        TombstoneTrace.decode(limited.toByteArray())
                      } else {
                        // ANR text is further cut to 64,000 characters.
                        limited.toString(Charsets.UTF_8.name()).take(64_000)
                      }
                  }
                }
              } catch (error: Exception) {
                // The exception's class name is recorded, for example "unreadable_IOException".
                state = "unreadable_${error.javaClass.simpleName}"
              }
            }
            // The "timestamp:pid" form matches the entries of the ack-ids set and the ":" branch
            // of acknowledge.
            val id = "${exit.timestamp}:${exit.pid}"
            mapOf(
              "id" to id,
              "at" to exit.timestamp,
              "code" to "${if (isWorker) "worker-" else ""}${exit.reason}",
              "message" to "Android ${if (isWorker) "addon worker" else "app"} exit reason ${exit.reason}, status ${exit.status}",
              "stack" to (trace ?: ""),
              "memoryKB" to exit.pss,
              "traceStatus" to state,
              "reportId" to reportId(id)
            )
          }
        // The stored crash comes first, followed by the OS exits in time order.
        listOfNotNull(structured) + native
      }

      Function("acknowledge") { id: String ->
        val preferences = appContext.reactContext?.getSharedPreferences("lucify-diagnostics", Context.MODE_PRIVATE)
        // An id with the "crash-" prefix clears the stored crash, and an id containing ":" is
        // added to the id set. Any other id is parsed as a timestamp watermark.
        if (id.startsWith("crash-")) {
          preferences?.edit()?.remove("crash")?.commit()
        } else if (id.contains(":")) {
          val ids = preferences?.getStringSet("ack-ids", emptySet())?.toMutableSet() ?: mutableSetOf()
          ids.add(id)
          // The ids are sorted as strings and the last 256 are kept. When timestamps have equal
          // digit counts, the oldest are dropped first.
          preferences?.edit()?.putStringSet("ack-ids", ids.sorted().takeLast(256).toSet())?.commit()
        } else {
          // maxOf keeps the watermark from moving backward: acknowledging 1000 after 2000 leaves
          // it at 2000.
          preferences?.edit()?.putLong("acknowledged", maxOf(preferences.getLong("acknowledged", 0), id.toLong()))?.commit()
        }
        Unit
      }
    }
}
