/*
 * Resumes the current prepared player under the audio lock; player exceptions are ignored and the
 * state snapshot is always resolved.
 */
package expo.modules.recordingsync

import expo.modules.kotlin.Promise

internal class ResumeAudioTask(
    private val module: RecordingSyncModule,
    private val promise: Promise,
) : Runnable {
    override fun run() {
        synchronized(module.audioLock) {
            val player = module.mediaPlayer
            if (player != null && module.audioPrepared) {
                try {
                    // A finished track restarts from 0 instead of staying at its end, and the
                    // completed flag is cleared.
                    if (module.audioCompleted) {
                        player.seekTo(0)
                        module.audioCompleted = false
                    }
                    if (!player.isPlaying) {
                        player.start()
                    }
                } catch (_: Exception) {
                }
            }
            promise.resolve(module.getAudioStateSnapshotLocked())
        }
    }
}
