/*
 * Releases the current player and resolves the resulting state snapshot within one hold of the
 * audio lock, so no other task can change state in between.
 */
package expo.modules.recordingsync

import expo.modules.kotlin.Promise

internal class StopAudioTask(
    private val module: RecordingSyncModule,
    private val promise: Promise,
) : Runnable {
    override fun run() {
        synchronized(module.audioLock) {
            module.releaseMediaPlayerLocked()
            promise.resolve(module.getAudioStateSnapshotLocked())
        }
    }
}
