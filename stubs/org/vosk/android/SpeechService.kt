// Stand-in for Vosk's Android binding (org.vosk.android): the microphone feeding a recognizer.
// There is no microphone here: the service only records whom it would report to, and the host
// (a test) delivers recognizer results to that listener as the device would.
package org.vosk.android

import org.vosk.Recognizer

class SpeechService(val recognizer: Recognizer, val sampleRate: Float) {
  @Volatile var listener: RecognitionListener? = null
    private set

  fun startListening(listener: RecognitionListener): Boolean {
    this.listener = listener
    return true
  }

  fun stop(): Boolean = (listener != null).also { listener = null }

  fun shutdown() { listener = null }
}
