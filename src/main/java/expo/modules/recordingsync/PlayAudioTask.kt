/*
 * Starts playback of a new recording, replacing whatever the module was playing. The old player is
 * released first; a fresh MediaPlayer is then configured from the source's scheme, prepared
 * synchronously and started, and only after that published to the module's shared fields under the
 * audio lock. Listeners identify the player by reference, so callbacks from a released player
 * leave state alone. Any failure releases both the module's player and the local one and rejects
 * the promise.
 */
package expo.modules.recordingsync

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import expo.modules.kotlin.Promise

internal class PlayAudioTask(
    private val module: RecordingSyncModule,
    private val source: String,
    private val promise: Promise,
    private val authHeader: String?,
) : Runnable {
    override fun run() {
        var player: MediaPlayer? = null
        try {
            val context = module.ctx()
            val normalizedSource = source.trim()
            if (normalizedSource.isEmpty()) {
                promise.reject("ERR_AUDIO_SOURCE", "Audio source is empty.", null)
                return
            }

            // Releasing before building the new player means a failed start leaves nothing playing
            // rather than the old recording.
            synchronized(module.audioLock) {
                module.releaseMediaPlayerLocked()
            }

            player = MediaPlayer()
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )

            when {
                normalizedSource.startsWith("http://") || normalizedSource.startsWith("https://") -> {
                    val headers = HashMap<String, String>()
                    // The Authorization header is sent only for http and https sources, and only
                    // when it is non-blank.
                    if (!authHeader.isNullOrBlank()) {
                        headers["Authorization"] = authHeader
                    }
                    player.setDataSource(context, Uri.parse(normalizedSource), headers)
                }
                normalizedSource.startsWith("content://") -> {
                    player.setDataSource(context, Uri.parse(normalizedSource))
                }
                normalizedSource.startsWith("file://") -> {
                    // A file URI is decoded to its path; if parsing yields no path, the prefix is
                    // simply removed.
                    val uriPath = Uri.parse(normalizedSource).path
                    player.setDataSource(uriPath ?: normalizedSource.removePrefix("file://"))
                }
                else -> {
                    // Anything else is passed through as a plain file path.
                    player.setDataSource(normalizedSource)
                }
            }

            player.setOnCompletionListener(AudioCompletionListener(module))
            player.setOnErrorListener(AudioErrorListener(module))
            player.prepare()

            // An unknown duration, reported by MediaPlayer as -1, becomes 0.
            val duration = player.duration.coerceAtLeast(0)
            player.start()

            synchronized(module.audioLock) {
                module.mediaPlayer = player
                module.currentAudioSource = normalizedSource
                module.audioPrepared = true
                module.audioCompleted = false
                module.audioError = null
            }

            // The reply is built directly with position 0, not from a snapshot, since playback has
            // just begun.
            promise.resolve(
                mapOf(
                    "active" to true,
                    "playing" to true,
                    "completed" to false,
                    "durationMs" to duration,
                    "positionMs" to 0,
                    "source" to normalizedSource,
                ),
            )
        } catch (error: Exception) {
            Log.w("RECORDING_SYNC", "Native audio playback failed", error)
            synchronized(module.audioLock) {
                module.releaseMediaPlayerLocked()
            }
            // A player that failed before it became current is not the module's, so it is released here.
            player?.release()
            promise.reject("ERR_AUDIO_PLAY", error.localizedMessage ?: "Unable to play this recording.", error)
        }
    }
}
