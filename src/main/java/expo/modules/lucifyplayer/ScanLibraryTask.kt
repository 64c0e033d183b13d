/*
 * Runnable that resolves the promise with LocalLibrary's scan of the device. If the scan throws,
 * it rejects the promise with the AUDIO_LIBRARY code.
 */
package expo.modules.lucifyplayer

import expo.modules.kotlin.Promise

internal class ScanLibraryTask(
    private val promise: Promise,
    private val module: LucifyPlayerModule,
) : Runnable {
    override fun run() {
        try {
            promise.resolve(LocalLibrary.scan(module.context))
        } catch (error: Exception) {
            promise.reject("AUDIO_LIBRARY", "Allow music access to scan this device.", error)
        }
    }
}
