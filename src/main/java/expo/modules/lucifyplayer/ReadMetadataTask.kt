/*
 * Runnable that reads metadata for one uri through LocalLibrary and resolves the promise with the
 * result. If any Exception is thrown, it rejects the promise with the AUDIO_METADATA code.
 */
package expo.modules.lucifyplayer

import expo.modules.kotlin.Promise

internal class ReadMetadataTask(
    private val promise: Promise,
    private val module: LucifyPlayerModule,
    private val uri: String,
) : Runnable {
    override fun run() {
        try {
            promise.resolve(LocalLibrary.metadata(module.context, uri))
        } catch (error: Exception) {
            promise.reject("AUDIO_METADATA", "Could not read this audio file.", error)
        }
    }
}
