package expo.modules.lucifyplayer

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The native half of a browse request that JS answers: the children of a dynamic folder, a car's
 * search, or the queue around an item a car chose. Each request goes to JS as a [EVENT] event,
 * kept if missed, and JS answers it with the request's id and the items.
 */
internal object CarBrowse {
  const val EVENT = "CarBrowseRequest"

  private class Request(val query: String?, val answer: SettableFuture<List<Map<String, Any?>>?>)

  private val requests = ConcurrentHashMap<String, Request>()

  /** The pending play request; a later one replaces it. */
  @Volatile private var playback: String? = null

  /** The last answered search: its query and its items. */
  @Volatile private var lastSearch: Pair<String, List<Map<String, Any?>>>? = null

  fun request(
    parentId: String? = null,
    searchQuery: String? = null,
    siblings: List<Map<String, Any?>>? = null,
    playIndex: Int = -1,
  ): ListenableFuture<List<Map<String, Any?>>?> {
    val id = UUID.randomUUID().toString()
    val answer = SettableFuture.create<List<Map<String, Any?>>?>()
    requests[id] = Request(searchQuery, answer)
    if (siblings != null) {
      cancelPlayback()
      playback = id
    }
    PlayerHub.emit(
      EVENT,
      mapOf("id" to id, "parentId" to parentId, "query" to searchQuery, "siblings" to siblings, "playIndex" to playIndex),
      keepIfMissed = true,
    )
    return answer
  }

  /** Answers request [id]; false when it is unknown, already answered or cancelled. */
  fun answer(id: String, items: List<Map<String, Any?>>?): Boolean {
    val request = requests.remove(id) ?: return false
    if (playback == id) playback = null
    if (request.query != null && items != null) lastSearch = request.query to items
    return request.answer.set(items)
  }

  /** The items of the last answered search for [query]. */
  fun search(query: String): List<Map<String, Any?>>? = lastSearch?.takeIf { it.first == query }?.second

  /** Cancels a pending play request, so that a late answer can no longer replace the queue. */
  fun cancelPlayback() {
    val id = playback ?: return
    playback = null
    requests.remove(id)?.answer?.cancel(false)
  }
}
