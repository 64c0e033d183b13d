// Stand-in for the Expo host (expo-modules-core): `AsyncFunction("name") Coroutine { ... }`, an
// async function whose body suspends; the host runs it in a coroutine off the main thread.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder
import expo.modules.kotlin.modules.FunctionBody
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

inline infix fun <reified R, reified P0> AsyncFunctionBuilder.Coroutine(noinline body: suspend CoroutineScope.(P0) -> R) =
  owner.add(name, FunctionBody.Kind.COROUTINE, listOf(typeOf<P0>())) { coroutineScope { body(it[0] as P0) } }

inline infix fun <reified R, reified P0, reified P1> AsyncFunctionBuilder.Coroutine(noinline body: suspend CoroutineScope.(P0, P1) -> R) =
  owner.add(name, FunctionBody.Kind.COROUTINE, listOf(typeOf<P0>(), typeOf<P1>())) { coroutineScope { body(it[0] as P0, it[1] as P1) } }

inline infix fun <reified R, reified P0, reified P1, reified P2> AsyncFunctionBuilder.Coroutine(noinline body: suspend CoroutineScope.(P0, P1, P2) -> R) =
  owner.add(name, FunctionBody.Kind.COROUTINE, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) {
    coroutineScope { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  }
