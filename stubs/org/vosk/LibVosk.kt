// Stand-in for the Vosk offline speech recognizer (org.vosk, not served for Android): the native
// library's log switch. There is no native library here, so it only keeps the level.
package org.vosk

object LibVosk {
  @Volatile var level: LogLevel = LogLevel.INFO
    private set

  @JvmStatic fun setLogLevel(level: LogLevel) { this.level = level }
}

enum class LogLevel { WARNINGS, INFO, DEBUG }
