package expo.modules.lucifyplayer

import android.content.Context

/**
 * Read-only view of the browse catalog that JS saved: the root holds the categories, and a
 * category or folder holds its entries under "items". An entry without a "url" is a folder, one
 * with a "url" is playable; a folder marked "dynamic" has its children filled by JS on request.
 */
internal class BrowseTree(context: Context) {
  private val categories = PlayerHub.browseCategories(context)
  private val root = mapOf<String, Any?>("mediaId" to ROOT, "items" to categories)

  /** The entry with this id and whether it is browsable, or null when the id is not in the tree. */
  fun node(id: String): Pair<Map<String, Any?>, Boolean>? =
    folders().flatMap { entries(it).asSequence() }.plus(root).firstOrNull { it["mediaId"] == id }?.let { it to isFolder(it) }

  /** The children of the root or of a folder, each with its browsable flag; null for an unknown id. */
  fun children(parentId: String): List<Pair<Map<String, Any?>, Boolean>>? =
    folders().firstOrNull { it["mediaId"] == parentId }?.let { folder -> entries(folder).map { it to isFolder(it) } }

  /** The playable entries of the folder that holds [mediaId], and its index among them. */
  fun siblings(mediaId: String): Pair<List<Map<String, Any?>>, Int>? {
    for (folder in folders()) {
      val playable = entries(folder).filterNot(::isFolder)
      val at = playable.indexOfFirst { it["mediaId"] == mediaId }
      if (at >= 0) return playable to at
    }
    return null
  }

  /** For the root and every folder, its id and the ids of its children. */
  fun rows(): Map<String, List<String>> =
    folders().associate { folder -> folder["mediaId"].toString() to entries(folder).map { it["mediaId"].toString() } }

  /** The root and every folder below it, depth first. */
  private fun folders(): Sequence<Map<String, Any?>> = sequence {
    val pending = ArrayDeque(listOf(root))
    while (pending.isNotEmpty()) {
      val folder = pending.removeFirst()
      yield(folder)
      pending.addAll(0, entries(folder).filter(::isFolder))
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun entries(folder: Map<String, Any?>): List<Map<String, Any?>> =
    (folder["items"] as? List<*>)?.filterIsInstance<Map<String, Any?>>().orEmpty()

  private fun isFolder(entry: Map<String, Any?>) = entry["url"] == null

  companion object {
    const val ROOT = "lucify-root"
  }
}
