/*
 * Marks the module's audio as completed, under its audio lock, only if the finishing player is
 * still the current one.
 */
package expo.modules.recordingsync

internal class AudioCompletionListener(private val module: RecordingSyncModule) :
    android.media.MediaPlayer.OnCompletionListener {
    override fun onCompletion(completedPlayer: android.media.MediaPlayer) {
        synchronized(module.audioLock) {
            if (module.mediaPlayer === completedPlayer) {
                module.audioCompleted = true
            }
        }
    }
}
