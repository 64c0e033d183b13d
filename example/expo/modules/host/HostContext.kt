// The Android side of the Expo host, under Robolectric: what the system does when the app starts,
// stops or binds a service of its own. A started service is created and started, a bound one is
// created (or reused) and bound, and an isolated one gets a fresh instance under its own uid, as a
// separate process would; all of it happens on the main looper, after the call that asked for it.
package expo.modules.host

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowProcess

@Implements(className = "android.app.ContextImpl")
class HostContext : ShadowContextImpl() {
  @Implementation
  override fun startService(service: Intent): ComponentName? = Services.start(service) ?: super.startService(service)

  @Implementation
  override fun startForegroundService(service: Intent): ComponentName? = Services.start(service) ?: super.startForegroundService(service)

  @Implementation
  override fun stopService(name: Intent): Boolean = Services.stop(name) || super.stopService(name)

  @Implementation
  override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean =
    Services.bind(service, conn, null, isolated = false) || super.bindService(service, conn, flags)

  @Implementation
  override fun bindService(service: Intent, flags: Int, executor: Executor, conn: ServiceConnection): Boolean =
    Services.bind(service, conn, executor, isolated = false) || super.bindService(service, flags, executor, conn)

  @Implementation
  protected fun bindIsolatedService(service: Intent, flags: Int, instanceName: String, executor: Executor, conn: ServiceConnection): Boolean =
    Services.bind(service, conn, executor, isolated = true)

  @Implementation
  override fun unbindService(conn: ServiceConnection) {
    Services.unbind(conn)
  }
}

/** Robolectric's power manager takes a thermal listener only without an executor; this takes both. */
@Implements(PowerManager::class)
class HostPowerManager : ShadowPowerManager() {
  @Implementation
  protected fun addThermalStatusListener(executor: Executor, listener: PowerManager.OnThermalStatusChangedListener) =
    addThermalStatusListener(listener)
}

/** The app's running services, as the system keeps them. */
object Services {
  private val main = Handler(Looper.getMainLooper())
  private val running = LinkedHashMap<String, ServiceController<out Service>>()
  private val bindings = HashMap<ServiceConnection, ServiceController<out Service>>()
  private val isolated = HashSet<ServiceController<out Service>>()
  private var startId = 0

  /** The running instance of a service class, if any. */
  @Suppress("UNCHECKED_CAST")
  fun <T : Service> get(type: Class<T>): T? = running[type.name]?.get() as T?

  private fun ours(intent: Intent): Class<out Service>? {
    val name = intent.component?.takeIf { it.packageName == RuntimeEnvironment.getApplication().packageName }?.className ?: return null
    @Suppress("UNCHECKED_CAST")
    return runCatching { Class.forName(name) as Class<out Service> }.getOrNull()
  }

  // Registered before onCreate, which may run other queued work on the main looper.
  private fun controller(type: Class<out Service>, intent: Intent) =
    running[type.name] ?: Robolectric.buildService(type, intent).also { running[type.name] = it }.create()

  internal fun start(intent: Intent): ComponentName? {
    val type = ours(intent) ?: return null
    main.post { controller(type, intent).withIntent(intent).startCommand(0, ++startId) }
    return intent.component
  }

  internal fun stop(intent: Intent): Boolean {
    val type = ours(intent) ?: return false
    main.post { running.remove(type.name)?.destroy() }
    return running.containsKey(type.name)
  }

  internal fun bind(intent: Intent, conn: ServiceConnection, executor: Executor?, isolated: Boolean): Boolean {
    val type = ours(intent) ?: return false
    main.post {
      val controller = if (isolated) {
        // A process of its own: a fresh instance, created under an isolated uid.
        val appUid = Process.myUid()
        ShadowProcess.setUid(Process.FIRST_ISOLATED_UID + this.isolated.size)
        try { Robolectric.buildService(type, intent).create() } finally { ShadowProcess.setUid(appUid) }
          .also { this.isolated += it }
      } else controller(type, intent)
      bindings[conn] = controller
      val binder: IBinder? = controller.get().onBind(intent)
      val connected = Runnable { conn.onServiceConnected(intent.component!!, binder!!) }
      if (executor != null) executor.execute(connected) else connected.run()
    }
    return true
  }

  internal fun unbind(conn: ServiceConnection): Boolean {
    val controller = bindings.remove(conn) ?: return false
    if (controller in isolated) {
      // The isolated process ends: nothing of it runs any more.
      isolated -= controller
      val service = controller.get()
      for (field in listOf("main", "scope", "runtime")) {
        val value = service.javaClass.superclassesUntilService().firstNotNullOfOrNull { type ->
          runCatching { type.getDeclaredField(field).apply { isAccessible = true }.get(service) }.getOrNull()
        }
        when (value) {
          is Handler -> value.removeCallbacksAndMessages(null)
          is CoroutineScope -> value.cancel()
          null -> Unit
          else -> runCatching { value.javaClass.getMethod("close").invoke(value) }
        }
      }
    }
    return true
  }

  private fun Class<*>.superclassesUntilService() = generateSequence(this) { it.superclass }.takeWhile { it != Service::class.java }

  /** Destroys every running service, as the end of the app's process does. */
  fun stopAll() {
    running.values.toList().forEach { runCatching { it.destroy() } }
    running.clear()
    bindings.clear()
    isolated.clear()
  }

  /** Services that stopped themselves are destroyed. */
  internal fun reap() {
    running.entries.removeAll { (_, controller) ->
      shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
    }
  }
}
