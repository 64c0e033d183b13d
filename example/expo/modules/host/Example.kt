// The example: the host's part and no more. It starts the four modules as the app's Expo host
// does, then performs the calls listed in a JSON file, in order, and prints each call's result or
// error and every event sent to JS as one JSON line each. A step is
// {"module": "...", "function": "...", "args": [...]} or {"wait": milliseconds}; "{dir}" in the
// file stands for the file's own folder.
//
//   mvn -q test -Dtest=Example -Dcalls=example/two-tracks.json
//
// It grants no Plus access: that is the app's JS's word after its own purchase check.
package expo.modules.host

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val file = File(System.getProperty("calls") ?: "example/two-tracks.json").absoluteFile
    val steps = JSONArray(file.readText().replace("{dir}", file.parent))
    val host = ExpoHost()
    host.onEvent = { println(JSONObject().put("event", it.name).put("module", it.module).put("body", JSONObject.wrap(it.body))) }
    host.start()
    for (i in 0 until steps.length()) {
      val step = steps.getJSONObject(i)
      if (step.has("wait")) {
        host.idle(step.getLong("wait"))
        continue
      }
      val module = step.getString("module")
      val function = step.getString("function")
      val args = (plain(step.optJSONArray("args") ?: JSONArray()) as List<*>).toTypedArray()
      val line = JSONObject().put("call", "$module.$function")
      try {
        line.put("result", JSONObject.wrap(host.call(module, function, *args)) ?: JSONObject.NULL)
      } catch (error: Throwable) {
        line.put("error", error.message ?: error.javaClass.simpleName)
      }
      println(line)
    }
    host.close()
  }

  /** JSON as JS hands it to a module: maps, lists, strings, numbers, booleans and null. */
  private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }
}
