/*
 * Tests the wake-word path of the voice module: a missing model and its download, a stop or
 * restart while a download is in flight, and the routing of recognized phrases. All https traffic
 * goes through a stream handler installed once for the JVM. That handler serves the download hook
 * when a test sets one, and otherwise fails as a phone offline would. Tests place a model by
 * writing its conf/model.conf file under filesDir.
 */
package expo.modules.lucifyvoice

import expo.modules.host.ExpoHost
import expo.modules.host.Services
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
  private val host = ExpoHost().start()
  private fun call(function: String, vararg args: Any?) = host.call("LucifyVoice", function, *args)
  private fun status() = call("wakeWordStatus") as Map<*, *>

  @After fun close() = host.close()

  companion object {
    /** The model server, while a test serves one. */
    @Volatile var download: ((URL) -> URLConnection)? = null

    // setURLStreamHandlerFactory may be set only once per JVM, so it sits in the companion's init.
    // Returning null for other protocols keeps their default handlers.
    init {
      // There is no network here: the host refuses every https connection, as a phone offline does.
      URL.setURLStreamHandlerFactory { protocol ->
        if (protocol != "https") null else object : URLStreamHandler() {
          // Reads download at each connection, so a test can set or clear it at any time.
          override fun openConnection(url: URL): URLConnection = download?.invoke(url) ?: throw IOException("No network")
        }
      }
    }
  }

  @Test fun `J33 with no model and no network the wake word reports the error and stops, and with a model it listens`() {
    call("startWakeWord")
    host.until { status()["status"].toString().startsWith("error") && Services.get(WakeWordService::class.java) == null }
    // The IOException's message shows in the status, and the service stops instead of waiting.
    assertEquals(mapOf("enabled" to true, "running" to false, "status" to "error: No network", "modelReady" to false), status())

    File(host.app.filesDir, "vosk-model-small-en-us-0.15/conf").mkdirs()
    File(host.app.filesDir, "vosk-model-small-en-us-0.15/conf/model.conf").writeText("--sample-frequency=16000\n")
    call("startWakeWord")
    host.until { status()["status"] == "listening" }
    assertEquals(mapOf("enabled" to true, "running" to true, "status" to "listening", "modelReady" to true), status())
    call("stopWakeWord")
    host.until { status()["status"] == "off" }
    assertEquals(false, status()["enabled"])
  }

  @Test fun `J33 a stop during the model download opens no microphone, and a start right after it downloads once`() {
    val zip = ByteArrayOutputStream().also { bytes ->
      ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("vosk-model-small-en-us-0.15/conf/model.conf")); it.write("x".toByteArray()) }
    }.toByteArray()
    var gate = CountDownLatch(1)
    val opened = AtomicInteger()
    // The lambda reads the var gate at each connection, so the fresh latch set later blocks the
    // second download as well.
    download = { url ->
      object : URLConnection(url) {
        override fun connect() = Unit
        // Counts each download that starts, then blocks it on the gate until the test releases it.
        override fun getInputStream(): InputStream = zip.inputStream().also { opened.incrementAndGet(); gate.await() }
      }
    }
    try {
      call("startWakeWord")
      host.until { opened.get() == 1 }
      call("stopWakeWord")
      host.until { Services.get(WakeWordService::class.java) == null }
      // Released after the stop, the download still finishes and unpacks the model, but listening
      // never starts and the status stays off.
      gate.countDown()
      host.until { WakeWordService.modelReady(host.app) }
      host.pump(300)
      assertEquals(mapOf("enabled" to false, "running" to false, "status" to "off", "modelReady" to true), status())

      File(host.app.filesDir, "vosk-model-small-en-us-0.15").deleteRecursively()
      gate = CountDownLatch(1)
      call("startWakeWord")
      host.until { opened.get() == 2 }
      call("stopWakeWord")
      // A stop and start while the second download is blocked leave opened at 2, so the restart
      // waits on that same download.
      call("startWakeWord")
      host.pump(300)
      gate.countDown()
      host.until { status()["status"] == "listening" }
      assertEquals(2, opened.get())
    } finally {
      download = null
      // Releasing the gate here keeps a blocked download thread from hanging after a failed
      // assertion.
      gate.countDown()
    }
  }

  @Test fun `J34 and J35 a wake phrase goes to JS while it observes, otherwise to the player, and handled answers`() {
    File(host.app.filesDir, "vosk-model-small-en-us-0.15/conf").mkdirs()
    File(host.app.filesDir, "vosk-model-small-en-us-0.15/conf/model.conf").writeText("")
    call("startWakeWord")
    host.until { status()["status"] == "listening" }
    val recognizer = Services.get(WakeWordService::class.java)!!
    // The wake phrase is stripped and the rest reaches JS as the query, and handled answers with
    // null.
    recognizer.onResult("""{"text":"hey lucy play lady of the lake"}""")
    host.until { host.events("onVoiceRequest").isNotEmpty() }
    assertEquals("play lady of the lake", host.events("onVoiceRequest").single()["query"])
    assertNull(call("handled", "Playing Lady of the Lake", false))

    // The wake phrase alone opens a window for the next phrase; with JS not observing, the request
    // goes to the playback service, which hands it to the player module as RemoteSearch.
    host.modules.getValue("LucifyVoice").stopObserving()
    recognizer.onResult("""{"text":"hey lucy"}""")
    // An empty result leaves the window opened by the bare wake phrase in place.
    recognizer.onResult("""{"text":""}""")
    recognizer.onResult("""{"text":"play some jazz"}""")
    host.until { host.events("RemoteSearch").isNotEmpty() }
    assertEquals("play some jazz", host.events("RemoteSearch").single()["query"])
    // This phrase has no wake phrase and comes after the window was used, so it reaches neither JS
    // nor the player, and the recognizer keeps running.
    recognizer.onResult("""{"text":"play more"}""")
    host.pump(300)
    assertEquals(1, host.events("RemoteSearch").size)
    assertEquals(1, host.events("onVoiceRequest").size)
    assertTrue(status()["running"] as Boolean)
  }
}
