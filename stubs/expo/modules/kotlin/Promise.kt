// Stand-in for the Expo host (expo-modules-core): the promise a JS call awaits.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

/** The error a rejected promise or a failed function gives the caller. */
class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
