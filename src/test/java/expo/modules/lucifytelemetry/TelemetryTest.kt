/*
 * Exercises the telemetry module through the host: gzip, device samples, crash and exit reporting,
 * process age, network path changes, main-thread stall detection, the outbox, breadcrumbs and
 * system events. Crash state lives in the lucify-diagnostics shared preferences and in exit
 * records added to the shadow ActivityManager. Native crash traces are tombstones encoded by the
 * small Proto writer at the end, so each part of the expected stack text can be traced to a field.
 */
package expo.modules.lucifytelemetry

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentCallbacks2
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.PowerManager
import expo.modules.host.ExpoHost
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
  private val host = ExpoHost().start()
  private fun call(function: String, vararg args: Any?) = host.call("LucifyTelemetry", function, *args)

  @After fun close() = host.close()

  @Test fun `J24 gzip round-trips`() {
    val zipped = call("gzip", "hello, diagnostics") as ByteArray
    assertEquals("hello, diagnostics", GZIPInputStream(ByteArrayInputStream(zipped)).readBytes().decodeToString())
  }

  @Test fun `J25 sample holds memory figures and the audio route`() {
    val audio = host.app.getSystemService(AudioManager::class.java)
    shadowOf(audio).setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)))
    // 4L shl 30 is 4,294,967,296 bytes and 1L shl 30 is 1,073,741,824, and sample hands both back
    // unchanged as Longs.
    shadowOf(host.app.getSystemService(ActivityManager::class.java))
      .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 1L shl 30; lowMemory = true })
    val sample = call("sample") as Map<*, *>
    assertEquals(listOf(4L shl 30, 1L shl 30, true), listOf(sample["totalMemory"], sample["availableMemory"], sample["lowMemory"]))
    assertTrue(sample["heapUsed"] is Long)
    // With a speaker and a Bluetooth A2DP output both present, the route is bluetooth; with the
    // speaker alone, it is speaker.
    assertEquals("bluetooth", sample["route"])
    shadowOf(audio).setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
    assertEquals("speaker", (call("sample") as Map<*, *>)["route"])
  }

  @Test fun `J26 pending reports the stored crash and a worker's native crash until acknowledged`() {
    val prefs = host.app.getSharedPreferences("lucify-diagnostics", Context.MODE_PRIVATE)
    prefs.edit().putString("crash", JSONObject().put("id", "crash-1").put("at", 5L).put("code", "js").put("message", "boom").put("stack", "at x").toString()).commit()
    val manager = host.app.getSystemService(ActivityManager::class.java)
    // Exits of this process name, the package name followed by :lucify_addon, are reported as the
    // worker's.
    val worker = "${host.app.packageName}:lucify_addon"
    shadowOf(manager).addApplicationExitInfo(
      ApplicationExitInfoBuilder.newBuilder().setProcessName(worker).setPid(41).setTimestamp(2_000)
        .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTraceInputStream(ByteArrayInputStream(tombstone())).build(),
    )
    // A crash of the app's own process is left to the JS side; only the worker's is reported.
    shadowOf(manager).addApplicationExitInfo(
      ApplicationExitInfoBuilder.newBuilder().setProcessName(host.app.packageName).setPid(40).setTimestamp(1_000)
        .setReason(ApplicationExitInfo.REASON_CRASH).build(),
    )
    // exits lists both records, newest first, including the app's own.
    assertEquals(listOf(2_000L, 1_000L), (call("exits") as List<*>).map { (it as Map<*, *>)["timestamp"] })

    val pending = call("pending") as List<*>
    // The stored crash comes first, then the worker's exit under an id of timestamp:pid.
    assertEquals(listOf("crash-1", "2000:41"), pending.map { (it as Map<*, *>)["id"] })
    val native = pending[1] as Map<*, *>
    assertEquals("worker-5", native["code"])
    assertEquals("available", native["traceStatus"])
    // Signal 11 with its name and code, the cause text, the thread name, and one frame come from
    // the tombstone. The frame gives pc 0x1a2b, the library file name without its path, the
    // function plus offset 12, and the build id.
    assertEquals(
      "Android native crash SIGSEGV(11) SEGV_MAPERR\nCause: null pointer dereference\nThread: worker\n#00 pc 1a2b libquickjs.so (JS_Call+12) (BuildId: abc)\n",
      native["stack"],
    )
    // The report id stays the same on a second call, so calling pending again does not mint new
    // reports.
    assertEquals(native["reportId"], ((call("pending") as List<*>)[1] as Map<*, *>)["reportId"])

    call("acknowledge", "crash-1")
    call("acknowledge", "2000:41")
    assertEquals(emptyList<Any>(), call("pending"))
  }

  @Test fun `pending keeps foreground low-memory exits, marks a broken trace, and a watermark hides older exits`() {
    val manager = shadowOf(host.app.getSystemService(ActivityManager::class.java))
    // Each exit here carries only the first 20 bytes of a tombstone, a trace that cannot be
    // parsed; the status names the exception this raised.
    fun exit(pid: Int, at: Long, reason: Int, importance: Int = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND, process: String = host.app.packageName) =
      manager.addApplicationExitInfo(
        ApplicationExitInfoBuilder.newBuilder().setProcessName(process).setPid(pid).setTimestamp(at).setReason(reason).setImportance(importance)
          .setTraceInputStream(ByteArrayInputStream(tombstone().copyOf(20))).build(),
      )
    exit(1, 1_000, ApplicationExitInfo.REASON_LOW_MEMORY)
    exit(2, 2_000, ApplicationExitInfo.REASON_LOW_MEMORY, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)
    exit(3, 3_000, ApplicationExitInfo.REASON_CRASH_NATIVE, process = "${host.app.packageName}:lucify_addon1")
    val pending = call("pending") as List<*>
    // The foreground low-memory exit is kept and the cached one is not, and a process named with a
    // suffix after :lucify_addon still counts as a worker.
    assertEquals(listOf("1000:1", "3000:3"), pending.map { (it as Map<*, *>)["id"] })
    assertEquals("unreadable_IllegalArgumentException", (pending[1] as Map<*, *>)["traceStatus"])
    // A bare timestamp acknowledges by watermark: the exit at 1000 drops out, while 3000:3 stays.
    call("acknowledge", "2000")
    assertEquals(listOf("3000:3"), (call("pending") as List<*>).map { (it as Map<*, *>)["id"] })
  }

  @Test fun `J27 process age and app context`() {
    val age = call("processAgeMs") as Long
    host.pump(500)
    // pump(500) must move the clock that the age is measured on by at least 500 ms.
    assertTrue(age >= 0 && call("processAgeMs") as Long >= age + 500)
    val context = call("context") as Map<*, *>
    assertEquals("1", context["build"])
    assertEquals("1.0.0", context["version"])
  }

  @Test fun `J28 a network path change is told once`() {
    val connectivity = host.app.getSystemService(ConnectivityManager::class.java)
    val network = connectivity.activeNetwork!!
    shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress("192.0.2.10/24")) })
    // The first call reports a change from the starting state. Repeating it with the same address
    // reports none, and a new address reports one.
    assertTrue(call("networkPathChanged") as Boolean)
    assertFalse(call("networkPathChanged") as Boolean)
    shadowOf(connectivity).setLinkProperties(network, LinkProperties().apply { addLinkAddress(LinkAddress("192.0.2.11/24")) })
    assertTrue(call("networkPathChanged") as Boolean)
  }

  @Test fun `J29 a blocked main thread yields one stall`() {
    call("watchMainThread", true)
    host.pump(600)
    // Blocking for 2.5 seconds gives the watchdog one stall longer than 1,000 ms, and the later
    // pump lets any second report arrive before the count is checked.
    Thread.sleep(2_500) // the main thread is busy: nothing posted to it runs
    host.until { host.events("onMainThreadStall").isNotEmpty() }
    host.pump(1_200)
    call("watchMainThread", false)
    val stalls = host.events("onMainThreadStall")
    assertEquals(1, stalls.size)
    assertTrue((stalls[0]["ms"] as Long) >= 1_000)
  }

  @Test fun `J30 outbox write then read, and a failed read is null`() {
    // With nothing written yet, reading the outbox gives null.
    assertNull(call("readOutbox"))
    assertTrue(call("writeOutbox", """{"events":[1]}""") as Boolean)
    assertEquals("""{"events":[1]}""", call("readOutbox"))
  }

  @Test fun `J31 breadcrumb keeps the last one within its bounds`() {
    call("breadcrumb", "first", mapOf("a" to 1))
    // The first breadcrumb is replaced. Here 25 keys padded to 70 characters are truncated to 64,
    // 600-character values to 512 and the message to 240. A short k0 with a null value is added,
    // but since every stored key is exactly 64 characters, k0 is not among the 20 stored.
    call("breadcrumb", "m".repeat(300), (0 until 25).associate { "k$it".padEnd(70, 'x') to "v".repeat(600) } + ("k0" to null))
    val stored = JSONObject(host.app.getSharedPreferences("lucify-diagnostics", Context.MODE_PRIVATE).getString("breadcrumb", null)!!)
    assertEquals(240, stored.getString("message").length)
    val data = stored.getJSONObject("data")
    assertEquals(20, data.length())
    assertTrue(data.keys().asSequence().all { it.length == 64 })
    assertEquals(512, data.getString(data.keys().next()).length)
  }

  @Test fun `J32 memory, audio route and thermal events reach JS`() {
    host.app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
    // Passing true notifies the registered device callbacks, so an audio route event follows.
    shadowOf(host.app.getSystemService(AudioManager::class.java)).addOutputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES), true)
    shadowOf(host.app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
    host.until { host.events("onAudioRoute").isNotEmpty() && host.events("onThermal").isNotEmpty() }
    assertEquals(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, host.events("onMemoryPressure").single()["level"])
    assertEquals("wired", host.events("onAudioRoute").last()["route"])
    assertEquals(PowerManager.THERMAL_STATUS_SEVERE, host.events("onThermal").single()["status"])
  }

  private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

  /** A tombstone: signal, cause, and the crashing thread (7) with one frame. */
  private fun tombstone(): ByteArray {
    val frame = Proto().number(1, 0x1a2b).text(4, "JS_Call").number(5, 12).text(6, "/data/app/lib/libquickjs.so").text(8, "abc")
    val thread = Proto().number(1, 7).text(2, "worker").message(4, frame)
    // Each child message is serialized completely before it is embedded.
    return Proto()
      .number(6, 7)
      .message(10, Proto().number(1, 11).text(2, "SIGSEGV").text(4, "SEGV_MAPERR"))
      .message(15, Proto().text(1, "null pointer dereference"))
      .message(16, Proto().number(1, 7).message(2, thread))
      .bytes()
  }

  /**
   * Minimal protobuf writer. number writes a varint field (wire type 0), while text and message
   * write length-delimited fields (wire type 2) as tag, length and bytes; for field 4 the tag is 4
   * shl 3 or 2 = 34.
   */
  private class Proto {
    private val out = ByteArrayOutputStream()
    private fun varint(value: Long) {
      var v = value
      // Writes seven bits at a time, low first, with the high bit set while more follow, so 0x1a2b
      // (6,699) becomes 0xAB 0x34.
      while (v >= 0x80) { out.write(((v and 0x7f) or 0x80).toInt()); v = v ushr 7 }
      out.write(v.toInt())
    }
    fun number(field: Int, value: Long) = apply { varint((field shl 3).toLong()); varint(value) }
    fun text(field: Int, value: String) = bytes(field, value.toByteArray())
    /**
     * Copies the child's bytes at this moment, so later writes to that child are not included.
     */
    fun message(field: Int, value: Proto) = bytes(field, value.bytes())
    private fun bytes(field: Int, value: ByteArray) = apply { varint((field shl 3 or 2).toLong()); varint(value.size.toLong()); out.write(value) }
    fun bytes(): ByteArray = out.toByteArray()
  }
}
