package expo.modules.lucifyplayer

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared playback state: the queue, the state snapshot, and the bridge
 * between JS and [PlaybackService].
 */
object PlayerHub {
  // --- service lifecycle -------------------------------------------------
  @Volatile var service: PlaybackService? = null
    private set
  private val main = Handler(Looper.getMainLooper())
  private val pending = ArrayDeque<(PlaybackService) -> Unit>()

  /**
   * Commands run on the main thread in the order posted; without a service the command waits in
   * pending and a start is requested, and attach runs it later.
   */
  fun run(context: Context, command: (PlaybackService) -> Unit) {
    main.post {
      val svc = service
      if (svc != null) {
        command(svc)
      } else {
        // pending is touched only inside main.post blocks and attach, so it has no lock.
        pending.addLast(command)
        startService(context)
      }
    }
  }

  fun ifRunning(command: (PlaybackService) -> Unit) {
    // Unlike run, this drops the command when no service is attached and never starts one.
    main.post { service?.let(command) }
  }

  fun startService(context: Context) {
    main.post {
      if (service == null) {
        // startService can throw when the app may not start a service; the failure is swallowed
        // and queued commands stay pending.
        runCatching {
          context.applicationContext.startService(
            Intent(context.applicationContext, PlaybackService::class.java)
          )
        }
      }
    }
  }

  internal fun attach(ready: PlaybackService) {
    service = ready
    // Drains in FIFO order, so queued commands run in the order run() posted them.
    while (pending.isNotEmpty()) pending.removeFirst()(ready)
  }

  internal fun detach(gone: PlaybackService) {
    // Identity check, so a late detach from an old instance cannot clear a newer attached service.
    if (service === gone) service = null
  }

  // --- JS event bridge ---------------------------------------------------
  @Volatile var emitter: ((name: String, body: Map<String, Any?>) -> Unit)? = null
  @Volatile private var emitterOwner: Any? = null
  /**
   * Events emitted with `keepIfMissed` while no JS listener is registered;
   * flushed in emit order once a listener registers.
   */
  private val missed = ArrayList<Pair<String, Map<String, Any?>>>()

  // --- state pushed by the service, read by commands ---------------------
  data class Snapshot(
    val position: Double = 0.0,
    val duration: Double = 0.0,
    val buffered: Double = 0.0,
    val playing: Boolean = false,
    val state: String = "idle",
    val speed: Float = 1.0f,
    /** Monotonic ms of the snapshot, used to extrapolate the position. */
    val at: Long = SystemClock.elapsedRealtime(),
  )

  @Volatile var snapshot = Snapshot()
  @Volatile var remote: Boolean = false
  @Volatile var repeatMode: String = "off"
  @Volatile var shuffle: Boolean = false
  @Volatile var volume: Float = 1f
  @Volatile var speed: Float = 1f
  @Volatile var audioEffects: Map<String, Any?> = emptyMap()
  /** Sleep timer payload (null when none). */
  @Volatile var sleep: Map<String, Any?>? = null
  @Volatile var options: Map<String, Any?> = emptyMap()
  @Volatile var capabilities: List<String> = listOf("playPause", "next", "previous", "seek")
  @Volatile var backwardSeconds: Int = 15
  @Volatile var forwardSeconds: Int = 30

  /** Current position, extrapolated from the snapshot while playing. */
  fun position(): Double {
    val snap = snapshot
    if (!snap.playing) return snap.position
    // Example: position 10.0, snapshot 2000 ms old, speed 1.5 gives 10.0 + 3.0 = 13.0.
    val dt = (SystemClock.elapsedRealtime() - snap.at) / 1000.0 * snap.speed
    // A duration of 0 counts as unknown and is not used as a clamp.
    return if (snap.duration > 0) minOf(snap.position + dt, snap.duration) else snap.position + dt
  }

  // --- queue -------------------------------------------------------------
  private val lock = Any()
  private var items: List<Map<String, Any?>> = emptyList()
  private var index: Int = -1

