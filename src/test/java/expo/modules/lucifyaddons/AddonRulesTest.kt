/*
 * Checks AddonNetworkPolicy and AddonNetwork under Robolectric. It covers host matching from a
 * parsed policy and the private-host test that decides which hosts need explicit permission.
 * Against a LocalHttp server on loopback it also checks that cancelling a runtime answers both its
 * in-flight and its queued fetches with an abort, and that a redirect target is checked against
 * the policy just as the first URL is. AddonNetwork.report is process-wide, and the redirect test
 * replaces it with a collector that fetch threads write into.
 */
package expo.modules.lucifyaddons

import expo.modules.lucifyplayer.LocalHttp
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules addon networking rests on: which hosts a policy allows, and which count as private. */
@RunWith(RobolectricTestRunner::class)
class AddonRulesTest {
  /**
   * A listed name matches whatever its case; a "*." entry covers the bare domain and subdomains at
   * any depth, but only at a dot boundary, so badbooks.org is not covered by *.books.org.
   */
  @Test fun `a policy allows listed hosts and whole domains, and a malformed one is none`() {
    val policy = AddonNetworkPolicy.parse("""{"hosts":["API.example.com","*.books.org"]}""")!!
    assertTrue(policy.allows("api.example.com"))
    assertTrue(policy.allows("books.org") && policy.allows("a.b.books.org"))
    assertFalse(policy.allows("badbooks.org") || policy.allows("example.com"))
    // A policy with no hosts allows nothing, even for a name that another policy allows.
    assertFalse(AddonNetworkPolicy(emptyList(), emptySet()).allows("api.example.com"))
    // A hosts value that is not an array makes parse return null, the same as a missing policy,
    // rather than a policy that allows everything.
    assertNull(AddonNetworkPolicy.parse("""{"hosts":"*"}"""))
    assertNull(AddonNetworkPolicy.parse(null))
  }

  /**
   * Besides named private and loopback hosts and private IPv4 and IPv6 ranges, the list holds
   * IPv4-mapped IPv6 forms, integer, hexadecimal and octal spellings, and an octet above 255; all
   * of them must count as private.
   */
  @Test fun `private, loopback and numeric hosts are told apart from public ones`() {
    for (host in listOf("localhost", "nas.local", "10.1.2.3", "172.20.0.1", "192.168.1.1", "100.64.0.1", "169.254.1.1", "[::1]", "fd00::1", "::ffff:7f00:1", "::ffff:127.0.0.1", "2130706433", "0x7f.1", "0177.0.0.1", "300.1.1.1")) {
      assertTrue(host, AddonNetwork.privateHost(host))
    }
    for (host in listOf("example.com", "8.8.8.8", "172.32.0.1", "2001:db8::1", "cafe.example")) {
      assertFalse(host, AddonNetwork.privateHost(host))
    }
  }

  @Test fun `stopping a runtime aborts its running and its queued requests`() {
    // The slots that the stopped calls free must not start the runtime's queued requests; that
    // race shows in about half of the stops, so the stop is repeated.
    repeat(10) {
      val gate = CountDownLatch(1)
      // The handler holds each request that reaches the server until the gate opens, or for at
      // most 10 seconds, so at cancel time some calls are running and the rest wait in the
      // runtime's queue.
      val slow: (com.sun.net.httpserver.HttpExchange) -> Unit = { exchange -> gate.await(10, TimeUnit.SECONDS); exchange.sendResponseHeaders(200, -1) }
      LocalHttp(mapOf("/slow" to slow)).use { http ->
        val policy = AddonNetworkPolicy(listOf("127.0.0.1"), setOf("127.0.0.1"))
        val answers = List(10) { CompletableFuture<String>() }
        answers.forEach { done -> AddonNetwork.fetch("stopped", "books", JSONObject().put("url", http.url("/slow")).toString(), policy) { done.complete(it) } }
        // The cancel comes before the gate opens, so no request can have finished on its own
        // first.
        AddonNetwork.cancel("stopped")
        gate.countDown()
        // Every one of the 10 answers, whether it was running or queued, must carry the abort
        // error; the timed get turns a missing answer into a test failure instead of a hang.
        assertEquals(List(10) { "The operation was aborted." }, answers.map { JSONObject(it.get(10, TimeUnit.SECONDS)).optString("error") })
      }
    }
  }

  @Test fun `a redirect is checked against the policy like the first request`() {
    val reports = mutableListOf<Map<String, Any?>>()
    // Reports arrive from fetch threads, so the collector and the read below both lock the list.
    AddonNetwork.report = { _, fields -> synchronized(reports) { reports += fields } }
    val redirect: (com.sun.net.httpserver.HttpExchange) -> Unit = { exchange ->
      exchange.responseHeaders.add("Location", "http://elsewhere.example/file")
      exchange.sendResponseHeaders(302, -1)
    }
    LocalHttp(mapOf("/moved" to redirect)).use { http ->
      val policy = AddonNetworkPolicy(listOf("127.0.0.1"), setOf("127.0.0.1"))
      val done = CompletableFuture<String>()
      AddonNetwork.fetch("session", "books", JSONObject().put("url", http.url("/moved")).toString(), policy) { done.complete(it) }
      val answer = JSONObject(done.get(10, TimeUnit.SECONDS))
      assertEquals(false, answer.getBoolean("ok"))
      assertEquals("This addon isn't allowed to connect to elsewhere.example", answer.getString("error"))
      // The first report is the 302 hop itself, with its status; the second names the redirect
      // host that the policy blocked.
      assertEquals(listOf(302, "elsewhere.example"), synchronized(reports) { listOf(reports[0]["status"], reports[1]["blocked"]) })
    }
  }
}
