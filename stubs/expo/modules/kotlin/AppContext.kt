// Stand-in for the Expo host (expo-modules-core, not served as a Maven artifact): the context a
// module runs in. The host creates it with the application as reactContext and receives the
// events that modules send through eventSink.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?) {
  /** Where the host receives each event a module sends: module name, event name, body. */
  @Volatile var eventSink: ((String, String, Map<String, Any?>) -> Unit)? = null
}