  fun queue(): List<Map<String, Any?>> = synchronized(lock) { items }
  fun index(): Int = synchronized(lock) { index }
  fun current(): Map<String, Any?>? = synchronized(lock) { items.getOrNull(index) }

  fun setQueue(list: List<Map<String, Any?>>, at: Int) = synchronized(lock) {
    items = list
    // Out-of-range starts are clamped: at 5 on a 3-item list gives index 2.
    index = if (list.isEmpty()) -1 else at.coerceIn(0, list.size - 1)
  }

  /** Queue + current index in ONE critical section. */
  fun queueAndIndex(): Pair<List<Map<String, Any?>>, Int> =
    synchronized(lock) { items to index }

  /** Set the queue only if none is set yet, atomically. */
  fun setQueueIfEmpty(list: List<Map<String, Any?>>, at: Int): Boolean =
    synchronized(lock) {
      // Refuses both when a queue exists and when the new list is empty, so an empty list is never
      // installed here.
      if (items.isNotEmpty() || list.isEmpty()) return false
      items = list
      index = at.coerceIn(0, list.size - 1)
      true
    }

  fun editQueue(edit: MutableList<Map<String, Any?>>.() -> Unit) = synchronized(lock) {
    // Edits a copy and swaps the reference; a list returned earlier by queue() is not changed by
    // this edit.
    val next = items.toMutableList().apply(edit)
    items = next
    // Only clamps down, and an emptied queue leaves -1; insertions before the current item do not
    // shift the index.
    if (index >= next.size) index = next.size - 1
  }

  /** Remove [from, to) and keep the current index pointing at the same track. */
  fun removeItems(from: Int, to: Int) = synchronized(lock) {
    val lo = from.coerceIn(0, items.size)
    val hi = to.coerceIn(lo, items.size)
    if (lo == hi) return@synchronized
    var idx = index
    items = items.toMutableList().apply { subList(lo, hi).clear() }
    when {
      items.isEmpty() -> idx = -1
      // Example: 6 items, index 4, remove [1, 3): index becomes 2, the same track.
      idx >= hi -> idx -= (hi - lo)
      // When the current track was removed, the index moves to the item that followed the removed
      // range, or the last item.
      idx >= lo -> idx = lo.coerceAtMost(items.lastIndex)
    }
    index = idx
  }

  /** Move the index to [at] only if it is still [expected]; true if it was moved. */
  fun replaceIndex(expected: Int, at: Int): Boolean = synchronized(lock) {
    // Compare-and-set: a move computed from an index that has since changed is rejected.
    if (index != expected) return@synchronized false
    index = at
    true
  }

  fun setIndex(at: Int) = synchronized(lock) {
    index = if (items.isEmpty()) -1 else at.coerceIn(0, items.size - 1)
  }

  // --- emitter / missed buffer ------------------------------------------
  fun emit(name: String, body: Map<String, Any?> = emptyMap(), keepIfMissed: Boolean = false) {
    // Read once, so a concurrent stopListening cannot null it between the check and the post, and
    // under the lock that listening sets it under, so no event overtakes or misses the flush.
    synchronized(lock) {
      val emit = emitter
      if (emit != null) {
        main.post { emit(name, body) }
      } else if (keepIfMissed) {
        // With no listener and no keepIfMissed, the event is dropped.
        missed += name to body
      }
    }
  }

  fun listening(owner: Any, send: (String, Map<String, Any?>) -> Unit): Unit = synchronized(lock) {
    // The owner is recorded so stopListening from an older owner cannot remove this listener.
    emitterOwner = owner
    emitter = send
    val flushed = missed.toList()
    missed.clear()
    // One main-queue turn: flushed events first, fresh ones after (FIFO).
    main.post {
      service?.holdTimers()
      for ((name, body) in flushed) send(name, body)
    }
  }

  fun stopListening(owner: Any) {
    if (emitterOwner !== owner) return
    emitterOwner = null
    emitter = null
  }

  // --- SharedPreferences mirrors -----------------------------------------
  private const val PREFS = "lucify-player"

