/*
 * Overwrites the list entry at index with raw. Unlike the player-side functions, it does no range
 * check on index.
 */
package expo.modules.lucifyplayer

internal class SetQueueEntry(
    private val index: Int,
    private val raw: Map<String, Any>,
) : (MutableList<Map<String, Any?>>) -> Unit {
    override fun invoke(list: MutableList<Map<String, Any?>>) {
        list[index] = raw
    }
}
