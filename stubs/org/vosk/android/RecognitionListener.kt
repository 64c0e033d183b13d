// Stand-in for Vosk's Android binding (org.vosk.android): what a recognizer reports. Results are
// Vosk's JSON, {"partial": "..."} or {"text": "..."}.
package org.vosk.android

interface RecognitionListener {
  fun onPartialResult(hypothesis: String?)

  fun onResult(hypothesis: String?)

  fun onFinalResult(hypothesis: String?)

  fun onError(exception: Exception?)

  fun onTimeout()
}
