/*
 * Builds test audio: wav writes a mono 16-bit PCM WAV tone at 8 kHz, and item wraps one such file
 * in the queue-item map the player module takes, where entries in extra override the defaults
 * because they are added last.
 */
package expo.modules.lucifyplayer

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

/** Queue items backed by short WAV files: PCM plays without a codec. */
object Tracks {
  fun wav(dir: File, name: String, seconds: Double, hz: Double = 440.0): File {
    val rate = 8_000
    // For 3.0 seconds this is 24,000 samples, which gives 48,000 data bytes and a RIFF size of 36
    // + 48,000.
    val samples = (rate * seconds).toInt()
    val data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    repeat(samples) { data.putShort((sin(2 * Math.PI * hz * it / rate) * 8_000).toInt().toShort()) }
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
      .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
      .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
      .put("data".toByteArray()).putInt(samples * 2)
    return File(dir, "$name.wav").apply { writeBytes(header.array() + data.array()) }
  }

  fun item(dir: File, id: String, seconds: Double = 3.0, extra: Map<String, Any?> = emptyMap()): Map<String, Any?> =
    mapOf("mediaId" to id, "url" to wav(dir, id, seconds).toURI().toString(), "title" to "Track $id", "artist" to "Lucify", "duration" to seconds) + extra
}
