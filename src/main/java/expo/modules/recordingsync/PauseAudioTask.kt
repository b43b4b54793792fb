/*
 * Pauses the current player under the audio lock when it is prepared and playing, ignores any
 * player exception, and always resolves with the state snapshot taken inside that lock.
 */
package expo.modules.recordingsync

import expo.modules.kotlin.Promise

internal class PauseAudioTask(
    private val module: RecordingSyncModule,
    private val promise: Promise,
) : Runnable {
    override fun run() {
        synchronized(module.audioLock) {
            val player = module.mediaPlayer
            if (player != null && module.audioPrepared) {
                try {
                    if (player.isPlaying) {
                        player.pause()
                    }
                } catch (_: Exception) {
                }
            }
            promise.resolve(module.getAudioStateSnapshotLocked())
        }
    }
}
