/*
 * Suspend function object that preloads one item map through Media.preload, using the module's
 * context.
 */
package expo.modules.lucifyplayer

import kotlinx.coroutines.CoroutineScope

internal class PreloadItem(
    private val module: LucifyPlayerModule,
    private val item: Map<String, Any?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Media.preload(module.context, item)
    }
}