  fun plusActive(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getLong("plusUntil", 0L) > System.currentTimeMillis()

  fun setPlusAccess(context: Context, until: Long) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putLong("plusUntil", until).apply()
  }

  fun blocked(context: Context, id: String): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getStringSet("blocked", emptySet())!!.contains(id)

  fun setBlocked(context: Context, ids: List<String>) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putStringSet("blocked", ids.toSet()).apply()
  }

  // --- media-browser catalog ---------------------------------------------
  // Mutations publish under one lock; readers only ever see converted
  // snapshots built before publication.
  private val browseLock = Any()
  private var browseJson: String? = null
  @Volatile private var browseCategories: List<Map<String, Any?>>? = null

  /** @return true iff the saved catalog changed. */
  fun saveBrowseTree(context: Context, categories: List<Any?>): Boolean {
    val json = JSONArray(categories.map { toJson(it) }).toString()
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    synchronized(browseLock) {
      // On the first save after start, the persisted value is compared, so an unchanged tree is
      // neither rewritten nor reported as changed.
      if (json == browseJson || (browseJson == null && prefs.getString("browse", null) == json)) {
        return false
      }
      browseJson = json
      // Reparsed from the JSON so the cached catalog holds only plain maps and lists, not the
      // caller's objects.
      browseCategories = fromJson(JSONArray(json)) as List<Map<String, Any?>>
    }
    prefs.edit().putString("browse", json).apply()
    return true
  }

  fun browseCategories(context: Context): List<Map<String, Any?>> {
    // Double-checked read of the volatile field; the locked block below rebuilds it at most once.
    browseCategories?.let { return it } // lock-free fast path: an immutable snapshot
    synchronized(browseLock) {
      browseCategories?.let { return it }
      // A stored value that fails to parse or convert yields an empty list.
      val built = fromJson(browseTree(context)) as? List<Map<String, Any?>> ?: emptyList()
      browseCategories = built
      return built
    }
  }

  fun browseTree(context: Context): JSONArray =
    runCatching {
      JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("browse", "[]"))
    }.getOrDefault(JSONArray())

  // --- resume snapshot ---------------------------------------------------
  private const val RESUME = "lucify-player-resume"
  @Volatile private var savedQueue: List<Map<String, Any?>>? = null
  // The queue items live in a file; the resume prefs only hold the pointer.
  private val resumeWriter = java.util.concurrent.Executors.newSingleThreadExecutor { Thread(it, "lucify-resume") }

  private fun queueFile(context: Context) = java.io.File(context.filesDir, "lucify-resume-queue.json")

  /** Resume snapshot, falling back to the older copy in the main prefs. */
  private fun resumeJson(context: Context): JSONObject? = runCatching {
    val snapshot = context.getSharedPreferences(RESUME, Context.MODE_PRIVATE).getString("resume", null)
      ?: context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("resume", null)
    snapshot?.let(::JSONObject)
  }.getOrNull()

  fun saveResume(context: Context) {
    val (items, index) = queueAndIndex()
    if (items.isEmpty() || index < 0 || index >= items.size) return
    val app = context.applicationContext
    // Identity, not equality: queue changes always publish a new list, so the same reference means
    // the file is current.
    if (items !== savedQueue) {
      // Only a new queue object is written to the queue file.
      savedQueue = items
      // The single-thread executor keeps writes and the delete in clearResume in submission order.
      resumeWriter.execute {
        // Write to a temp file and rename it over the queue file.
        runCatching {
          val file = queueFile(app)
          val temp = java.io.File(file.path + ".new")
          temp.writeText(JSONArray(items.map { toJson(it) }).toString())
          // If the rename fails, the previous queue file is kept.
          if (!temp.renameTo(file)) temp.delete()
        }
      }
    }
    val json = JSONObject()
      .put("index", index)
      .put("mediaId", items[index]["mediaId"]?.toString())
      .put("position", if (items[index]["isLive"] == true || snapshot.state == "ended") 0.0 else position())
      .put("capabilities", JSONArray(capabilities))
      .put("backward", backwardSeconds)
      .put("forward", forwardSeconds)
      .put("speed", speed.toDouble())
    app.getSharedPreferences(RESUME, Context.MODE_PRIVATE).edit()
      .putString("resume", json.toString()).apply()
    // Drop the older copy in the main prefs.
    val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    if (prefs.contains("resume")) {
      prefs.edit().remove("resume").apply()
    }
  }

  fun clearResume(context: Context) {
    val app = context.applicationContext
    // Cleared so the next saveResume rewrites the file even for the same list object.
    savedQueue = null
    app.getSharedPreferences(RESUME, Context.MODE_PRIVATE).edit().remove("resume").apply()
    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("resume").apply()
    resumeWriter.execute {
      queueFile(app).delete() // after the file's pending write, so it cannot resurrect
    }
  }

  /**
   * Shared resume parse — queue + start index + position. Items are
   * validated with [Media.checkedResumeItem].
   */
  fun resumePoint(context: Context): Triple<List<Map<String, Any?>>, Int, Double>? =
    runCatching {
      fun parseItems(array: JSONArray): List<Map<String, Any?>> =
        (0 until array.length()).map { Media.checkedResumeItem(fromJson(array.get(it)) as Map<String, Any?>) }
      val json = resumeJson(context) ?: return null
      val items = json.optJSONArray("items")
        ?.let { array -> parseItems(array) }
        // No inline items: use the in-memory queue, then the queue file.
        ?: savedQueue ?: (queueFile(context).takeIf(java.io.File::isFile)
          ?.let { file -> parseItems(JSONArray(file.readText())).also { queue ->
            // Adopt the parsed queue only if none was published meanwhile.
            synchronized(lock) { if (savedQueue == null) savedQueue = queue else return@let savedQueue }
          } })
        ?: return null
      val startIndex = json.getInt("index")
      // If the saved index no longer points at the saved mediaId, find it by id.
      val currentId = if (json.has("mediaId")) json.optString("mediaId") else null
      // Example: index 3 saved with mediaId "x", now at position 1, resumes at 1; if "x" is
      // absent, 3 is kept.
      val index = if (currentId != null && items.getOrNull(startIndex)?.get("mediaId")?.toString() != currentId)
        items.indexOfFirst { it["mediaId"]?.toString() == currentId }.let { if (it >= 0) it else startIndex }
        else startIndex
      val position = json.getDouble("position")
      if (items.isEmpty() || index < 0 || index >= items.size) null else Triple(items, index, position)
    }.getOrNull()

  /** Clamped persisted speed — shared by the cold-start restore. */
  fun resumeSpeed(context: Context): Float = resumeJson(context)
    ?.optDouble("speed", 1.0)?.toFloat()
    ?.takeIf { it in 0.25f..4.0f } ?: 1.0f

  /** Restore the remote-command enablement saved in the resume snapshot. */
  fun restoreResumeCommands(context: Context) {
    runCatching {
      val json = resumeJson(context) ?: return
      // Without a capabilities array, the seek intervals are not restored either.
      val caps = json.optJSONArray("capabilities") ?: return
      capabilities = (0 until caps.length()).map { caps.getString(it) }
      backwardSeconds = json.optInt("backward", backwardSeconds)
      forwardSeconds = json.optInt("forward", forwardSeconds)
    }
  }

  // --- JSON <-> Map ------------------------------------------------------
  fun toJson(value: Any?): Any = when (value) {
    null -> JSONObject.NULL
    is Map<*, *> -> JSONObject().apply {
      // Keys are stringified; JSONObject.put throws on NaN or infinite doubles.
      for ((k, v) in value) put(k.toString(), toJson(v))
    }
    is List<*> -> JSONArray(value.map { toJson(it) })
    is Array<*> -> JSONArray(value.map { toJson(it) })
    else -> value
  }

  fun fromJson(value: Any?): Any? = when (value) {
    // JSONObject.NULL maps back to null, so nulls survive a round trip.
    JSONObject.NULL, null -> null
    is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
    else -> value
  }
}
