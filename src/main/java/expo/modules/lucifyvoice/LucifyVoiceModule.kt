/*
 * Exposes a JS module that switches a wake-word background service on or off, stores that choice
 * in private shared preferences, and reports its state. While JS observes onVoiceRequest events,
 * the companion's shared sender lambda forwards native payloads to JS, and only the instance that
 * installed it clears it.
 */
package expo.modules.lucifyvoice

import android.content.Context

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class LucifyVoiceModule : Module() {
    /**
     * Throws if no React context is attached, then uses the application-wide context.
     */
    private fun getContext(): Context = requireNotNull(appContext.reactContext).applicationContext

    override fun definition() = ModuleDefinition {
        Name("LucifyVoice")
        Events("onVoiceRequest")

        OnStartObserving {
            // Remember which module instance installed the sender so that only it can clear it.
            senderOwner = this@LucifyVoiceModule
            sender = { payload -> sendEvent("onVoiceRequest", payload) }
        }
        OnStopObserving {
            // The identity check stops an older instance that stops observing from clearing a
            // sender a newer instance installed.
            if (senderOwner === this@LucifyVoiceModule) {
                sender = null
                senderOwner = null
            }
        }

        Function("handled") { answer: String, engineError: Boolean -> Unit }

        Function("startWakeWord") {
            // The flag is stored so wakeWordStatus can report it apart from whether the service is
            // actually running.
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("wake", true).apply()
            WakeWordService.start(getContext())
        }

        Function("stopWakeWord") {
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("wake", false).apply()
            WakeWordService.stop(getContext())
        }

        Function("wakeWordStatus") {
            // "enabled" defaults to false when the flag was never written.
            mapOf(
                "enabled" to getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getBoolean("wake", false),
                "running" to WakeWordService.running,
                "status" to WakeWordService.status,
                "modelReady" to WakeWordService.modelReady(getContext())
            )
        }
    }

    companion object {
        const val PREFS = "lucify-voice"

        /**
         * Volatile makes writes from one thread visible to threads reading sender or senderOwner.
         */
        @Volatile
        private var senderOwner: Any? = null

        // Forwards a payload as an onVoiceRequest event while JS is observing.
        @Volatile
        var sender: ((Map<String, Any?>) -> Unit)? = null
    }
}
