/*
 * Appends a fixed list of item maps, in their order, to whatever mutable list it is invoked on.
 */
package expo.modules.lucifyplayer

internal class AddAllToQueue(
    private val items: List<Map<String, Any?>>,
) : (MutableList<Map<String, Any?>>) -> Unit {
    override fun invoke(list: MutableList<Map<String, Any?>>) {
        list.addAll(items)
    }
}
