/*
 * Drives the LucifyAddons module through an ExpoHost, running an addon script that speaks the
 * worker protocol. The script takes each message from __native.next(), parses its request and
 * answers by id through __native.result. It echoes, forwards a host call to the app, fetches
 * through the native side, or never answers. The tests cover start, call, host calls answered from
 * JS, stop, policy-checked fetch with its hostFetch reports, and the automatic stop of a runtime
 * that keeps timing out. setNetwork is always called before start or before the fetch it is meant
 * to govern.
 */
package expo.modules.lucifyaddons

import expo.modules.host.ExpoHost
import expo.modules.lucifyplayer.LocalHttp
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddonsTest {
  /**
   * Each test gets its own host, and close shuts it after the test, so events and modules never
   * carry over between tests.
   */
  private val host = ExpoHost().start()
  private fun call(function: String, vararg args: Any?) = host.call("LucifyAddons", function, *args)

  @After fun close() = host.close()

  /** An addon speaking the worker protocol: each request is a JSON operation. */
  private val addon = """
    async function __loop() {
      for (;;) {
        const message = JSON.parse(await __native.next());
        const request = JSON.parse(message.request);
        let answer;
        if (request.op === "echo") answer = { ok: true, value: request.text };
        else if (request.op === "ask") answer = { ok: true, value: await __native.host("askApp", request.text) };
        else if (request.op === "fetch") answer = JSON.parse(await __native.host("fetch", JSON.stringify({ url: request.url })));
        else if (request.op === "hang") await new Promise(() => {});
        __native.result(message.id, JSON.stringify(answer));
      }
    }
  """

  /**
   * Sends {"op": op, ...fields} to the books runtime and parses the string it returns. ask("echo",
   * "text" to "hi") sends {"op":"echo","text":"hi"} and gets back {"ok":true,"value":"hi"}; the
   * timeout is in milliseconds.
   */
  private fun ask(op: String, vararg fields: Pair<String, String>, timeoutMs: Double = 10_000.0) =
    JSONObject(call("call", "books", JSONObject(mapOf("op" to op) + fields).toString(), timeoutMs) as String)

  @Test fun `J20 to J22 an addon starts, runs, answers calls and the app's host calls, and stops`() {
    call("setNetwork", "books", """{"hosts":["127.0.0.1"]}""")
    call("start", "books", addon)
    // running lists the ids of started runtimes, here the single books.
    assertEquals(listOf("books"), call("running"))
    assertEquals("hi", ask("echo", "text" to "hi").getString("value"))

    // Stands in for the app's JS: while a host call is pending its id must be accepted, and the
    // reply wraps the payload, so "poems" comes back as "shelf of poems".
    host.onEvent = { event ->
      if (event.name == "hostCall") {
        val id = event.body["callId"] as String
        assertEquals(true, host.modules.getValue("LucifyAddons").call("acceptsHostCall", listOf("books", id)).get())
        host.modules.getValue("LucifyAddons").call("hostReply", listOf("books", id, "shelf of ${event.body["payload"]}"))
      }
    }
    assertEquals("shelf of poems", ask("ask", "text" to "poems").getString("value"))
    val hostCall = host.events("hostCall").single()
    assertEquals(listOf("books", "askApp"), listOf(hostCall["runtime"], hostCall["name"]))
    // Once replied to, the same call id is no longer accepted, so a host call settles only once.
    assertFalse(call("acceptsHostCall", "books", hostCall["callId"]) as Boolean)

    call("stop", "books")
    assertEquals(emptyList<String>(), call("running"))
    // A call to a stopped runtime fails instead of waiting for an answer.
    assertTrue(runCatching { ask("echo", "text" to "late") }.isFailure)
  }

  @Test fun `J23 fetch reaches hosts under the policy, is reported, and others are blocked`() {
    LocalHttp(mapOf("/catalog" to LocalHttp.bytes("""{"books":3}""".toByteArray(), "application/json"))).use { http ->
      call("setNetwork", "books", """{"hosts":["127.0.0.1"],"privateHosts":["127.0.0.1"]}""")
      call("start", "books", addon)
      val fetched = ask("fetch", "url" to http.url("/catalog")).getJSONObject("value")
      assertEquals(200, fetched.getInt("status"))
      assertEquals("""{"books":3}""", fetched.getString("body"))
      // The hostFetch report arrives as an event after the answer, so the test waits for it
      // instead of reading it at once.
      host.until { host.events("hostFetch").isNotEmpty() }
      assertEquals(listOf("books", "127.0.0.1", 200), host.events("hostFetch")[0].let { listOf(it["runtime"], it["host"], it["status"]) })

      // books.example is not in the policy, so the fetch answers ok false and a hostFetch event
      // names the blocked host.
      val blocked = ask("fetch", "url" to "http://books.example/catalog")
      assertFalse(blocked.getBoolean("ok"))
      host.until { host.events("hostFetch").any { it["blocked"] == "books.example" } }

      // Without the private host, a loopback address is refused even when the host is listed.
      call("setNetwork", "books", """{"hosts":["127.0.0.1"]}""")
      // The new policy applies to the running runtime without a restart.
      assertEquals("This addon has no permission to reach a local address.", ask("fetch", "url" to http.url("/catalog")).getString("error"))
    }
  }

  @Test fun `J21 an addon that twice in a row takes too long to answer is stopped`() {
    call("start", "books", addon)
    // hang never answers, so each call returns WorkerWire.TOO_SLOW after its 300 ms timeout.
    assertEquals(WorkerWire.TOO_SLOW, call("call", "books", """{"op":"hang"}""", 300.0))
    assertEquals(WorkerWire.TOO_SLOW, call("call", "books", """{"op":"hang"}""", 300.0))
    // The second timeout in a row stops the runtime; the stop may land after the call returns, so
    // the test waits until running is empty.
    host.until { call("running") == emptyList<String>() }
  }
}
