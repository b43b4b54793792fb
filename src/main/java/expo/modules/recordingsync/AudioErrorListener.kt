/*
 * Records an error text on the module, under its audio lock, only for the current player;
 * returning true stops MediaPlayer from also firing the completion listener.
 */
package expo.modules.recordingsync

internal class AudioErrorListener(private val module: RecordingSyncModule) :
    android.media.MediaPlayer.OnErrorListener {
    override fun onError(errorPlayer: android.media.MediaPlayer, what: Int, extra: Int): Boolean {
        synchronized(module.audioLock) {
            if (module.mediaPlayer === errorPlayer) {
                module.audioError = "Audio playback error ($what/$extra)"
            }
        }
        return true
    }
}
