/*
 * Wraps the module's sendEvent as a plain function that takes an event name and a body map.
 */
package expo.modules.lucifyplayer

internal class EventSender(
    private val module: LucifyPlayerModule,
) : (String, Map<String, Any?>) -> Unit {
    override fun invoke(name: String, body: Map<String, Any?>) {
        module.sendEvent(name, body)
    }
}
