/*
 * Three system listeners that each forward to LucifyTelemetryModule.sendEvent: memory trims and
 * low memory as onMemoryPressure, output changes as onAudioRoute, thermal changes as onThermal.
 * None of them registers itself.
 */
package expo.modules.lucifytelemetry

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.os.PowerManager

/** Sends onMemoryPressure with the trim level, and on low memory. */
internal class MemoryPressureCallbacks(private val module: LucifyTelemetryModule) : ComponentCallbacks2 {
  override fun onTrimMemory(level: Int) = module.sendEvent("onMemoryPressure", mapOf("level" to level, "lowMemory" to false))

  /**
   * Low memory is reported as TRIM_MEMORY_COMPLETE with lowMemory true, so JS can tell it from a
   * trim, whose lowMemory is false.
   */
  @Deprecated("Deprecated in Java")
  override fun onLowMemory() =
    module.sendEvent("onMemoryPressure", mapOf("level" to ComponentCallbacks2.TRIM_MEMORY_COMPLETE, "lowMemory" to true))

  /**
   * Configuration changes send nothing.
   */
  override fun onConfigurationChanged(newConfig: Configuration) = Unit
}

/** Sends onAudioRoute with the current route whenever outputs come or go. */
internal class AudioRouteCallback(private val module: LucifyTelemetryModule, private val context: Context) : AudioDeviceCallback() {
  /**
   * Added and removed outputs both send the whole current route from TraceProbes.audioRoute, not
   * the devices that changed.
   */
  override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = module.sendEvent("onAudioRoute", TraceProbes.audioRoute(context))

  override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = module.sendEvent("onAudioRoute", TraceProbes.audioRoute(context))
}

/** Sends onThermal with the new thermal status. */
internal class ThermalListener(private val module: LucifyTelemetryModule) : PowerManager.OnThermalStatusChangedListener {
  override fun onThermalStatusChanged(status: Int) = module.sendEvent("onThermal", mapOf("status" to status))
}
