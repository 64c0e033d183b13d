// Stand-in for the Vosk offline speech recognizer (org.vosk): a speech model loaded from a folder.
// As with the real library, a folder that isn't a model fails to load.
package org.vosk

import java.io.File
import java.io.IOException

class Model(path: String) : AutoCloseable {
  init {
    if (!File(path, "conf/model.conf").isFile) throw IOException("Failed to create a model")
  }

  override fun close() = Unit
}

/** Stand-in: a recognizer bound to a model and a sample rate. */
class Recognizer(val model: Model, val sampleRate: Float) : AutoCloseable {
  override fun close() = Unit
}
