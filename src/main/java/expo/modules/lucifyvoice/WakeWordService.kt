package expo.modules.lucifyvoice

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.MoreExecutors
import java.io.File
import java.net.URL
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import org.json.JSONObject
import org.vosk.LibVosk
import org.vosk.LogLevel
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService

/**
 * Listens, fully offline, for "hey lucy" and everything spoken after it.
 *
 * "hey lucy, play Lady of the Lake" comes back from Vosk as one phrase. When
 * the wake word arrives on its own ("hey lucy" then a pause) the next phrase
 * Vosk finishes counts as the request, for a few seconds.
 *
 * The request goes to a given sender if there is one, otherwise to the Lucify
 * playback service, driven over its media3 session.
 */
class WakeWordService : Service(), RecognitionListener {
  private var model: Model? = null
  private var speech: SpeechService? = null
  private val main = Handler(Looper.getMainLooper())
  private var awaitingUntil: Long = 0
  private var toned = false
  /** Set by onDestroy; the preparing thread then leaves the microphone and the shared state alone. */
  @Volatile private var stopped = false

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    startForeground()
    // The foreground notification is posted on every start, but the guard keeps a repeated start
    // from opening a second recognizer thread.
    if (!running) {
      running = true
      thread(name = "lucify-wake") { prepareAndListen() }
    }
    return START_STICKY
  }

  private fun startForeground() {
    val manager = getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL, "Hey Lucy", NotificationManager.IMPORTANCE_LOW),
    )
    val open =
      packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
        PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE)
      }
    val notification =
      NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
        .setContentTitle("Listening for “Hey Lucy”")
        .setContentText("Say “Hey Lucy, play …” for songs, audiobooks or podcasts")
        .setContentIntent(open)
        .setOngoing(true)
        .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
        NOTIFICATION_ID,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
      )
    } else {
      @Suppress("DEPRECATION")
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  private fun prepareAndListen() {
    try {
      LibVosk.setLogLevel(LogLevel.WARNINGS)
      // One download at a time: a start right after a stop waits for the earlier thread's download
      // and then finds the model ready.
      synchronized(Companion) {
        if (!modelReady(this)) {
          status = "downloading"
          downloadModel()
        }
      }
      if (stopped) return
      status = "starting"
      val loaded = Model(modelDir(this).absolutePath)
      // onDestroy takes the same lock, so a service stopped while the model loaded never opens the
      // microphone.
      synchronized(this) {
        if (stopped) return loaded.close()
        model = loaded
        speech =
          SpeechService(
            Recognizer(loaded, SAMPLE_RATE),
            SAMPLE_RATE,
          )
        speech?.startListening(this)
        status = "listening"
      }
      Log.i(TAG, "wake word listening")
    } catch (error: Exception) {
      if (stopped) return
      status = "error: ${error.message}"
      Log.w(TAG, "wake word failed: $error")
      // Reset before stopping so a later start can try again; stopSelf is posted to the main
      // thread.
      running = false
      main.post { stopSelf() }
    }
  }

  /**
   * The model is a downloaded asset rather than something shipped in the app:
   * fetched once on first use and kept. Unpacked alongside and moved into
   * place last, so a download killed midway never looks like a model that
   * exists.
   */
  private fun downloadModel() {
    val destination = modelDir(this)
    val staging = File(filesDir, "$MODEL.partial")
    // Clears leftovers from an earlier download that was killed midway, so they never mix into
    // this one.
    staging.deleteRecursively()
    staging.mkdirs()
    URL(MODEL_URL).openStream().use { stream ->
      ZipInputStream(stream.buffered()).use { zip ->
        generateSequence(zip.nextEntry) { zip.nextEntry }.forEach { entry ->
          // Zips usually keep the model folder as their top level; nesting it
          // twice would leave a model that never loads.
          val relative = entry.name.removePrefix("$MODEL/")
          // An empty path is the top folder itself, and any name containing ".." is skipped so no
          // entry can be written outside the staging folder.
          if (relative.isEmpty() || relative.contains("..")) return@forEach
          val target = File(staging, relative)
          if (entry.isDirectory) {
            target.mkdirs()
          } else {
            target.parentFile?.mkdirs()
            target.outputStream().use { zip.copyTo(it) }
          }
        }
      }
    }
    // Any old model folder is removed first so the rename has a free target and old files never
    // mix with new ones.
    destination.deleteRecursively()
    if (!staging.renameTo(destination)) {
      error("could not install the speech model")
    }
  }

  /**
   * The phrase arriving on its own, ahead of the request - heard in the
   * partial so the chime follows the wake word as quickly as Vosk can hear it.
   */
  override fun onPartialResult(hypothesis: String?) {
    val partial = hypothesis?.let { JSONObject(it).optString("partial") }.orEmpty()
    if (!toned && WAKE.containsMatchIn(partial)) {
      toned = true
      tone()
    }
  }

  override fun onFinalResult(hypothesis: String?) = onResult(hypothesis)

  override fun onResult(hypothesis: String?) {
    val text = hypothesis?.let { JSONObject(it).optString("text") }.orEmpty().trim()
    // Whatever was going to be heard of this request has now been heard: if it
    // comes back empty the chime was for nothing.
    val armed = toned
    toned = false
    // An empty result still clears the chime flag but leaves any open follow-up window alone.
    if (text.isEmpty()) return
    val match = WAKE.find(text)
    val now = System.currentTimeMillis()
    when {
      match != null -> {
        // For "hey lucy play lady of the lake" the match ends at index 7, leaving "play lady of
        // the lake".
        val command = text.substring(match.range.last + 1).trim()
        if (command.isEmpty()) {
          if (!armed) tone()
          // The next phrase heard within 8 seconds is taken as the request.
          awaitingUntil = now + FOLLOW_UP_WINDOW
        } else {
          awaitingUntil = 0
          dispatch(command)
        }
      }
      // A phrase without the wake word only counts as a request inside the follow-up window, and
      // using it closes the window.
      now < awaitingUntil -> {
        awaitingUntil = 0
        dispatch(text)
      }
    }
  }

  override fun onError(exception: Exception?) {
    Log.w(TAG, "wake word error: $exception")
    // Listening has ended: as with a failed start, the error stays and the service stops.
    status = "error: ${exception?.message}"
    running = false
    main.post { stopSelf() }
  }

  private fun tone() {
    // A failing ToneGenerator only loses the chime. Volume 70 of 100, 180 ms, released once played.
    runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 70).apply { startTone(ToneGenerator.TONE_PROP_ACK, 180); main.postDelayed({ release() }, 500) } }
  }

  private fun dispatch(query: String) {
    Log.i(TAG, "Hey Lucy request: $query")
    // With a sender set, the media session is never touched.
    LucifyVoiceModule.sender?.let { sender ->
      main.post { sender(mapOf("id" to UUID.randomUUID().toString(), "query" to query, "kind" to "unknown")) }
      return
    }
    main.post {
      // The controller is built from the main thread, so its listener and player calls run there
      // too.
      val token = SessionToken(this, ComponentName(packageName, PLAYER_SERVICE))
      val controller = MediaController.Builder(this, token).buildAsync()
      controller.addListener(
        {
          try {
            // Throws if the session could not be reached; the catch below keeps that from crashing
            // the service.
            val player = controller.get()
            player.setMediaItems(
              listOf(
                MediaItem.Builder()
                  .setMediaId("voice:$query")
                  .setRequestMetadata(MediaItem.RequestMetadata.Builder().setSearchQuery(query).build())
                  .build(),
              ),
            )
            player.prepare()
            player.play()
            // Release the controller once the request has been handed over.
            main.postDelayed({ player.release() }, 15_000)
          } catch (error: Throwable) {
            Log.w(TAG, "could not start Lucify: $error")
          }
        },
        MoreExecutors.directExecutor(),
      )
    }
  }

  override fun onDestroy() = synchronized(this) {
    stopped = true
    running = false
    // A failed start keeps its error for wakeWordStatus.
    if (!status.startsWith("error")) status = "off"
    // Listening is stopped before the service is shut down and the model closed.
    speech?.stop()
    speech?.shutdown()
    speech = null
    model?.close()
    model = null
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null
  override fun onTimeout() = Unit

  companion object {
    private const val TAG = "LucifyVoice"
    private const val NOTIFICATION_ID = 4295
    private const val CHANNEL = "voice"
    /**
     * The recognizer and the audio capture must share this rate.
     */
    private const val SAMPLE_RATE = 16_000f
    private const val FOLLOW_UP_WINDOW = 8_000L
    private const val PLAYER_SERVICE = "expo.modules.lucifyplayer.PlaybackService"
    /**
     * Only lowercase text matches, and word boundaries keep "they lucy" from counting.
     */
    private val WAKE = Regex("\\b(hey|hi) lucy\\b")
    private const val MODEL = "vosk-model-small-en-us-0.15"
    private const val MODEL_URL = "https://alphacephei.com/vosk/models/vosk-model-small-en-us-0.15.zip"

    /** Set while the service is preparing or listening. */
    @Volatile var running = false

    @Volatile var status = "off"

    fun modelDir(context: Context) = File(context.filesDir, MODEL)
    /**
     * This file only appears once the staging folder has been renamed into place, so a partial
     * download never counts as ready.
     */
    fun modelReady(context: Context) = File(modelDir(context), "conf/model.conf").exists()

    fun start(context: Context) {
      context.startForegroundService(Intent(context, WakeWordService::class.java))
    }

    /** WakeWordService IS the foreground service, so this stops it outright. */
    fun stop(context: Context) = context.stopService(Intent(context, WakeWordService::class.java))
  }
}
