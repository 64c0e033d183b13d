// Stand-in for the Expo host (expo-modules-core): the base class of a native module. The host
// attaches an AppContext, reads definition() once, and calls its parts through ModuleHolder.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  internal var moduleName = ""

  abstract fun definition(): ModuleDefinitionData

  // The builder's functions that take parameters (see ModuleDefinitionBuilder).
  inline fun <reified R, reified P0> ModuleDefinitionBuilder.Function(name: String, noinline body: (P0) -> R) =
    add(name, FunctionBody.Kind.SYNC, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> ModuleDefinitionBuilder.Function(name: String, noinline body: (P0, P1) -> R) =
    add(name, FunctionBody.Kind.SYNC, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.Function(name: String, noinline body: (P0, P1, P2) -> R) =
    add(name, FunctionBody.Kind.SYNC, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0) -> R) =
    add(name, FunctionBody.Kind.ASYNC, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
    add(name, FunctionBody.Kind.ASYNC, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0, P1, P2) -> R) =
    add(name, FunctionBody.Kind.ASYNC, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  /**
   * This stub accepts only a Map body, unlike the Expo Module, which also has a sendEvent overload
   * that takes an Android Bundle.
   */
  fun sendEvent(name: String, body: Map<String, Any?> = emptyMap()) {
    appContext.eventSink?.invoke(moduleName, name, body)
  }
}
