/*
 * Hosts one addon runtime per bundle id for an Expo JavaScript app, passing requests in and
 * relaying the runtimes' host calls and network reports back out as events. Network policies live
 * in their own map and are read at the moment of use, so setNetwork works before or after start.
 * start replaces any existing runtime for the id, call and hostReply reach the runtime currently
 * registered, and stop or module destruction closes them.
 */
package expo.modules.lucifyaddons

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.ConcurrentHashMap

class LucifyAddonsModule : Module() {
  private val runtimes = ConcurrentHashMap<String, AddonRuntime>()
  private val main = Handler(Looper.getMainLooper())
  private val policies = ConcurrentHashMap<String, AddonNetworkPolicy>()

  override fun definition() = ModuleDefinition {
    Name("LucifyAddons")
    Events("hostCall", "hostFetch")
    OnCreate {
      AddonNetwork.report = { addon, fields ->
        main.post {
          // Null-valued fields are dropped, and the added "runtime" entry wins over any field with
          // the same key.
          sendEvent("hostFetch", fields.filterValues { it != null } + ("runtime" to addon))
        }
      }
    }

    Function("setNetwork") { bundleId: String, policy: String? ->
      val parsed = AddonNetworkPolicy.parse(policy)
      // A null parse result clears the bundle's policy instead of storing one.
      if (parsed == null) policies.remove(bundleId) else policies[bundleId] = parsed
    }

    AsyncFunction("start") Coroutine { bundleId: String, code: String ->
      runtimes.remove(bundleId)?.close()
      val context = appContext.reactContext ?: throw IllegalStateException("No app context")
      // The network lambda looks up the map on each use, so a later setNetwork also reaches this
      // running runtime.
      val runtime = AddonRuntime(
        context = context,
        id = bundleId,
        network = { policies[bundleId] },
        emitHost = { addon, id, name, args ->
          val sentAt = System.currentTimeMillis().toDouble()
          main.post {
            sendEvent(
              "hostCall",
              mapOf(
                "runtime" to addon,
                "callId" to id,
                "name" to name,
                "payload" to args,
                "sentAt" to sentAt,
              ),
            )
          }
        },
      )
      try {
        // Registered before start runs, so hostReply and acceptsHostCall can find it during
        // startup; on failure, the two-argument remove only drops this same instance, leaving any
        // newer runtime in place.
        runtimes[bundleId] = runtime
        runtime.start(code)
      } catch (t: Throwable) {
        runtimes.remove(bundleId, runtime)
        runtime.close()
        throw t
      }
    }

    AsyncFunction("call") Coroutine { bundleId: String, request: String, timeoutMs: Double ->
      val runtime = runtimes[bundleId] ?: throw IllegalStateException("Addon $bundleId is not running")
      // toLong drops the fraction, so 1500.9 becomes 1500.
      runtime.call(request, timeoutMs.toLong())
    }

    Function("acceptsHostCall") { bundleId: String, name: String ->
      runtimes[bundleId]?.ownsHostCall(name) ?: false
    }

    Function("hostReply") { bundleId: String, id: String, payload: String ->
      runtimes[bundleId]?.hostReply(id, payload)
    }

    Function("stop") { bundleId: String ->
      runtimes.remove(bundleId)?.close()
    }

    Function("running") {
      runtimes.filterValues { it.isRunning() }.keys.toList()
    }

    OnDestroy {
      runtimes.values.forEach { it.close() }
      runtimes.clear()
    }
  }
}
