// Stand-in for the Expo host (expo-modules-core): what the host's module registry does with one
// module. It attaches the AppContext, reads the definition, runs the lifecycle blocks and calls a
// function by name: sync functions on the caller's thread, async ones on a background thread,
// coroutine ones in a background coroutine. Each call's result or error comes back as a future.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.CodedException
import expo.modules.kotlin.Promise
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ModuleHolder(val module: Module, appContext: AppContext) {
  val definition: ModuleDefinitionData

  init {
    module.appContext = appContext
    definition = module.definition()
    module.moduleName = definition.name
  }

  fun create() = definition.onCreate.forEach { it() }

  fun destroy() = definition.onDestroy.forEach { it() }

  fun startObserving() = definition.onStartObserving.forEach { it() }

  fun stopObserving() = definition.onStopObserving.forEach { it() }

  fun call(function: String, args: List<Any?> = emptyList()): CompletableFuture<Any?> {
    val result = CompletableFuture<Any?>()
    val body = definition.functions[function]
      ?: return result.apply { completeExceptionally(NoSuchMethodException("${definition.name}.$function")) }
    val promise = object : Promise {
      override fun resolve(value: Any?) { result.complete(value) }
      override fun reject(code: String, message: String?, cause: Throwable?) {
        result.completeExceptionally(CodedException(code, message, cause))
      }
    }
    val run: suspend () -> Unit = {
      try {
        val value = body.body(body.arguments(args, promise))
        // A function that returns nothing gives JS undefined.
        if (!body.takesPromise) result.complete(value.takeUnless { it == Unit })
      } catch (error: Throwable) {
        result.completeExceptionally(error)
      }
    }
    when (body.kind) {
      FunctionBody.Kind.SYNC -> runBlocking { run() }
      FunctionBody.Kind.ASYNC -> queue.execute { runBlocking { run() } }
      FunctionBody.Kind.COROUTINE -> scope.launch { run() }
    }
    return result
  }

  private companion object {
    val queue = Executors.newSingleThreadExecutor { Thread(it, "expo-async-functions").apply { isDaemon = true } }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  }
}
