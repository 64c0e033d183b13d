/*
 * Runs the media library service that owns playback: an ExoPlayer wrapped in a CastPlayer that can
 * hand off to a cast receiver, published through a MediaLibrarySession to notifications, media
 * buttons, car browsers and other controllers. Player events come in through the listener and
 * become PlayerHub snapshots, emitted events, widget refreshes and saved resume points. A
 * main-looper tick polls position, progress events, the sleep timer and changes in Plus status.
 * The session callback withholds commands and content from car controllers without Plus, serves
 * the static browse tree from BrowseTree and asks JavaScript through CarBrowse for dynamic
 * folders, searches and queues. onCreate must build localPlayer, player and session before the
 * tick, the listener or the callback touch them.
 */
package expo.modules.lucifyplayer

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.RemoteCastPlayer
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionCommands
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.IOException

/**
 * The opt-in covers the Media3 APIs marked unstable that the service calls, such as the cast
 * players, pauseAtEndOfMediaItems and the analytics listener.
 */
@OptIn(UnstableApi::class)
class PlaybackService : MediaLibraryService() {
  /**
   * The CastPlayer that every transport command goes through, so local and remote playback share
   * one path; it is assigned only once, in onCreate.
   */
  lateinit var player: Player
    private set
  /**
   * The local ExoPlayer, used directly for the features only it has: audio attributes, skip
   * silence, audio session effects and pause at the end of items.
   */
  private lateinit var localPlayer: ExoPlayer
  /**
   * Converts media items for the remote player; onDeviceInfoChanged resets it on return to local
   * playback and onDestroy closes it.
   */
  private lateinit var castStreams: CastStreams
  /**
   * Every delayed runnable here (tick, voice hold timeouts, deferred emits) is posted to this
   * main-looper handler.
   */
  private val main = Handler(Looper.getMainLooper())

  /**
   * elapsedRealtime of the last PlaybackProgressUpdated event; starting at 0 lets the first
   * playing tick emit at once on any device that has been up longer than the interval.
   */
  private var lastProgressEvent = 0L
  /**
   * The headless task host and task id started by holdTimers, kept so a later call can tell
   * whether the same host is still running that task.
   */
  private var timerTask: Pair<HeadlessJsTaskContext, Int>? = null

  /**
   * Whether the player currently has speech audio attributes; declareContent compares against it
   * so attributes are only reset on a real change.
   */
  private var spokenAudio = false
  /**
   * Load errors seen since the last load_error note, reported as its count.
   */
  private var loadErrorsUnnoted = 0
  /**
   * elapsedRealtime of the last load_error note, the base of the 5 second throttle.
   */
  private var loadErrorNoteAt = 0L
  /**
   * True while the service holds the foreground for a voice request; onTaskRemoved and
   * onUpdateNotificationAsync act on it.
   */
  private var voiceHold = false
  /**
   * Start time of the current voice hold, used for the duration reported when it ends.
   */
  private var voiceHoldAt = 0L
  /**
   * Last reported transient focus loss state, so AudioInterruption is emitted once per begin and
   * once per end.
   */
  private var focusHeld = false
  /**
   * Two separate runnables so the 40 s timeout and the 2 s pause release can be cancelled
   * independently with removeCallbacks; the string is the reason in the voice_hold_end note.
   */
  private val voiceHoldTimeout = Runnable { releaseVoiceHold("timeout") }
  private val voiceHoldPaused = Runnable { releaseVoiceHold("paused") }

  // Whether Plus was active when the audio effects were last applied.
  private var effectsPlusActive = false

  /**
   * Both effects are created lazily in applyAudioEffects and bound to one audio session id; they
   * are released and rebuilt when that id changes.
   */
  private var equalizer: Equalizer? = null
  private var loudness: LoudnessEnhancer? = null
  // The audio session the effects are bound to.
  private var effectsSession = 0

  /**
   * elapsedRealtime deadline of a time-based sleep timer; 0 means none is set.
   */
  private var sleepAt = 0L
  /**
   * Fade length in seconds for the time-based timer; 0 means the volume is left alone.
   */
  private var sleepFade = 0
  /**
   * Queue index whose end triggers the item-based sleep timer; -1 means none.
   */
  private var sleepAfterIndex = -1

  /**
   * Rows last reported to browsers; null before the first browseChanged, which makes that call
   * notify every row.
   */
  private var shownRows: Map<String, List<String>>? = null

  /**
   * Assigned in onCreate after the player exists; onGetSession hands this one instance to every
   * controller.
   */
  private lateinit var session: MediaLibrarySession

  /**
   * Shared by sessionCommands and buttons so the granted custom commands and the button commands
   * are the same objects.
   */
  private val skipBack = SessionCommand(COMMAND_BACK, Bundle.EMPTY)
  private val skipForward = SessionCommand(COMMAND_FORWARD, Bundle.EMPTY)

  /**
   * Posted once from onCreate and rescheduled by itself every 250 ms while playing and every 1000
   * ms otherwise, until onDestroy removes it.
   */
  private val tick = object : Runnable {
    override fun run() {
      snapshot()
      // Re-apply effects and commands when the Plus status changes.
      if (effectsPlusActive != PlayerHub.plusActive(this@PlaybackService)) {
        applyAudioEffects()
        applyCommands()
      }
      val now = SystemClock.elapsedRealtime()
      // progressInterval is read in seconds with a default of 10; for example 5 gives 5000 ms, and
      // a missing or non-numeric value gives 10000.
      val every = ((PlayerHub.options["progressInterval"] as? Number)?.toLong() ?: 10L) * 1000
      // Because the tick runs every 250 ms while playing, an event fires on the first tick at or
      // past the interval, so events can be up to a tick late.
      if (player.isPlaying && now - lastProgressEvent >= every) {
        lastProgressEvent = now
        PlayerHub.emit("PlaybackProgressUpdated", mapOf(
          "mediaId" to (PlayerHub.current()?.get("mediaId") ?: ""),
          "position" to PlayerHub.snapshot.position,
          "duration" to PlayerHub.snapshot.duration,
          "timestamp" to System.currentTimeMillis(),
        ))
        // Progress events double as the moment to persist the resume point during long playback.
        PlayerHub.saveResume(this@PlaybackService)
      }
      // Runs on every tick, paused or not, so a time-based timer still expires on schedule; the
      // fade steps at the tick rate.
      sleepTick(now)
      // Poll faster while playing.
      main.postDelayed(this, if (player.isPlaying) 250L else 1000L)
    }
  }

  /**
   * Turns player events into hub snapshots, emitted events, widget refreshes, saved resume points
   * and sleep timer checks.
   */
  private val listener = object : Player.Listener {
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
      // Read before setIndex so the item-based sleep check compares the index of the item that
      // just ended.
      val previous = PlayerHub.index()
      PlayerHub.setIndex(player.currentMediaItemIndex)
      // Switches the audio attributes to match the new item before it is heard.
      declareContent(PlayerHub.current())
      snapshot()
      // An empty queue is not saved, which keeps the last real resume point.
      if (player.mediaItemCount > 0) PlayerHub.saveResume(this@PlaybackService)
      // Only automatic transitions count: a seek or skip away from the waited-for item leaves the
      // timer armed.
      if (sleepAfterIndex >= 0 && reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && previous == sleepAfterIndex) {
        // The item the sleep timer waited for has finished.
        sleepNow()
      }
      // Pause at the end is armed only while the current index equals sleepAfterIndex, so it is
      // recomputed on each transition.
      updatePauseAtEnd()
      Widgets.refresh(this@PlaybackService)
      // Transitions with any reason other than repeat, auto or seek, including playlist changes,
      // are reported as playlistChanged.
      PlayerHub.emit("MediaItemTransition", mapOf(
        "item" to PlayerHub.current(),
        "index" to PlayerHub.index(),
        "reason" to when (reason) {
          Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT -> "repeat"
          Player.MEDIA_ITEM_TRANSITION_REASON_AUTO -> "auto"
          Player.MEDIA_ITEM_TRANSITION_REASON_SEEK -> "seek"
          else -> "playlistChanged"
        },
      ))
      // Prepare again if the player was left in an error state.
      if (player.playerError != null) player.prepare()
    }

