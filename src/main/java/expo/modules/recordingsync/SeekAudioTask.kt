/*
 * Moves the current prepared player to a clamped position under the audio lock, ignores player
 * exceptions, and resolves the state snapshot.
 */
package expo.modules.recordingsync

import expo.modules.kotlin.Promise

internal class SeekAudioTask(
    private val module: RecordingSyncModule,
    private val positionMs: Int,
    private val promise: Promise,
) : Runnable {
    override fun run() {
        synchronized(module.audioLock) {
            val player = module.mediaPlayer
            if (player != null && module.audioPrepared) {
                try {
                    val duration = player.duration.coerceAtLeast(0)
                    // With a 60000 ms duration, a request for 90000 becomes 60000 and one for -5
                    // becomes 0.
                    val safeMs = positionMs.coerceIn(0, duration)
                    player.seekTo(safeMs)
                    // Seeking to the very end leaves the completed flag as it was.
                    if (safeMs < duration) {
                        module.audioCompleted = false
                    }
                } catch (_: Exception) {
                }
            }
            promise.resolve(module.getAudioStateSnapshotLocked())
        }
    }
}
