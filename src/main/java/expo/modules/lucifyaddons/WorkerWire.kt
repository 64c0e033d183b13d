/*
 * Carries text between Messengers as messages tagged with an integer kind. Text up to 48 KiB rides
 * in the bundle's "text" field; larger text goes through a pipe whose read end travels as "pipe"
 * and whose write end is filled on an IO coroutine after the message is sent. text() reads either
 * form back, and both directions enforce LIMIT.
 */
package expo.modules.lucifyaddons

import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object WorkerWire {
  const val START = 1
  const val CALL = 2
  const val REPLY = 3
  const val STOP = 4
  const val HOST = 5
  const val RESULT = 6
  const val READY = 7
  const val ERROR = 8
  /**
   * 24 MiB cap on UTF-8 bytes, checked by both send and text.
   */
  const val LIMIT = 24 * 1024 * 1024
  const val TOO_SLOW = "{\"ok\":false,\"error\":\"The addon took too long to answer\"}"

  fun send(scope: CoroutineScope, to: Messenger, kind: Int, fields: Bundle = Bundle(), text: String = "") {
    val bytes = text.toByteArray()
    require(bytes.size <= LIMIT) { "The addon message is too large" }
    // Large payloads go through a pipe instead of the bundle
    val pipe = if (bytes.size > 48 * 1024) ParcelFileDescriptor.createPipe() else null
    if (pipe == null) {
      fields.putString("text", text)
    } else {
      fields.putParcelable("pipe", pipe[0])
    }
    try {
      val message = Message.obtain(null, kind)
      message.data = fields
      to.send(message)
    } catch (failed: Exception) {
      // Closes the write end on a failed send so the writer side is not left open.
      pipe?.get(1)?.close()
      throw failed
    } finally {
      pipe?.get(0)?.close()
    }
    pipe?.let { ends ->
      scope.launch(Dispatchers.IO) {
        // Writing starts only after sending, because a large write blocks until the receiver
        // drains the pipe.
        runCatching { ParcelFileDescriptor.AutoCloseOutputStream(ends[1]).use { output -> output.write(bytes) } }
      }
        .invokeOnCompletion { runCatching { ends[1].close() } }
    }
  }

  suspend fun text(fields: Bundle): String = withContext(Dispatchers.IO) {
    val input = fields.getParcelable<ParcelFileDescriptor>("pipe")
      ?: return@withContext fields.getString("text").orEmpty()
    ParcelFileDescriptor.AutoCloseInputStream(input).use { stream ->
      val output = ByteArrayOutputStream()
      val buffer = ByteArray(32 * 1024)
      while (true) {
        val read = stream.read(buffer)
        if (read < 0) break
        // Checks the running total before appending, so even one byte past LIMIT fails.
        require(output.size() + read <= LIMIT) { "The addon message is too large" }
        output.write(buffer, 0, read)
      }
      output.toString("UTF-8")
    }
  }
}
