// Stand-in for the Expo host (expo-modules-core): the DSL a module describes itself with, and what
// it builds. JS values reach a function as JSON-like values (String, Boolean, Number, Map, List,
// null) and are converted to the parameter types the function declares.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class ModuleDefinitionData internal constructor(
  val name: String,
  val events: List<String>,
  internal val onCreate: List<() -> Unit>,
  internal val onDestroy: List<() -> Unit>,
  internal val onStartObserving: List<() -> Unit>,
  internal val onStopObserving: List<() -> Unit>,
  internal val functions: Map<String, FunctionBody>,
)

/** One JS-facing function: its parameter types and a body that takes converted arguments. */
class FunctionBody @PublishedApi internal constructor(
  internal val kind: Kind,
  internal val types: List<KType>,
  internal val body: suspend (List<Any?>) -> Any?,
) {
  enum class Kind { SYNC, ASYNC, COROUTINE }

  /** Converts the JS arguments; a Promise parameter is filled with [promise]. */
  internal fun arguments(args: List<Any?>, promise: Promise?): List<Any?> {
    var next = 0
    return types.map { type ->
      if (type.classifier == Promise::class) promise else convert(args.getOrNull(next++), type)
    }
  }

  internal val takesPromise get() = types.any { it.classifier == Promise::class }

  private fun convert(value: Any?, type: KType): Any? {
    if (value == null) {
      require(type.isMarkedNullable) { "A value of type $type is required" }
      return null
    }
    return when (type.classifier as? KClass<*>) {
      Int::class -> (value as Number).toInt()
      Long::class -> (value as Number).toLong()
      Double::class -> (value as Number).toDouble()
      Float::class -> (value as Number).toFloat()
      String::class -> value as String
      Boolean::class -> value as Boolean
      else -> value
    }
  }
}

class ModuleDefinitionBuilder @PublishedApi internal constructor() {
  private var name = ""
  private val events = mutableListOf<String>()
  private val onCreate = mutableListOf<() -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()
  private val onStartObserving = mutableListOf<() -> Unit>()
  private val onStopObserving = mutableListOf<() -> Unit>()
  @PublishedApi internal val functions = linkedMapOf<String, FunctionBody>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate += body }
  fun OnDestroy(body: () -> Unit) { onDestroy += body }
  fun OnStartObserving(body: () -> Unit) { onStartObserving += body }
  fun OnStopObserving(body: () -> Unit) { onStopObserving += body }

  @PublishedApi internal fun add(name: String, kind: FunctionBody.Kind, types: List<KType>, body: suspend (List<Any?>) -> Any?) {
    functions[name] = FunctionBody(kind, types, body)
  }

  // Functions with parameters are member extensions of Module, so that a lambda without parameters
  // resolves to these members first and is not read as a one-parameter lambda.
  inline fun <reified R> Function(name: String, noinline body: () -> R) =
    add(name, FunctionBody.Kind.SYNC, emptyList()) { body() }

  inline fun <reified R> AsyncFunction(name: String, noinline body: () -> R) =
    add(name, FunctionBody.Kind.ASYNC, emptyList()) { body() }

  /** The first half of `AsyncFunction("name") Coroutine { ... }`. */
  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  @PublishedApi internal fun build() = ModuleDefinitionData(
    name, events.toList(), onCreate.toList(), onDestroy.toList(), onStartObserving.toList(), onStopObserving.toList(), functions.toMap(),
  )
}

class AsyncFunctionBuilder @PublishedApi internal constructor(
  @PublishedApi internal val owner: ModuleDefinitionBuilder,
  @PublishedApi internal val name: String,
)

@Suppress("FunctionName")
inline fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
