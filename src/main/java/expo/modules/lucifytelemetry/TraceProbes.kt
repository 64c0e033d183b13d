/*
 * Reads process and device state for a diagnostic trace and turns each reading into plain maps, or
 * lists of maps, that cross to JS as they are. sample gathers memory, heap and thermal readings.
 * audioRoute sorts the current output devices into coarse kinds through the private kind mapping,
 * then picks one of them as the route by the ROUTES ranking. exits lists the process exits the
 * platform has recorded. The object keeps no state between calls, so the three can be called in
 * any order, and each reads fresh values from the given Context's system services.
 */
package expo.modules.lucifytelemetry

import android.app.ActivityManager
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Debug
import android.os.PowerManager

/** Snapshots of the process and device state that matter when the player misbehaves, as maps for JS. */
internal object TraceProbes {
  fun sample(context: Context): Map<String, Any?> {
    // getMemoryInfo fills this object in place, so it has to exist before that call and is read
    // only after it; its figures are device-wide, while the heap figures below belong to this
    // process.
    val memory = ActivityManager.MemoryInfo()
    (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
    val runtime = Runtime.getRuntime()
    // PowerManager offers a thermal status only from API 29 (Q), so older devices report thermal
    // as null rather than a number.
    val thermal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      (context.getSystemService(Context.POWER_SERVICE) as PowerManager).currentThermalStatus
    } else null
    // heapUsed is the Java heap in use, the heap the runtime has reserved minus its free part: 64
    // MB reserved and 20 MB free give 44 MB. heapMax is the ceiling that heap may grow to, and
    // nativeHeap counts native allocations apart from both.
    return mapOf(
      "availableMemory" to memory.availMem,
      "totalMemory" to memory.totalMem,
      "lowMemory" to memory.lowMemory,
      "heapUsed" to runtime.totalMemory() - runtime.freeMemory(),
      "heapMax" to runtime.maxMemory(),
      "nativeHeap" to Debug.getNativeHeapAllocatedSize(),
      "thermal" to thermal,
    )
  }

  /** The kind of output device playing: the most specific one connected, else the speaker. */
  fun audioRoute(context: Context): Map<String, Any?> {
    // Only output devices are asked for, so microphones never affect the route.
    val outputs = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).getDevices(AudioManager.GET_DEVICES_OUTPUTS)
    val kinds = outputs.map(::kind)
    // The route is the first ROUTES entry present among the kinds. A speaker plus an A2DP headset
    // give kinds [speaker, bluetooth] and route bluetooth. An earpiece alone, or no outputs at
    // all, falls back to speaker, while an unlisted device type counts as other and so outranks
    // the speaker.
    val route = ROUTES.firstOrNull { it in kinds } ?: "speaker"
    // outputs keeps one entry per kind, in the order the devices were listed, so two Bluetooth
    // devices show as a single bluetooth.
    return mapOf("route" to route, "outputs" to kinds.distinct())
  }

  /**
   * Several platform device types fold into each kind, so the JS side sees only a handful of
   * strings; any type not named here becomes other.
   */
  private fun kind(device: AudioDeviceInfo): String = when (device.type) {
    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER -> "bluetooth"
    AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_LINE_ANALOG -> "wired"
    AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY -> "usb"
    AudioDeviceInfo.TYPE_HDMI, AudioDeviceInfo.TYPE_HDMI_ARC -> "hdmi"
    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
    else -> "other"
  }

  /** Most specific first: a connected headset plays before the built-in speaker. */
  private val ROUTES = listOf("bluetooth", "wired", "usb", "hdmi", "other")

  /** The process exits the platform keeps for the app, newest first; empty before API 30. */
  fun exits(context: Context): List<Map<String, Any?>> {
    // Recorded exit reasons exist only from API 30 (R), so older devices get an empty list instead
    // of a call that isn't there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // A pid of 0 and a maximum of 0 ask for every record kept for this package. The platform's own
    // order is not relied on: the list is sorted by timestamp so that the newest exit comes first.
    return manager.getHistoricalProcessExitReasons(context.packageName, 0, 0)
      .sortedByDescending { it.timestamp }
      .map { exit ->
        mapOf(
          "reason" to exit.reason,
          "status" to exit.status,
          "importance" to exit.importance,
          "timestamp" to exit.timestamp,
          "pid" to exit.pid,
          "processName" to exit.processName,
          "description" to exit.description,
          "pss" to exit.pss,
          "rss" to exit.rss,
        )
      }
  }
}