    // Called with false on pause, stall or end, so saving here records the position where playback
    // stopped.
    override fun onIsPlayingChanged(isPlaying: Boolean) {
      snapshot()
      holdTimers()
      PlayerHub.emit("IsPlayingChanged", mapOf("playing" to isPlaying))
      if (!isPlaying) PlayerHub.saveResume(this@PlaybackService)
      Widgets.refresh(this@PlaybackService)
    }

    // Reaching the end of the queue also fires an item-based timer, whichever index it waited for.
    override fun onPlaybackStateChanged(state: Int) {
      if (state == Player.STATE_ENDED && sleepAfterIndex >= 0) {
        sleepNow()
      }
      snapshot()
      holdTimers()
      PlayerHub.emit("PlaybackStateChanged", mapOf("state" to stateName()))
    }

    override fun onPlayerError(error: PlaybackException) {
      // Starts the React host when no emitter is attached before the error events are emitted.
      ensureJavaScript()
      snapshot()
      PlayerHub.emit("PlaybackStateChanged", mapOf("state" to "error"))
      // runCatching guards reading the failing item's URI; a missing item leaves the scheme null.
      val scheme = runCatching { player.currentMediaItem?.localConfiguration?.uri?.scheme }.getOrNull()
      // Placeholder schemes mark items that cannot be played; they report no native detail.
      val unplayable = scheme == Media.PLACEHOLDER_SCHEME || scheme == Media.BLOCKED_SCHEME
      // Items with a placeholder or blocked scheme report code source and an empty stack; other
      // errors keep at most 12000 characters of stack trace.
      val details = mapOf(
        "code" to if (unplayable) "source" else errorCode(error),
        "message" to (error.message ?: error.errorCodeName),
        "nativeCode" to error.errorCodeName,
        "httpStatus" to httpStatus(error),
        "wanted" to player.playWhenReady,
        "stack" to if (unplayable) "" else error.stackTraceToString().take(12000),
      ) +
        (if (scheme == Media.PLACEHOLDER_SCHEME) mapOf("unresolved" to true) else emptyMap<String, Boolean>()) +
        (if (scheme == Media.BLOCKED_SCHEME) mapOf("blocked" to true) else emptyMap<String, Boolean>())
      // Walks at most 8 levels of causes looking for an OutOfMemoryError and adds outOfMemory only
      // when one is found.
      val outOfMemory =
        if (generateSequence<Throwable>(error) { it.cause }.take(8).any { it is OutOfMemoryError }) mapOf("outOfMemory" to true)
        else emptyMap<String, Boolean>()
      PlayerHub.emit("PlaybackError", details + outOfMemory, true)
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
      if (playWhenReady) ensureJavaScript()
      // This reason comes from pauseAtEndOfMediaItems, which updatePauseAtEnd enables only for the
      // waited-for item.
      if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM && sleepAfterIndex >= 0) {
        // Paused at the end of the item the sleep timer waits for.
        sleepNow()
      }
      // Permanent focus loss is reported as an interruption that should not resume; playing is
      // true because playback was wanted until now.
      if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
        PlayerHub.emit("AudioInterruption", mapOf("began" to true, "shouldResume" to false, "playing" to true, "reason" to "focus_loss"))
      }
      if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY) {
        PlayerHub.emit("PlayerNote", mapOf("name" to "noisy_pause"))
      }
      holdTimers()
      Widgets.playWhenReady = playWhenReady
      Widgets.refresh(this@PlaybackService)
    }

    // Only a transient focus loss counts as held; any other suppression reason, or none, ends the
    // interruption, with shouldResume true.
    override fun onPlaybackSuppressionReasonChanged(reason: Int) {
      val held = reason == Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS
      // Repeated callbacks with the same held state emit nothing.
      if (held == focusHeld) return
      focusHeld = held
      PlayerHub.emit(
        "AudioInterruption",
        mapOf("began" to held, "shouldResume" to !held, "playing" to player.playWhenReady, "reason" to "transient_focus_loss"),
      )
    }

    override fun onMediaMetadataChanged(metadata: MediaMetadata) {
      Widgets.refresh(this@PlaybackService)
    }

    override fun onPlaybackParametersChanged(parameters: PlaybackParameters) {
      snapshot()
      Widgets.refresh(this@PlaybackService)
    }

    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
      snapshot()
      Widgets.refresh(this@PlaybackService)
    }

    // Effects are reapplied on every device change since they act only on the local player's audio
    // session.
    override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {
      PlayerHub.remote = deviceInfo.playbackType == DeviceInfo.PLAYBACK_TYPE_REMOTE
      // Returning to local playback resets the cast converter's state.
      if (deviceInfo.playbackType == DeviceInfo.PLAYBACK_TYPE_LOCAL) castStreams.reset()
      applyAudioEffects()
    }

    // A new session id makes applyAudioEffects release and rebuild the effects on it.
    override fun onAudioSessionIdChanged(audioSessionId: Int) {
      applyAudioEffects()
    }
  }

  // Reports load errors as throttled notes, with the count of errors since the last note.
  private val loadErrors = object : AnalyticsListener {
    // Placeholder and blocked items are neither counted nor noted. Example of the throttle: errors
    // at 0 s, 1 s, 3 s and 6 s give a note at 0 s with count 1 and one at 6 s with count 3; a
    // cancelled load always bypasses the 5 second wait.
    override fun onLoadError(
      eventTime: AnalyticsListener.EventTime,
      loadEventInfo: LoadEventInfo,
      mediaLoadData: MediaLoadData,
      error: IOException,
      wasCanceled: Boolean,
    ) {
      val scheme = loadEventInfo.uri.scheme
      if (scheme == Media.PLACEHOLDER_SCHEME || scheme == Media.BLOCKED_SCHEME) return
      loadErrorsUnnoted++
      val now = SystemClock.elapsedRealtime()
      if (now - loadErrorNoteAt < 5000 && !wasCanceled) return
      loadErrorNoteAt = now
      // The deepest cause within 8 levels names the error class in the note.
      val cause = generateSequence(error as Throwable) { it.cause }.take(8).last()
      PlayerHub.emit("PlayerNote", mapOf(
        "name" to "load_error",
        "host" to (loadEventInfo.uri.host ?: loadEventInfo.uri.scheme.orEmpty()),
        "error" to cause.javaClass.simpleName,
        "httpStatus" to (httpStatus(error) ?: 0),
        "count" to loadErrorsUnnoted,
        "retry" to !wasCanceled,
      ))
      // The count restarts after each note so the next note reports only newer errors.
      loadErrorsUnnoted = 0
    }
  }

  /**
   * Order matters: the players and session are built first, then the queue is restored, then modes
   * (which need the loaded queue), then the hub is attached and the tick starts.
   */
  override fun onCreate() {
    super.onCreate()

    val saved = PlayerHub.queue()
    // Prefer the queue in memory; otherwise fall back to the saved resume point.
    val resume = when {
      // A queue already in memory wins, with the hub's index and position; otherwise the saved
      // resume point is used and its saved commands are restored alongside it.
      saved.isNotEmpty() -> Triple(saved, PlayerHub.index(), PlayerHub.position())
      else -> PlayerHub.resumePoint(this)?.also { PlayerHub.restoreResumeCommands(this) }
    }
    // The saved speed is restored only when resuming from storage and no JavaScript emitter is
    // attached yet.
    if (saved.isEmpty() && resume != null && PlayerHub.emitter == null) {
      PlayerHub.speed = PlayerHub.resumeSpeed(this)
    }

    // The initial content type comes from the contentType option; declareContent can change it per
    // item.
    spokenAudio = PlayerHub.options["contentType"] == "speech"
    // Buffers up to 30 minutes ahead, starts after 250 ms and after 5 s following a rebuffer,
    // stops at 256 MiB even if the time minimum is not met, and keeps 2 minutes behind, retained
    // from a keyframe.
    val loadControl = DefaultLoadControl.Builder()
      .setBufferDurationsMsForStreaming(1_800_000, 1_800_000, 250, 5_000)
      .setTargetBufferBytes(256 * 1024 * 1024)
      .setPrioritizeTimeOverSizeThresholdsForStreaming(false)
      .setBackBuffer(120_000, true)
      .build()

    // Placeholder schemes and dead links are not retried; manifests get one retry at least.
    val errorPolicy = object : DefaultLoadErrorHandlingPolicy() {
      // C.TIME_UNSET tells the player not to retry and to surface the error. Example: a 404 stops
      // at once, while a 503 gets the default retry delay.
      override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val scheme = loadErrorInfo.loadEventInfo.uri.scheme
        if (scheme == Media.PLACEHOLDER_SCHEME || scheme == Media.BLOCKED_SCHEME) return C.TIME_UNSET
        if (httpStatus(loadErrorInfo.exception) in DEAD_LINK) return C.TIME_UNSET
        return super.getRetryDelayMsFor(loadErrorInfo)
      }
      // Media loads are retried at least once; other data types keep the default minimum retry
      // count.
      override fun getMinimumLoadableRetryCount(dataType: Int): Int =
        if (dataType == C.DATA_TYPE_MEDIA) 1 else super.getMinimumLoadableRetryCount(dataType)
    }
    // Points Media.blocked at this service's PlayerHub.blocked check.
    Media.blocked = { PlayerHub.blocked(this, it) }

    // Constant bitrate seeking lets streams without a seek table still be seeked by estimating
    // byte offsets.
    val extractors = DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)
    // Caching is on unless the cache option is exactly false.
    val sources =
      DefaultMediaSourceFactory(Media.dataSourceFactory(this, PlayerHub.options["cache"] != false), extractors)
        .setLoadErrorHandlingPolicy(errorPolicy)
    val uncached =
      DefaultMediaSourceFactory(Media.dataSourceFactory(this, false), extractors)
        .setLoadErrorHandlingPolicy(errorPolicy)
    // Live radio streams bypass the cache.
    val switching = object : MediaSource.Factory {
      // Configuration calls are forwarded to both factories so cached and uncached sources always
      // share the DRM provider and error policy.
      override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory = apply {
        sources.setDrmSessionManagerProvider(drmSessionManagerProvider)
        uncached.setDrmSessionManagerProvider(drmSessionManagerProvider)
      }

      override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory = apply {
        sources.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        uncached.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
      }

      // Supported types are taken from the cached factory; both factories use the same extractors.
      override fun getSupportedTypes(): IntArray = sources.supportedTypes

      // Items typed as radio stations go to the uncached factory; every other item goes through
      // the cache-enabled one.
      override fun createMediaSource(mediaItem: MediaItem): MediaSource =
        if (mediaItem.mediaMetadata.mediaType == MediaMetadata.MEDIA_TYPE_RADIO_STATION) uncached.createMediaSource(mediaItem)
        else sources.createMediaSource(mediaItem)
    }
    // The true flag makes the player manage audio focus; noisy output pauses playback unless the
    // option is false; the network wake mode holds wake and Wi-Fi locks while playing.
    localPlayer = ExoPlayer.Builder(this)
      .setMediaSourceFactory(switching)
      .setLoadControl(loadControl)
      .setAudioAttributes(audioAttributes(spokenAudio), true)
      .setHandleAudioBecomingNoisy(PlayerHub.options["handleAudioBecomingNoisy"] != false)
      .setWakeMode(C.WAKE_MODE_NETWORK)
      .setSeekBackIncrementMs(PlayerHub.backwardSeconds * 1000L)
      .setSeekForwardIncrementMs(PlayerHub.forwardSeconds * 1000L)
      .build()

    castStreams = CastStreams(this)
    // Cast items are converted through castStreams before they reach the receiver.
    val remotePlayer = RemoteCastPlayer.Builder(this)
      .setMediaItemConverter(castStreams)
      .build()
    // The load error listener sits on the local player only, so errors are counted for local
    // playback.
    localPlayer.addAnalyticsListener(loadErrors)
    // Listeners, volume and speed are set on the CastPlayer so they follow playback across the
    // local and remote players.
    player = CastPlayer.Builder(this)
      .setLocalPlayer(localPlayer)
      .setRemotePlayer(remotePlayer)
      .build()
    player.volume = PlayerHub.volume
    player.playbackParameters = PlaybackParameters(PlayerHub.speed)
    player.addListener(listener)

    // Tapping the notification opens the app's player screen through this view intent, limited to
    // this package.
    val launch = Intent(Intent.ACTION_VIEW, Uri.parse("lucify://player"))
      .setPackage(packageName)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // The session starts with the current button preferences; applyCommands later republishes them
    // when capabilities or Plus status change.
    session = MediaLibrarySession.Builder(this, player, callback)
      .setSessionActivity(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
      .setMediaButtonPreferences(buttons())
      .build()
    addSession(session)

    // An in-memory queue is re-read with its current index and position; a saved point is used
    // only if PlayerHub.setQueueIfEmpty accepts it, so a queue set meanwhile is not overwritten.
    resume?.let { point ->
      val carried = if (saved.isNotEmpty()) PlayerHub.queueAndIndex().takeIf { it.first.isNotEmpty() }?.let { Triple(it.first, it.second, PlayerHub.position()) } else point.takeIf { PlayerHub.setQueueIfEmpty(it.first, it.second) }
      if (carried != null) {
        val (queue, at, position) = carried
        // Items are loaded without preparing unless the chosen item is spoken content and the app
        // is in the foreground.
        setQueue(queue, at, position, prepare = spokenOnScreen(queue.getOrNull(at)))
        PlayerHub.emit("QueueChanged")
      }
    }
    // Runs after the queue is set because an item-based timer checks the player's current index.
    restoreModes()
    PlayerHub.attach(this)
    main.post(tick)
    Widgets.refresh(this)
  }

  override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = session

  /**
   * A voice hold keeps the service alive regardless of the removed task.
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    if (voiceHold) return
    // Closing the voice search activity does not stop the service.
    val raisedByUs = rootIntent?.component?.className == VoiceSearchActivity::class.java.name
    // The service stops when the task is removed while not playing or with an empty queue, unless
    // the removed task was the voice search activity; the resume point is saved first when items
    // exist.
    if (!raisedByUs && (!player.playWhenReady || player.mediaItemCount == 0)) {
      if (player.mediaItemCount > 0) PlayerHub.saveResume(this)
      stopSelf()
    }
  }

  /**
   * Saves before releasing anything, stops callbacks before the player is released so no runnable
   * touches it afterwards, and releases the session before the player it wraps.
   */
  override fun onDestroy() {
    if (player.mediaItemCount > 0) {
      snapshot()
      PlayerHub.saveResume(this)
    }
    // Marks the shared snapshot idle and not playing so readers after shutdown do not see stale
    // playback.
    PlayerHub.snapshot = PlayerHub.snapshot.copy(at = SystemClock.elapsedRealtime(), playing = false, state = "idle")
    main.removeCallbacks(tick)
    voiceHold = false
    main.removeCallbacks(voiceHoldTimeout)
    main.removeCallbacks(voiceHoldPaused)
    releaseTimers()
    PlayerHub.detach(this)
    Widgets.playWhenReady = false
    Widgets.refresh(this)
    session.release()
    player.removeListener(listener)
    equalizer?.release()
    loudness?.release()
    player.release()
    castStreams.close()
    super.onDestroy()
  }

  /**
   * The voice hold action is handled here; every intent, including this one, still goes to the
   * base class.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_VOICE_HOLD) holdForVoice(intent.getStringExtra(EXTRA_WORDS).orEmpty())
    return super.onStartCommand(intent, flags, startId)
  }

  // Keeps the service in the foreground while a voice request is looked up.
  private fun holdForVoice(words: String) {
    // A service already in the foreground on API 29 and later reuses its active notification with
    // NOTIFICATION_ID; otherwise a silent placeholder showing the spoken words and a looking-it-up
    // text is posted.
    val notifications = getSystemService(NotificationManager::class.java)
    val foreground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && foregroundServiceType != 0
    val live = if (foreground) notifications.activeNotifications.find { it.id == NOTIFICATION_ID }?.notification else null
    val held = runCatching {
      // The channel is created with the Media3 default channel name before a notification is
      // posted to it.
      Util.ensureNotificationChannel(notifications, CHANNEL_ID, getString(DefaultMediaNotificationProvider.DEFAULT_CHANNEL_NAME_RESOURCE_ID))
      Util.setForegroundServiceNotification(
        this,
        NOTIFICATION_ID,
        live ?: voiceNotification(words),
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
        "mediaPlayback",
      )
    }
    PlayerHub.emit(
      "PlayerNote",
      mapOf("name" to "voice_hold", "ok" to held.isSuccess, "foreground" to foreground) +
        (held.exceptionOrNull()?.let { mapOf("error" to it.javaClass.simpleName) } ?: emptyMap()),
      true,
    )
    // A failed foreground start is reported in the note above and leaves voiceHold off.
    if (held.isFailure) return
    voiceHold = true
    voiceHoldAt = SystemClock.elapsedRealtime()
    main.removeCallbacks(voiceHoldPaused)
    main.removeCallbacks(voiceHoldTimeout)
    // Any earlier timers are cleared, then the hold ends on its own after 40 s unless playback or
    // expectPlayback intervenes.
    main.postDelayed(voiceHoldTimeout, VOICE_HOLD_MS)
  }

  // Shown until the player publishes its own notification.
  private fun voiceNotification(words: String) = NotificationCompat.Builder(this, CHANNEL_ID)
    .setSmallIcon(androidx.media3.session.R.drawable.media3_notification_small_icon)
    .setContentTitle(words.ifBlank { null })
    .setContentText("Looking it up")
    .setContentIntent(session.sessionActivity)
    .setOngoing(true)
    .setSilent(true)
    .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFERRED)
    .build()

  /**
   * Repeated calls restart the 2 s window, so the hold ends 2 s after the last pause report unless
   * expectPlayback cancels it.
   */
  internal fun voicePaused() {
    if (!voiceHold) return
    main.removeCallbacks(voiceHoldPaused)
    main.postDelayed(voiceHoldPaused, 2000)
  }

  /**
   * Cancels a pending pause release and gives the hold a fresh 40 s.
   */
  internal fun expectPlayback() {
    if (!voiceHold) return
    main.removeCallbacks(voiceHoldPaused)
    main.removeCallbacks(voiceHoldTimeout)
    main.postDelayed(voiceHoldTimeout, VOICE_HOLD_MS)
  }

  /**
   * update is false when the caller goes on to update the notification itself.
   */
  private fun releaseVoiceHold(reason: String, update: Boolean = true) {
    if (!voiceHold) return
    voiceHold = false
    main.removeCallbacks(voiceHoldTimeout)
    main.removeCallbacks(voiceHoldPaused)
    PlayerHub.emit(
      "PlayerNote",
      mapOf("name" to "voice_hold_end", "reason" to reason, "ms" to (SystemClock.elapsedRealtime() - voiceHoldAt)),
      true,
    )
    if (!update) return
    // With no sessions left the placeholder notification is removed with the foreground state;
    // otherwise the media notification is refreshed to replace it.
    if (sessions.isEmpty()) ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    else triggerNotificationUpdate()
  }

  /**
   * During a hold, updates that do not need the foreground are skipped so the placeholder stays;
   * the first update that needs it ends the hold and lets Media3 post the media notification.
   */
  override fun onUpdateNotificationAsync(session: MediaSession, startInForegroundRequired: Boolean): ListenableFuture<Void?> {
    if (voiceHold) {
      if (!startInForegroundRequired) return Futures.immediateVoidFuture()
      releaseVoiceHold("playing", update = false)
    }
    return super.onUpdateNotificationAsync(session, startInForegroundRequired)
  }

  // Runs a headless JS task while playback is wanted so JavaScript timers keep firing.
  internal fun holdTimers() {
    // The task runs only while playback is wanted and the queue has not ended; without a current
    // React context nothing is started.
    if (player.playWhenReady && player.playbackState != Player.STATE_ENDED) {
      val context = (application as? ReactApplication)?.reactHost?.currentReactContext ?: return
      val host = HeadlessJsTaskContext.getInstance(context)
      // The existing task is kept when it belongs to the same host and is still running, so
      // repeated calls do not stack tasks.
      timerTask?.let { (held, id) -> if (held === host && held.isTaskRunning(id)) return }
      releaseTimers()
      // The task has no data, a timeout of 0 (none) and is allowed in the foreground; if starting
      // fails, timerTask stays null.
      runCatching { host.startTask(HeadlessJsTaskConfig("LucifyTimers", Arguments.createMap(), 0L, true)) }
        .onSuccess { timerTask = Pair(host, it) }
      return
    }
    releaseTimers()
  }

  private fun releaseTimers() {
    val (host, id) = timerTask ?: return
    // Cleared before finishing so a failure in finishTask still leaves no task recorded.
    timerTask = null
    runCatching { if (host.isTaskRunning(id)) host.finishTask(id) }
  }

  /**
   * A player error wins over the playback state, so a failed player reports error rather than
   * idle.
   */
  private fun stateName(): String = when {
    player.playerError != null -> "error"
    player.playbackState == Player.STATE_BUFFERING -> "buffering"
    player.playbackState == Player.STATE_READY -> "ready"
    player.playbackState == Player.STATE_ENDED -> "ended"
    else -> "idle"
  }

  /**
   * Player media ids have the form mediaId#index, so the snapshot is taken only when the player's
   * item matches the hub's current item; for example hub item abc at index 2 must be abc#2.
   */
  private fun snapshot() {
    val tag = "${PlayerHub.current()?.get("mediaId")}#${PlayerHub.index()}"
    if (player.currentMediaItem?.mediaId != tag) return
    // An unknown or non-positive duration is published as 0.0; times are converted from
    // milliseconds to seconds.
    val duration = player.duration.takeIf { it != C.TIME_UNSET && it > 0 }
    PlayerHub.snapshot = PlayerHub.Snapshot(
      position = player.currentPosition / 1000.0,
      duration = duration?.let { it / 1000.0 } ?: 0.0,
      buffered = player.bufferedPosition / 1000.0,
      playing = player.isPlaying,
      state = stateName(),
      speed = player.playbackParameters.speed,
      at = SystemClock.elapsedRealtime(),
    )
  }

  // The HTTP status may sit several causes down.
  private fun httpStatus(error: Throwable): Int? =
    generateSequence(error) { it.cause }.take(8).filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()?.responseCode

  /**
   * Explicit codes are checked before the range, so a decoder init failure is renderer, a
   * connection timeout is network, and other codes from 2000 to 4999 are source.
   */
  private fun errorCode(error: PlaybackException): String = when (error.errorCode) {
    PlaybackException.ERROR_CODE_TIMEOUT,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "network"
    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
    PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
    PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED -> "renderer"
    in 2000 until 5000 -> "source"
    else -> "unknown"
  }

  /**
   * Start and position come from the caller; an empty list uses start 0 and positionSeconds is
   * converted to milliseconds, for example 12.5 becomes 12500.
   */
  fun setQueue(list: List<Map<String, Any?>>, start: Int, positionSeconds: Double = 0.0, prepare: Boolean = true) {
    // Audio attributes are set for the start item before the items are loaded, using start clamped
    // at 0.
    declareContent(list.getOrNull(start.coerceAtLeast(0)))
    // Each map becomes a media item with its list index, and start is clamped into the list.
    player.setMediaItems(list.mapIndexed { i, t -> Media.toMediaItem(t, i) }, if (list.isEmpty()) 0 else start.coerceIn(0, list.lastIndex), (positionSeconds * 1000).toLong())
    if (prepare) player.prepare()
    snapshot()
  }

  /**
   * Reads extras.track.kind; any missing or non-map level gives null.
   */
  private fun trackKind(item: Map<String, Any?>?) =
    ((item?.get("extras") as? Map<*, *>)?.get("track") as? Map<*, *>)?.get("kind")

  /**
   * Usage is always media; only the content type changes between speech and music.
   */
  private fun audioAttributes(speech: Boolean): AudioAttributes =
    AudioAttributes.Builder()
      .setUsage(C.USAGE_MEDIA)
      .setContentType(if (speech) C.AUDIO_CONTENT_TYPE_SPEECH else C.AUDIO_CONTENT_TYPE_MUSIC)
      .build()

  // Switches the audio attributes to speech for audiobooks and podcasts.
  private fun declareContent(item: Map<String, Any?>?) {
    // The contentType option set to speech forces speech for every item.
    val kind = trackKind(item)
    val speech = kind == "audiobook" || kind == "podcast" || PlayerHub.options["contentType"] == "speech"
    // A null item or an unchanged content type leaves the player's attributes alone.
    if (item == null || speech == spokenAudio) return
    spokenAudio = speech
    localPlayer.setAudioAttributes(audioAttributes(speech), true)
  }

  // True for a spoken item while the app is in the foreground.
  private fun spokenOnScreen(item: Map<String, Any?>?): Boolean {
    val kind = trackKind(item)
    if (kind != "audiobook" && kind != "podcast") return false
    // getMyMemoryState fills in this process's importance; lower values are more important, so a
    // value at or below IMPORTANCE_FOREGROUND means the app is on screen.
    val process = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(process)
    return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  }

  // Moves the hub's index to the player's item when both point at the same media id.
  fun syncIndex() {
    // The index suffix is cut off at the last hash so only the media id is compared.
    val id = player.currentMediaItem?.mediaId ?: return
    val mediaId = id.substringBeforeLast('#')
    val (queue, here) = PlayerHub.queueAndIndex()
    val there = player.currentMediaItemIndex
    // Works only when both indexes differ and the hub queue and the player have the same length.
    if (here == there || queue.size != player.mediaItemCount) return
    val believedId = queue.getOrNull(here)?.get("mediaId")?.toString()
    if (believedId != mediaId) return
    val playerId = queue.getOrNull(there)?.get("mediaId")?.toString()
    if (playerId != mediaId) return
    // Example: queue a, b, a with the hub at 0 and the player at 2 on an item with id a: both
    // positions hold a, so the hub moves to 2 and a snapshot follows.
    if (PlayerHub.replaceIndex(here, there)) snapshot()
  }

  // Restamps player media ids as "mediaId#index", replacing runs of changed items;
  // the current item is replaced on its own.
  fun reindex() {
    // Example with five changed items and the current item at 2: items 0 and 1 are replaced in one
    // call, item 2 alone, then 3 and 4 together; an unchanged item ends a run and is skipped.
    val queue = PlayerHub.queue()
    val current = player.currentMediaItemIndex
    val count = player.mediaItemCount
    var from = 0
    while (from < count) {
      var next = from + 1
      // Null means the item already has the right id.
      val first = reindex(queue, from)
      if (first != null) {
        val run = mutableListOf(first)
        // A run never starts at or grows into the current item, so that item is always replaced on
        // its own.
        while (next < count && from != current && next != current) {
          val item = reindex(queue, next) ?: break
          run.add(item)
          next++
        }
        // Replaces exactly the items of the run, keeping the queue length unchanged.
        player.replaceMediaItems(from, from + run.size, run)
      }
      from = next
    }
  }

  /**
   * Returns null when the id is already right, so unchanged items cost no replacement.
   */
  private fun reindex(queue: List<Map<String, Any?>>, index: Int): MediaItem? {
    val item = player.getMediaItemAt(index)
    // The hub's media id is preferred; without one the item's URI is used, and the index is
    // appended after a hash.
    val id = "${queue.getOrNull(index)?.get("mediaId") ?: item.localConfiguration?.uri}#$index"
    if (item.mediaId == id) return null
    return item.buildUpon().setMediaId(id).build()
  }

  /**
   * Also called from the tick when Plus status changes, so effects switch off or on without a
   * restart.
   */
  fun applyAudioEffects() {
    effectsPlusActive = PlayerHub.plusActive(this)
    // Without Plus every effect is off.
    val effects = if (effectsPlusActive) PlayerHub.audioEffects else emptyMap()

    // Skip silence is set even before the player has an audio session.
    localPlayer.setSkipSilenceEnabled(effects["trimSilence"] == true)

    // Equalizer and loudness effects need a session id, so nothing more happens until the player
    // has one.
    val sessionId = localPlayer.audioSessionId.takeIf { it != C.AUDIO_SESSION_ID_UNSET } ?: return
    try {
      // Effects bound to an old audio session are rebuilt.
      if (effectsSession != sessionId) {
        equalizer?.release(); loudness?.release(); equalizer = null; loudness = null
        effectsSession = sessionId
      }
      val sound = effects["sound"] as? String ?: "flat"
      if (sound != "flat") {
        // Priority 0 and the current session; the equalizer is reused across calls while the
        // session stays the same.
        val eq = equalizer ?: Equalizer(0, sessionId).also { equalizer = it }
        // The device's allowed band level range in millibels, used to clamp every band.
        val (min, max) = eq.bandLevelRange
        for (band in 0 until eq.numberOfBands) {
          // The center frequency is returned in milliHertz; dividing by 1000 gives Hz, so 60000
          // becomes 60.
          val hz = eq.getCenterFreq(band.toShort()) / 1000
          val milli = bandLevel(sound, hz, effects)
          eq.setBandLevel(band.toShort(), milli.coerceIn(min.toInt(), max.toInt()).toShort())
        }
        eq.setEnabled(true)
      } else equalizer?.setEnabled(false)

      if (effects["voiceBoost"] == true) {
        (loudness ?: LoudnessEnhancer(sessionId).also { loudness = it }).apply {
          // A target gain of 400 millibels, which is 4 dB.
          setTargetGain(400)
          setEnabled(true)
        }
      } else loudness?.setEnabled(false)
    } catch (e: RuntimeException) {
      // Any effect failure releases both effects and resets the session so the next call starts
      // fresh.
      equalizer?.release(); loudness?.release(); equalizer = null; loudness = null; effectsSession = 0
      PlayerHub.emit("AudioEffectsError", mapOf("message" to "Sound effects are unavailable on this audio output: ${e.message}"))
    }
  }

  // Band level in millibels for a band centred at hz Hz.
  private fun bandLevel(sound: String, hz: Int, effects: Map<String, Any?>): Int = when (sound) {
    "bass" -> when {
      // Example: bass gives a 60 Hz band +400 (4 dB), a 14000 Hz band -100 and a 1000 Hz band 0.
      hz <= 250 -> 400
      hz >= 4000 -> -100
      else -> 0
    }
    "bright" -> when {
      hz >= 2000 -> 300
      hz <= 250 -> -200
      else -> 0
    }
    "voice" -> when {
      // Checks run in order, so 230 Hz gets -400 and 910 Hz gets +300 while 14000 Hz stays 0.
      hz <= 250 -> -400
      hz <= 4000 -> 300
      else -> 0
    }
    "custom" -> {
      // The saved gain of the custom band nearest on a log scale, in dB clamped to ±6.
      val centers = intArrayOf(60, 230, 910, 3600, 14000)
      // Example: a band at 1000 Hz is nearest 910 by log distance, so it reads the third saved
      // gain; a saved 8 dB is clamped to 6 and becomes 600.
      val band = centers.indices.minByOrNull { kotlin.math.abs(kotlin.math.ln(hz.coerceAtLeast(1) / centers[it].toDouble())) } ?: 0
      val bands = effects["bands"] as? List<*>
      val gain = (bands?.getOrNull(band) as? Number)?.toDouble() ?: 0.0
      (gain.coerceIn(-6.0, 6.0) * 100).toInt()
    }
    else -> 0
  }

  /**
   * Counts both built-in car systems and phone-projected car controllers.
   */
  private fun carController(session: MediaSession, controller: MediaSession.ControllerInfo) =
    session.isAutomotiveController(controller) || session.isAutoCompanionController(controller)

  private fun carWithoutPlus(session: MediaSession, controller: MediaSession.ControllerInfo) =
    carController(session, controller) && !PlayerHub.plusActive(this)

  // The error shown to a car without Plus, with an action that opens the app.
  private fun plusRequired(): PlaybackException {
    // The intent opens the app's Plus screen; the extras attach this action and its label to the
    // session error as its resolution.
    val open = PendingIntent.getActivity(
      this,
      7,
      Intent(Intent.ACTION_VIEW, Uri.parse("lucify://plus")).setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val extras = Bundle().apply {
      putString("android.media.extras.ERROR_RESOLUTION_ACTION_LABEL", "Open Lucify")
      putParcelable("android.media.extras.ERROR_RESOLUTION_ACTION_INTENT", open)
    }
    return PlaybackException(
      "Subscribe to Lucify Plus to unlock Android Auto. Open Lucify on your phone to subscribe.",
      null,
      SessionError.ERROR_SESSION_PREMIUM_ACCOUNT_REQUIRED,
      extras,
    )
  }

  /**
   * True when any connected car controller lacks Plus.
   */
  private fun carLocked(): Boolean = session.connectedControllers.any { carWithoutPlus(session, it) }

  // Sets or clears the Plus error on the media notification controller.
  private fun platformCarLock(locked: Boolean) {
    // The media notification controller carries the platform session's state, so setting the error
    // here shows it there; without that controller nothing happens.
    val notification = session.mediaNotificationControllerInfo ?: return
    session.setPlaybackException(notification, if (locked) plusRequired() else null)
  }

  // Republishes commands for every controller; cars without Plus get none.
  fun applyCommands() {
    // The lock is cleared first when no car is locked; while locked the notification controller is
    // skipped in the loop and locked after it, so its error is not lost.
    val carLocked = carLocked()
    if (!carLocked) platformCarLock(false)
    val notification = session.mediaNotificationControllerInfo
    for (controller in session.connectedControllers) {
      if (carLocked && controller == notification) continue
      if (carWithoutPlus(session, controller)) {
        // A car without Plus keeps the default session and library commands but gets no player
        // commands.
        session.setAvailableCommands(controller, MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS, Player.Commands.EMPTY)
        session.setPlaybackException(controller, plusRequired())
        continue
      }
      session.setAvailableCommands(controller, sessionCommands(), playerCommands())
      // Cars with Plus have any earlier Plus error cleared; other controllers' errors are left as
      // they are.
      if (carController(session, controller)) session.setPlaybackException(controller, null)
    }
    if (carLocked) platformCarLock(true)
    session.setMediaButtonPreferences(buttons())
  }

  private val callback = object : MediaLibrarySession.Callback {
    // Cars without Plus are still accepted, with no player commands, so they can show the Plus
    // error set in onPostConnect.
    override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult =
      if (carWithoutPlus(session, controller)) {
        MediaSession.ConnectionResult.AcceptedResultBuilder(session)
          .setAvailablePlayerCommands(Player.Commands.EMPTY)
          .build()
      } else {
        MediaSession.ConnectionResult.AcceptedResultBuilder(session)
          .setAvailablePlayerCommands(playerCommands())
          .setAvailableSessionCommands(sessionCommands())
          .setMediaButtonPreferences(buttons())
          .build()
      }

    override fun onPostConnect(session: MediaSession, controller: MediaSession.ControllerInfo) {
      // The error is set after connecting, when the controller can receive it, and the platform
      // session is locked too.
      if (!carWithoutPlus(session, controller)) return
      session.setPlaybackException(controller, plusRequired())
      platformCarLock(true)
    }

    override fun onDisconnected(session: MediaSession, controller: MediaSession.ControllerInfo) {
      // Pending car playback requests are cancelled, and commands are reapplied in a later
      // main-loop pass so the lock reflects the controllers that remain.
      if (carController(session, controller)) {
        CarBrowse.cancelPlayback()
        main.post { applyCommands() }
      }
    }

    override fun onPlayerCommandRequest(
      session: MediaSession,
      controller: MediaSession.ControllerInfo,
      playerCommand: Int,
    ): Int {
      val automotive = carController(session, controller)
      // Only car controllers without Plus are refused; any other controller's command is accepted.
      val accepted = !(automotive && !PlayerHub.plusActive(this@PlaybackService))
      val action = when (playerCommand) {
        Player.COMMAND_PLAY_PAUSE -> if (session.player.playWhenReady) "pause" else "play"
        Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM -> "previous"
        Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM -> "next"
        else -> null
      }
      // An accepted play/pause is reported after it has been applied.
      if (playerCommand == Player.COMMAND_PLAY_PAUSE && accepted) {
        // Posted so the read happens after the toggle is applied; for example a request while
        // playing reads false and reports pause.
        main.post {
          PlayerHub.emit(
            "RemoteCommand",
            mapOf("command" to if (session.player.playWhenReady) "play" else "pause", "car" to automotive, "accepted" to true),
          )
        }
      } else if (action != null) {
        // Refused commands and skips report the action implied before the command ran; commands
        // other than play/pause, next and previous emit nothing.
        PlayerHub.emit("RemoteCommand", mapOf("command" to action, "car" to automotive, "accepted" to accepted))
      }
      return if (accepted) SessionResult.RESULT_SUCCESS else SessionError.ERROR_PERMISSION_DENIED
    }

    override fun onCustomCommand(
      session: MediaSession,
      controller: MediaSession.ControllerInfo,
      customCommand: SessionCommand,
      args: Bundle,
    ): ListenableFuture<SessionResult> {
      // Cars without Plus are refused before any action runs; unknown custom actions still succeed
      // without doing anything.
      if (carController(session, controller) && !PlayerHub.plusActive(this@PlaybackService)) {
        return Futures.immediateFuture(SessionResult(SessionError.ERROR_PERMISSION_DENIED))
      }
      when (customCommand.customAction) {
        COMMAND_FORWARD -> skipBy(PlayerHub.forwardSeconds)
        COMMAND_BACK -> skipBy(-PlayerHub.backwardSeconds)
      }
      return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }

    // Next and previous keys skip by seconds when the skip capabilities are set.
    override fun onMediaButtonEvent(session: MediaSession, controllerInfo: MediaSession.ControllerInfo, intent: Intent): Boolean {
      // Returning false hands the event back to the default handling, so next and previous act on
      // the queue unless the skip capability is set.
      val event = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_KEY_EVENT, KeyEvent::class.java) ?: return false
      val seconds = when (event.keyCode) {
        KeyEvent.KEYCODE_MEDIA_NEXT -> {
          if (!has("skipForward")) return false
          PlayerHub.forwardSeconds
        }
        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
          if (!has("skipBackward")) return false
          -PlayerHub.backwardSeconds
        }
        else -> return false
      }
      // A repeat of the press must not multiply the jump.
      if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) skipBy(seconds)
      // Both press and release are consumed so the default handler never also changes items.
      return true
    }

    override fun onGetLibraryRoot(
      session: MediaLibrarySession,
      browser: MediaSession.ControllerInfo,
      params: MediaLibraryService.LibraryParams?,
    ): ListenableFuture<LibraryResult<MediaItem>> {
      // The host is started and a browse refresh requested each time a browser asks for the root;
      // the root advertises search support.
      ensureJavaScript()
      PlayerHub.emit("BrowseRefreshRequested", mapOf("source" to "car"))
      val root = MediaItem.Builder()
        .setMediaId("lucify-root")
        .setMediaMetadata(
          MediaMetadata.Builder()
            .setIsBrowsable(true)
            .setIsPlayable(false)
            .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
            .build(),
        )
        .build()
      val extras = Bundle().apply { putBoolean("android.media.browse.SEARCH_SUPPORTED", true) }
      return Futures.immediateFuture(LibraryResult.ofItem(root, MediaLibraryService.LibraryParams.Builder().setExtras(extras).build()))
    }

    override fun onGetChildren(
      session: MediaLibrarySession,
      browser: MediaSession.ControllerInfo,
      parentId: String,
      page: Int,
      pageSize: Int,
      params: MediaLibraryService.LibraryParams?,
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
      // Cars without Plus get an empty page rather than an error; bad paging values are rejected.
      if (carWithoutPlus(session, browser)) return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(), params))
      if (page < 0 || pageSize <= 0) return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
      // Dynamic folders are filled by JavaScript.
      val node = BrowseTree(this@PlaybackService).node(parentId)
      if (node?.first?.get("dynamic") == true) {
        ensureJavaScript()
        val transformed = Futures.transform(
          CarBrowse.request(parentId),
          { stored ->
            val items = (stored ?: emptyList()).map { Media.browseItem(it, it["url"] == null) }
            // Paging uses Long math clamped to the list size: 45 items, page 2, size 20 gives 40
            // to 45, and page 5 gives an empty 45 to 45.
            val from = (page.toLong() * pageSize).coerceAtMost(items.size.toLong()).toInt()
            val to = (from.toLong() + pageSize).coerceAtMost(items.size.toLong()).toInt()
            LibraryResult.ofItemList(ImmutableList.copyOf(items.subList(from, to)), params)
          },
          ContextCompat.getMainExecutor(this@PlaybackService),
        )
        // Any failure while building the dynamic page becomes an I/O error for the browser.
        return Futures.catching(
          transformed,
          Exception::class.java,
          { LibraryResult.ofError<ImmutableList<MediaItem>>(SessionError.ERROR_IO) },
          ContextCompat.getMainExecutor(this@PlaybackService),
        )
      }
      // The static tree's second value is passed as the browsable flag; an unknown parent is a bad
      // value.
      val items = BrowseTree(this@PlaybackService).children(parentId)?.map { Media.browseItem(it.first, it.second) }
        ?: return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
      val from = (page.toLong() * pageSize).coerceAtMost(items.size.toLong()).toInt()
      val to = (from.toLong() + pageSize).coerceAtMost(items.size.toLong()).toInt()
      return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.copyOf(items.subList(from, to)), params))
    }

    override fun onGetItem(
      session: MediaLibrarySession,
      browser: MediaSession.ControllerInfo,
      mediaId: String,
    ): ListenableFuture<LibraryResult<MediaItem>> {
      // Cars without Plus get a permission error; ids missing from the tree are bad values.
      if (carWithoutPlus(session, browser)) return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_PERMISSION_DENIED))
      val node = BrowseTree(this@PlaybackService).node(mediaId) ?: return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
      return Futures.immediateFuture(LibraryResult.ofItem(Media.browseItem(node.first, node.second), null))
    }

    override fun onSearch(
      session: MediaLibrarySession,
      browser: MediaSession.ControllerInfo,
      query: String,
      params: MediaLibraryService.LibraryParams?,
    ): ListenableFuture<LibraryResult<Void>> {
      if (carWithoutPlus(session, browser)) return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_PERMISSION_DENIED))
      // Queries must be non-blank and at most 150 characters.
      if (query.isBlank() || query.length > 150) return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
      // JavaScript answers the search; the browser is notified once results arrive.
      ensureJavaScript()
      // The result completes only once JavaScript has answered, after notifying the browser with
      // the result count.
      val answered = CarBrowse.request(searchQuery = query)
      val transformed = Futures.transform(
        answered,
        { stored ->
          session.notifySearchResultChanged(browser, query, stored?.size ?: 0, params)
          LibraryResult.ofVoid()
        },
        ContextCompat.getMainExecutor(this@PlaybackService),
      )
      return Futures.catching(
        transformed,
        Exception::class.java,
        { LibraryResult.ofError<Void>(SessionError.ERROR_IO) },
        ContextCompat.getMainExecutor(this@PlaybackService),
      )
    }

    override fun onGetSearchResult(
      session: MediaLibrarySession,
      browser: MediaSession.ControllerInfo,
      query: String,
      page: Int,
      pageSize: Int,
      params: MediaLibraryService.LibraryParams?,
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
      // Results are read back from CarBrowse for the same query; an unknown query gives an empty
      // list, paged like onGetChildren.
      if (carWithoutPlus(session, browser)) return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.of(), params))
      if (page < 0 || pageSize <= 0) return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
      val items = (CarBrowse.search(query) ?: emptyList()).map { Media.browseItem(it, it["url"] == null) }
      val from = (page.toLong() * pageSize).coerceAtMost(items.size.toLong()).toInt()
      val to = (from.toLong() + pageSize).coerceAtMost(items.size.toLong()).toInt()
      return Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.copyOf(items.subList(from, to)), params))
    }

    // Voice requests go to JavaScript as a search; browsed items ask JavaScript for the
    // queue around the chosen item.
    override fun onSetMediaItems(
      session: MediaSession,
      controller: MediaSession.ControllerInfo,
      mediaItems: List<MediaItem>,
      startIndex: Int,
      startPositionMs: Long,
    ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
      // Cars without Plus fail before any voice or browse request is started.
      if (carWithoutPlus(session, controller)) {
        return Futures.immediateFailedFuture(SecurityException("Lucify Plus is required for car playback"))
      }
      val item = mediaItems.firstOrNull()
      // A voice request comes either as a search query or as a media id with a voice: prefix.
      val spoken = item?.requestMetadata?.searchQuery
        ?: item?.mediaId?.takeIf { it.startsWith("voice:") }?.removePrefix("voice:")
      if (spoken != null) {
        ensureJavaScript()
        PlayerHub.emit("RemoteSearch", mapOf("query" to spoken, "playing" to player.playWhenReady), true)
        val queue = PlayerHub.queue().mapIndexed { i, t -> Media.toMediaItem(t, i) }
        // The current queue is returned unchanged with the current index and position, so playback
        // continues until JavaScript acts on the search.
        return Futures.immediateFuture(MediaSession.MediaItemsWithStartPosition(queue, PlayerHub.index().coerceAtLeast(0), player.currentPosition))
      }
      val siblings = item?.mediaId?.let { BrowseTree(this@PlaybackService).siblings(it) }
      if (item != null) {
        val browsable = BrowseTree(this@PlaybackService).node(item.mediaId)?.second
        // Picking a folder fails with a message instead of playing.
        if (browsable == true) return Futures.immediateFailedFuture(IllegalArgumentException("Open this folder to choose something to play"))
      }
      if (siblings == null) {
        // An item without a playable URI that is not in the browse tree is stale.
        if (item != null && item.localConfiguration == null) {
          player.pause()
          return Futures.immediateFailedFuture(IllegalArgumentException("This list has changed. Browse again."))
        }
        // Items outside the browse tree that have a URI go to the default handling.
        return super.onSetMediaItems(session, controller, mediaItems, startIndex, startPositionMs)
      }
      ensureJavaScript()
      val (list, at) = siblings
      val seed = list.getOrNull(at)
      val directTrackId = ((seed?.get("extras") as? Map<*, *>)?.get("track") as? Map<*, *>)?.get("id") as? String
      // Playback pauses while JavaScript builds the queue for the chosen item.
      player.pause()
      return Futures.transform(
        CarBrowse.request(siblings = list, playIndex = at),
        { stored ->
          val queue = stored ?: emptyList()
          // The item flagged start is played; otherwise the item whose id equals the chosen
          // track's id; if neither is found the request fails.
          val playAt = queue.indexOfFirst { it["start"] == true }.takeIf { it >= 0 }
            ?: queue.indexOfFirst { it["mediaId"] == directTrackId }.takeIf { it >= 0 }
            ?: throw IllegalStateException("The selected item is no longer available")
          // Plus may have lapsed while the queue was being built.
          if (carWithoutPlus(session, controller)) throw IllegalStateException("Lucify Plus is required for car playback")
          // startPosition is in seconds, so 90.5 becomes 90500 ms; without it the item starts at
          // its default position.
          val resumeMs = (queue[playAt]["startPosition"] as? Number)?.let { (it.toDouble() * 1000).toLong() } ?: C.TIME_UNSET
          PlayerHub.setQueue(queue, playAt)
          PlayerHub.emit("QueueChanged")
          MediaSession.MediaItemsWithStartPosition(queue.mapIndexed { i, t -> Media.toMediaItem(t, i) }, playAt, resumeMs)
        },
        ContextCompat.getMainExecutor(this@PlaybackService),
      )
    }

    override fun onPlaybackResumption(
      mediaSession: MediaSession,
      controller: MediaSession.ControllerInfo,
      isForPlayback: Boolean,
    ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
      // Without a saved point the request fails and nothing resumes.
      val (list, at, positionSeconds) = PlayerHub.resumePoint(this@PlaybackService)
        ?: return Futures.immediateFailedFuture(UnsupportedOperationException("nothing to resume"))
      // When the call is not for playback, the saved items are only described and hub state is
      // left alone.
      if (!isForPlayback) return Futures.immediateFuture(MediaSession.MediaItemsWithStartPosition(
        list.mapIndexed { i, t -> Media.toMediaItem(t, i) }, at, (positionSeconds * 1000).toLong(),
      ))
      // For playback, saved commands are restored and republished before the hub queue is
      // replaced.
      ensureJavaScript()
      PlayerHub.restoreResumeCommands(this@PlaybackService)
      applyCommands()
      PlayerHub.setQueue(list, at)
      PlayerHub.emit("QueueChanged")
      return Futures.immediateFuture(MediaSession.MediaItemsWithStartPosition(list.mapIndexed { i, t -> Media.toMediaItem(t, i) }, at, (positionSeconds * 1000).toLong()))
    }
  }

  // Notifies browsers about rows whose children changed since the last call, or about all rows.
  fun browseChanged(everything: Boolean = false) {
    // Rows are compared by their child lists; everything true, or the first call, notifies every
    // row.
    val rows = BrowseTree(this).rows()
    val previous = if (everything) null else shownRows
    shownRows = rows
    for ((parent, children) in rows) {
      if (previous != null && previous[parent] == children) continue
      session.notifyChildrenChanged(parent, children.size, null)
    }
  }

  private fun sleepNow() {
    // Pauses first; clearSleep then restores the volume if a fade was running.
    player.pause()
    clearSleep()
    PlayerHub.emit("SleepTimerTriggered")
  }

  fun sleepAfterTime(seconds: Double, fadeSeconds: Int) {
    clearSleep()
    // The deadline uses elapsedRealtime so clock changes do not move it, while endsAt uses wall
    // time so it can be saved and restored; 600 s gives sleepAt now plus 600000.
    val delay = (seconds * 1000).toLong()
    sleepAt = SystemClock.elapsedRealtime() + delay
    sleepFade = fadeSeconds
    PlayerHub.sleep = mapOf("type" to "time", "endsAt" to (System.currentTimeMillis() + delay), "fade" to fadeSeconds)
  }

  fun sleepAfterItem(index: Int) {
    // Any earlier timer, and its fade, is cleared first so only one timer is ever armed.
    clearSleep()
    sleepAfterIndex = index
    PlayerHub.sleep = mapOf("type" to "mediaItem", "index" to index)
    updatePauseAtEnd()
  }

  fun clearSleep() {
    // Volume is restored only when a fading time-based timer was set.
    if (sleepAt != 0L && sleepFade > 0) player.volume = PlayerHub.volume
    sleepAt = 0L
    sleepFade = 0
    sleepAfterIndex = -1
    PlayerHub.sleep = null
    updatePauseAtEnd()
  }

  // Pause at the end of the item the sleep timer waits for.
  private fun updatePauseAtEnd() {
    // Set on the local player; it is true only while the current item is the waited-for one.
    localPlayer.pauseAtEndOfMediaItems = sleepAfterIndex >= 0 && player.currentMediaItemIndex == sleepAfterIndex
  }

  // Restores repeat, shuffle and a pending sleep timer.
  private fun restoreModes() {
    // Unknown repeat mode strings turn repeat off.
    player.repeatMode = when (PlayerHub.repeatMode) {
      "one" -> Player.REPEAT_MODE_ONE
      "all" -> Player.REPEAT_MODE_ALL
      else -> Player.REPEAT_MODE_OFF
    }
    player.shuffleModeEnabled = PlayerHub.shuffle
    val pending = PlayerHub.sleep ?: return
    if (pending["type"] == "mediaItem") {
      (pending["index"] as? Number)?.let { sleepAfterItem(it.toInt()) }
    } else {
      // The remaining wall time re-arms the timer; for example endsAt 30 s ahead becomes a 30 s
      // timer with the saved fade, and an expired one is reported as triggered at once.
      val remaining = ((pending["endsAt"] as? Number)?.toLong() ?: 0L) - System.currentTimeMillis()
      if (remaining > 0) sleepAfterTime(remaining / 1000.0, (pending["fade"] as? Number)?.toInt() ?: 0)
      else { PlayerHub.sleep = null; PlayerHub.emit("SleepTimerTriggered") }
    }
  }

  // Fades the volume out over the last sleepFade seconds.
  private fun sleepTick(now: Long) {
    // With no time-based timer armed, the tick does nothing here.
    if (sleepAt == 0L) return
    val left = sleepAt - now
    if (left <= 0) {
      sleepNow()
      return
    }
    // Example: with a 60 s fade and 15000 ms left, a hub volume of 1.0 is scaled by 0.25.
    if (sleepFade > 0 && left < sleepFade * 1000) {
      player.volume = (PlayerHub.volume * (left / (sleepFade * 1000f))).toFloat()
    }
  }

  /**
   * Capability names are checked against the hub's capability set.
   */
  private fun has(command: String) = command in PlayerHub.capabilities

  /**
   * The base commands are always granted; seeking, next and previous depend on capabilities, and a
   * skip capability removes the matching next or previous commands.
   */
  private fun playerCommands(): Player.Commands = Player.Commands.Builder()
    .addAll(
      Player.COMMAND_PLAY_PAUSE, Player.COMMAND_GET_CURRENT_MEDIA_ITEM, Player.COMMAND_GET_TIMELINE,
      Player.COMMAND_GET_METADATA, Player.COMMAND_SET_MEDIA_ITEM, Player.COMMAND_CHANGE_MEDIA_ITEMS,
      Player.COMMAND_PREPARE, Player.COMMAND_STOP, Player.COMMAND_GET_AUDIO_ATTRIBUTES,
      Player.COMMAND_GET_DEVICE_VOLUME, Player.COMMAND_RELEASE,
    )
    .apply {
      if (has("seek")) addAll(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_DEFAULT_POSITION)
      // Skip buttons take the place of next and previous.
      if (has("next") && !has("skipForward")) addAll(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_MEDIA_ITEM)
      if (has("previous") && !has("skipBackward")) addAll(Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
    }
    .build()

  /**
   * Starts from the default session and library commands and adds each skip command whose
   * capability is set.
   */
  private fun sessionCommands(): SessionCommands {
    val builder = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
    if (has("skipBackward")) builder.add(skipBack)
    if (has("skipForward")) builder.add(skipForward)
    return builder.build()
  }

  /**
   * The icons show fixed 15 and 30 second glyphs while the labels use the configured seconds; each
   * button fills the back or forward slot.
   */
  private fun buttons(): ImmutableList<CommandButton> {
    val builder = ImmutableList.builder<CommandButton>()
    if (has("skipBackward")) {
      builder.add(
        CommandButton.Builder(CommandButton.ICON_SKIP_BACK_15)
          .setSessionCommand(skipBack)
          .setDisplayName("Back ${PlayerHub.backwardSeconds} seconds")
          .setSlots(CommandButton.SLOT_BACK)
          .build(),
      )
    }
    if (has("skipForward")) {
      builder.add(
        CommandButton.Builder(CommandButton.ICON_SKIP_FORWARD_30)
          .setSessionCommand(skipForward)
          .setDisplayName("Forward ${PlayerHub.forwardSeconds} seconds")
          .setSlots(CommandButton.SLOT_FORWARD)
          .build(),
      )
    }
    return builder.build()
  }

  internal fun skipBy(seconds: Int) {
    // Example: at 10000 ms, skipping back 15 seconds asks for -5000, which seekInCurrent clamps to
    // 0 except on radio items.
    seekInCurrent(player.currentPosition + seconds * 1000L)
  }

  // Radio stations take the position as is; other items are clamped to the start.
  fun seekInCurrent(positionMs: Long) {
    // Radio positions are passed through unclamped with a seek in the current item; other items
    // seek within the current index.
    if (player.currentMediaItem?.mediaMetadata?.mediaType == MediaMetadata.MEDIA_TYPE_RADIO_STATION) {
      player.seekTo(positionMs)
      return
    }
    player.seekTo(player.currentMediaItemIndex, positionMs.coerceAtLeast(0))
  }

  // Starts the React host when no JavaScript emitter is attached.
  private fun ensureJavaScript() {
    // Does nothing when an emitter is attached; failures to start the host are swallowed.
    if (PlayerHub.emitter != null) return
    runCatching {
      (application as? ReactApplication)?.reactHost?.start()
    }
  }

  companion object {
    private const val CHANNEL_ID = "default_channel_id"
    private const val COMMAND_BACK = "lucify.skipBackward"
    private const val COMMAND_FORWARD = "lucify.skipForward"
    private const val ACTION_VOICE_HOLD = "expo.modules.lucifyplayer.VOICE_HOLD"
    private const val EXTRA_WORDS = "words"
    private const val NOTIFICATION_ID = 1001
    /**
     * Length of a voice hold before it ends by timeout.
     */
    private const val VOICE_HOLD_MS = 40000L
    // HTTP statuses that a retry cannot fix.
    private val DEAD_LINK = setOf(400, 401, 403, 404, 410)

    // Asks the service to hold the foreground while a voice request is handled.
    fun holdForVoice(context: Context, words: String) {
      // Only API 35 and later request a hold; the words are cut to 200 characters, and a refused
      // start is reported as a failed voice_hold note.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
      runCatching {
        ContextCompat.startForegroundService(
          context,
          Intent(context, PlaybackService::class.java)
            .setAction(ACTION_VOICE_HOLD)
            .putExtra(EXTRA_WORDS, words.take(200)),
        )
      }.exceptionOrNull()?.let { PlayerHub.emit("PlayerNote", mapOf("name" to "voice_hold", "ok" to false, "error" to it.javaClass.simpleName), true) }
    }
  }
}
