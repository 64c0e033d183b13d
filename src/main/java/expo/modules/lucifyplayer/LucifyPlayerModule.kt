/*
 * Declares the JS module "LucifyPlayer": its event names, the link between JS listeners and
 * PlayerHub, and functions that store values in PlayerHub and hand command objects either to
 * PlayerHub.run, which also gets the application context, or to PlayerHub.ifRunning, which gets
 * only the command. Most setters write the hub's field before handing over their command, so the
 * command is created after the hub already holds the new value. Queue edits go to the hub first
 * and then to the player. Library scans and metadata reads start their own thread and settle the
 * promise from there.
 */
package expo.modules.lucifyplayer

import android.content.Context
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/** The player's JS face: each function hands its values to PlayerHub and the command classes. */
class LucifyPlayerModule : Module() {
  /**
   * requireNotNull throws IllegalArgumentException while no React context is attached, so every
   * function that uses the context fails then.
   */
  internal val context: Context
    get() = requireNotNull(appContext.reactContext).applicationContext

  override fun definition() = ModuleDefinition {
    Name("LucifyPlayer")
    // CarBrowse.EVENT is listed by its constant, so this name always matches the one CarBrowse
    // emits.
    Events(
      "PlaybackProgressUpdated", "MediaItemTransition", "IsPlayingChanged", "PlaybackStateChanged",
      "PlaybackError", "AudioInterruption", "PlayerNote", "RemoteCommand", "BrowseRefreshRequested",
      "RemoteSearch", "QueueChanged", "SleepTimerTriggered", "AudioEffectsError", CarBrowse.EVENT,
    )

    // The module instance is the key: stopListening removes the same module that listening
    // registered with its EventSender.
    OnStartObserving { PlayerHub.listening(this@LucifyPlayerModule, EventSender(this@LucifyPlayerModule)) }
    OnStopObserving { PlayerHub.stopListening(this@LucifyPlayerModule) }

    // --- setup ---------------------------------------------------------------
    Function("setOptions") { options: Map<String, Any?> -> PlayerHub.options = options }
    // All three values are stored before ApplyCommands is handed over; the two skip lengths are
    // also what WidgetActions' back and forward buttons use.
    Function("setCapabilities") { capabilities: List<String>, backwardSeconds: Int, forwardSeconds: Int ->
      PlayerHub.capabilities = capabilities
      PlayerHub.backwardSeconds = backwardSeconds
      PlayerHub.forwardSeconds = forwardSeconds
      PlayerHub.ifRunning(ApplyCommands)
    }
    Function("start") { PlayerHub.startService(context) }

    // --- queue and transport -------------------------------------------------
    Function("setQueue") { items: List<Map<String, Any?>>, startIndex: Int?, position: Double ->
      PlayerHub.setQueue(items, startIndex ?: 0)
      // The hub gets startIndex with null taken as 0, while PlayQueue gets it as passed:
      // setQueue(items, null, 0.0) stores index 0 in the hub and hands null to PlayQueue.
      PlayerHub.run(context, PlayQueue(items, startIndex, position))
    }
    Function("play") { PlayerHub.run(context, PlayOrResume) }
    Function("pause") { PlayerHub.ifRunning(PausePlayback) }
    Function("prepare") { PlayerHub.run(context, PreparePlayback) }
    Function("next") { PlayerHub.run(context, SeekNextItem) }
    Function("previous") { PlayerHub.run(context, SeekPreviousItem) }
    Function("skipTo") { index: Int -> PlayerHub.run(context, SeekToItem(index)) }
    Function("seekTo") { seconds: Double -> PlayerHub.run(context, SeekToSeconds(seconds)) }
    Function("expectPlayback") { PlayerHub.ifRunning(ExpectPlayback) }
    Function("getQueue") { PlayerHub.queue() }
    Function("getCurrentIndex") { PlayerHub.index() }
    // The position comes from PlayerHub.position() rather than from the snapshot; speed goes out
    // as a Double.
    Function("getProgress") {
      val snapshot = PlayerHub.snapshot
      mapOf(
        "position" to PlayerHub.position(), "duration" to snapshot.duration, "buffered" to snapshot.buffered,
        "playing" to snapshot.playing, "state" to snapshot.state, "speed" to snapshot.speed.toDouble(),
      )
    }

    // --- queue edits: the hub's queue and the player's stay in step -------------
    Function("add") { items: List<Map<String, Any?>> ->
      PlayerHub.editQueue(AddAllToQueue(items))
      // New player items are numbered on from the player's current count: with 3 items in the
      // player, adding 2 builds them with indices 3 and 4.
      PlayerHub.ifRunning { service ->
        val from = service.player.mediaItemCount
        service.player.addMediaItems(items.mapIndexed { i, item -> Media.toMediaItem(item, from + i) })
      }
    }
    Function("replace") { index: Int, item: Map<String, Any> ->
      PlayerHub.editQueue(SetQueueEntry(index, item))
      // The module itself goes to the command along with the index and the item.
      PlayerHub.ifRunning(ReplaceQueueItem(index, item, this@LucifyPlayerModule))
    }
    Function("remove") { from: Int, to: Int ->
      PlayerHub.removeItems(from, to)
      PlayerHub.ifRunning(RemoveQueueRange(from, to, this@LucifyPlayerModule))
    }

    // --- modes and sound -------------------------------------------------------
    Function("setRepeatMode") { mode: String ->
      PlayerHub.repeatMode = mode
      PlayerHub.ifRunning(SetRepeatMode(mode))
    }
    Function("setShuffle") { enabled: Boolean ->
      PlayerHub.shuffle = enabled
      PlayerHub.ifRunning(SetShuffle(enabled))
    }
    // ApplyVolume is given no value, unlike ApplySpeed; the hub field written just before is set
    // first.
    Function("setVolume") { volume: Float ->
      PlayerHub.volume = volume
      PlayerHub.ifRunning(ApplyVolume)
    }
    Function("setSpeed") { speed: Float ->
      PlayerHub.speed = speed
      PlayerHub.ifRunning(ApplySpeed(speed))
    }
    Function("setAudioEffects") { effects: Map<String, Any?> ->
      PlayerHub.audioEffects = effects
      PlayerHub.ifRunning(ApplyAudioEffects)
    }

    // --- sleep timer -----------------------------------------------------------
    Function("sleepAfterTime") { seconds: Double, fadeOutSeconds: Int -> PlayerHub.run(context, SleepAfterTime(seconds, fadeOutSeconds)) }
    Function("sleepAfterItem") { index: Int -> PlayerHub.run(context, SleepAfterItem(index)) }
    Function("clearSleep") {
      // getSleepTimer returns this hub field directly, so it reads null from here on.
      PlayerHub.sleep = null
      PlayerHub.ifRunning(ClearSleep)
    }
    Function("getSleepTimer") { PlayerHub.sleep }

    // --- audio cache -----------------------------------------------------------
    AsyncFunction("preload") Coroutine { item: Map<String, Any?> -> PreloadItem(this@LucifyPlayerModule, item)(this) }
    AsyncFunction("isCached") { item: Map<String, Any?> -> Media.hasWholeFile(context, item) }
    AsyncFunction("clearCache") { Media.clearCache(context) }

    // --- Plus and blocked tracks: the app's JS grants Plus after its own purchase check ---
    Function("setPlusAccess") { until: Double ->
      PlayerHub.setPlusAccess(context, until.toLong())
      // The Double from JS is truncated to a Long, dropping any fraction; ApplyCommandsAndEffects
      // is built with the service and run at once.
      PlayerHub.ifRunning { ApplyCommandsAndEffects(it).run() }
    }
    Function("setBlocked") { ids: List<String> -> PlayerHub.setBlocked(context, ids) }

    // --- car browsing ----------------------------------------------------------
    Function("saveBrowseTree") { categories: List<Any?> ->
      if (PlayerHub.saveBrowseTree(context, categories)) PlayerHub.ifRunning { BrowseChangedTask(it).run() }
    }
    // Returns CarBrowse.answer's result: false when the id is unknown, already answered or
    // cancelled; null items are passed on as null.
    Function("answerBrowse") { id: String, items: List<Map<String, Any?>>? -> CarBrowse.answer(id, items) }

    // --- widgets, local library, Wi-Fi transfer, resume -----------------------------
    Function("saveWidgetShelf") { items: List<Map<String, Any?>> -> Widgets.saveShelf(context, items) }
    // The function returns once the thread has started; each call starts a new thread, and
    // settling the promise is left to ScanLibraryTask.
    AsyncFunction("scanLibrary") { promise: Promise ->
      Thread(ScanLibraryTask(promise, this@LucifyPlayerModule), "lucify-library").start()
    }
    AsyncFunction("readMetadata") { uri: String, promise: Promise ->
      Thread(ReadMetadataTask(promise, this@LucifyPlayerModule, uri), "lucify-library").start()
    }
    Function("startTransfer") { LibraryTransfer.start(context) }
    Function("stopTransfer") { LibraryTransfer.stop() }
    Function("transferState") { LibraryTransfer.state() }
    // The triple from the hub becomes a map for JS; with no resume point the result is null.
    Function("getResumePoint") {
      PlayerHub.resumePoint(context)?.let { (items, index, position) -> mapOf("items" to items, "index" to index, "position" to position) }
    }
    Function("clearResume") { PlayerHub.clearResume(context) }
  }
}
