package expo.modules.recordingsync

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.CallLog
import android.provider.DocumentsContract
import android.provider.MediaStore
import expo.modules.example.ExampleHost.Companion.attach
import expo.modules.example.ExampleHost.Companion.call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class RecordingSyncModuleTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val module = attach(RecordingSyncModule(), activity)
    private val storage = Environment.getExternalStorageDirectory()
    private val hourAgo = (System.currentTimeMillis() / 1000L - 3600L) * 1000L

    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    private fun file(dir: File, path: String, size: Int, modified: Long = hourAgo) = File(dir, path).apply {
        parentFile!!.mkdirs()
        writeBytes(ByteArray(size) { it.toByte() })
        setLastModified(modified)
    }

    private fun list(name: String, vararg args: Any?) = call(module, name, *args).value as List<Map<String, Any?>>

    private fun map(name: String, vararg args: Any?) = call(module, name, *args).value as Map<String, Any?>

    private val media by lazy {
        Robolectric.setupContentProvider(TableProvider::class.java, MediaStore.AUTHORITY).db.apply {
            for (table in listOf("external_audio_media", "external_file")) {
                execSQL(
                    "CREATE TABLE $table (_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER, date_modified INTEGER, " +
                        "mime_type TEXT, bucket_display_name TEXT, duration INTEGER, media_type INTEGER)",
                )
            }
        }
    }

    private fun addMedia(table: String, name: String, size: Int, modified: Long, mediaType: Int = 2) = media.execSQL(
        "INSERT INTO $table (_display_name, _size, date_modified, bucket_display_name, media_type) VALUES (?, ?, ?, 'Call', ?)",
        arrayOf(name, size, modified / 1000L, mediaType),
    )

    private val calls by lazy {
        Robolectric.setupContentProvider(TableProvider::class.java, CallLog.AUTHORITY).db.apply {
            execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER, duration INTEGER, type INTEGER)")
            // Newest first by id: answered, missed, outgoing, a short number, rejected, unanswered.
            listOf(
                arrayOf<Any?>("+15550001111", "Ann", 90, CallLog.Calls.INCOMING_TYPE),
                arrayOf<Any?>("+15550002222", null, 30, CallLog.Calls.MISSED_TYPE),
                arrayOf<Any?>("+15550003333", "Bob", 40, CallLog.Calls.OUTGOING_TYPE),
                arrayOf<Any?>("12345", "Short", 50, CallLog.Calls.INCOMING_TYPE),
                arrayOf<Any?>("+15550005555", "", 20, CallLog.Calls.REJECTED_TYPE),
                arrayOf<Any?>("+15550006666", "Eve", 0, CallLog.Calls.INCOMING_TYPE),
            ).forEachIndexed { index, row ->
                execSQL(
                    "INSERT INTO calls (number, name, duration, type, date) VALUES (?, ?, ?, ?, ?)",
                    row + (1_700_000_000_000L - index * 60_000L),
                )
            }
        }
    }

    // A recording folder behind a documents provider: Recordings holds old.m4a, notes.txt and
    // tiny.m4a, its sub-folder Call holds new.m4a, and Call/Deep holds deeper.m4a.
    private val documents by lazy {
        val root = Files.createTempDirectory("documents").toFile()
        file(root, "Recordings/old.m4a", 2048, hourAgo - 3_600_000L)
        file(root, "Recordings/notes.txt", 2048)
        file(root, "Recordings/tiny.m4a", 5, hourAgo - 7_200_000L)
        file(root, "Recordings/Call/new.m4a", 2048)
        file(root, "Recordings/Call/Deep/deeper.m4a", 2048)
        Robolectric.setupContentProvider(FolderProvider::class.java, AUTHORITY).root = root
        DocumentsContract.buildTreeDocumentUri(AUTHORITY, "Recordings")
    }

    private fun document(id: String) = DocumentsContract.buildDocumentUriUsingTree(documents, id).toString()

    @Test
    fun scanRecordingsMergesDirectStorageAndMediaStoreNewestFirst() {
        grant(Manifest.permission.READ_MEDIA_AUDIO)
        val direct = file(storage, "Recordings/Call/a.m4a", 2048)
        ShadowMediaMetadataRetriever.addMetadata(direct.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000")
        // The same file as MediaStore lists it, a newer one, an older one, and an image.
        addMedia("external_audio_media", "a.m4a", 2048, hourAgo)
        addMedia("external_audio_media", "b.mp3", 4096, hourAgo + 60_000L)
        addMedia("external_file", "c.amr", 1024, hourAgo - 60_000L)
        addMedia("external_file", "d.jpg", 1024, hourAgo + 120_000L, mediaType = 1)

        val found = list("scanRecordings", 0.0, 50)
        assertEquals(listOf("b.mp3", "a.m4a", "c.amr"), found.map { it["name"] })
        assertEquals(Uri.fromFile(direct).toString(), found[1]["uri"])
        assertEquals(61000.0, found[1]["durationMs"])
        assertEquals(listOf("b.mp3", "a.m4a"), list("scanRecordings", 0.0, 2).map { it["name"] })
    }

    @Test
    fun scanRecordingsFindsNothingWithoutStoragePermission() {
        activity.getSystemService(AppOpsManager::class.java)!!.setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, activity.applicationInfo.uid, activity.packageName, AppOpsManager.MODE_ERRORED,
        )
        file(storage, "Recordings/Call/a.m4a", 2048)
        assertEquals(emptyList<Any>(), list("scanRecordings", 0.0, 50))
    }

    @Test
    fun scanRecordingFolderWalksFirstLevelSubFolders() {
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(activity.application, Uri.parse(document("Recordings/Call/new.m4a"))),
            MediaMetadataRetriever.METADATA_KEY_DURATION,
            "5000",
        )
        val found = list("scanRecordingFolder", documents.toString(), 0.0, 50, true)
        assertEquals(
            listOf("new.m4a" to "Call", "old.m4a" to "Recordings", "tiny.m4a" to "Recordings"),
            found.map { it["name"] to it["folderName"] },
        )
        assertEquals(listOf(5000.0, null, null), found.map { it["durationMs"] })
        assertEquals(listOf(2048.0, 2048.0, 5.0), found.map { it["size"] })
    }

    @Test
    fun resolveFolderAccessReadsAGrantedFolder() {
        activity.contentResolver.takePersistableUriPermission(documents, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals(
            mapOf("accessible" to true, "displayName" to "Recordings", "reason" to null),
            map("resolveFolderAccess", documents.toString()),
        )
    }

    @Test
    fun resolveFolderAccessRefusesAFolderWithoutGrant() {
        assertEquals(false, map("resolveFolderAccess", documents.toString())["accessible"])
    }

    @Test
    fun stageRecordingCopiesIntoPrivateStorage() {
        val staged = map("stageRecording", document("Recordings/Call/new.m4a"), "call #1")
        val copy = File(staged["localPath"] as String)
        assertEquals(File(activity.noBackupFilesDir, "call-recordings"), copy.parentFile)
        assertTrue(staged["fileName"] as String, (staged["fileName"] as String).matches(Regex("call__1_\\d+_[0-9a-f]{8}\\.m4a")))
        val bytes = ByteArray(2048) { it.toByte() }
        assertEquals(bytes.toList(), copy.readBytes().toList())
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        assertEquals(listOf("new.m4a", 2048.0, sha256, "audio/mp4"), listOf("originalName", "size", "sha256", "mimeType").map { staged[it] })
    }

    @Test
    fun stageRecordingRefusesOtherFormatsAndIncompleteFiles() {
        assertEquals("ERR_UNSUPPORTED_FORMAT", call(module, "stageRecording", document("Recordings/notes.txt"), null).code)
        assertEquals("ERR_STAGE_FAILED", call(module, "stageRecording", document("Recordings/tiny.m4a"), null).code)
        assertEquals(emptyList<File>(), File(activity.noBackupFilesDir, "call-recordings").listFiles()!!.toList())
    }

    @Test
    fun scanCallLogGivesIncomingMissedAndRejectedCalls() {
        grant(Manifest.permission.READ_CALL_LOG)
        calls
        val found = list("scanCallLog", 0.0, 50)
        // The outgoing call is not asked for, and the short number is skipped.
        assertEquals(listOf("1", "2", "5", "6"), found.map { it["callLogId"] })
        assertEquals(listOf("RECEIVED", "MISSED", "MISSED", "RECEIVED"), found.map { it["callType"] })
        // A missed call that reports a duration still lasts zero seconds.
        assertEquals(listOf(90, 0, 0, 0), found.map { it["durationSeconds"] })
        assertEquals(found[1]["startedAtMs"], found[1]["endedAtMs"])
        assertEquals(1_700_000_000_000.0 + 90_000.0, found[0]["endedAtMs"])
    }

    @Test
    fun scanIncomingCallLogGivesAnsweredCallsOnly() {
        grant(Manifest.permission.READ_CALL_LOG)
        calls
        val found = list("scanIncomingCallLog", 0.0, 50)
        assertEquals(listOf("+15550001111" to 90), found.map { it["phoneNumber"] to it["durationSeconds"] })
    }

    @Test
    fun getDeviceProfileReportsPackagesAndPermissions() {
        grant(Manifest.permission.READ_MEDIA_AUDIO)
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.dialer" })
        val profile = map("getDeviceProfile")
        assertEquals(listOf(true, false, true), listOf("hasGoogleDialer", "hasSamsungDialer", "hasAudioPermission").map { profile[it] })
        assertEquals("other", profile["brandFamily"])
    }

    @Test
    fun getDeviceProfileTellsTheBrandFamily() {
        for ((manufacturer, family) in listOf("samsung" to "samsung", "OnePlus" to "oplus", "POCO" to "xiaomi", "vivo" to "vivo")) {
            ShadowBuild.setManufacturer(manufacturer)
            assertEquals(manufacturer, family, map("getDeviceProfile")["brandFamily"])
        }
    }

    @Test
    fun diagnoseStorageCountsRecordings() {
        grant(Manifest.permission.READ_MEDIA_AUDIO)
        file(storage, "Recordings/a.m4a", 2048)
        file(storage, "Recordings/small.m4a", 100)
        file(storage, "Recordings/notes.txt", 2048)
        file(storage, "Call/b.amr", 2048, hourAgo - 60_000L)
        file(storage, "Call/c.amr", 2048, hourAgo)
        addMedia("external_audio_media", "a.m4a", 2048, hourAgo)
        addMedia("external_audio_media", "old.m4a", 2048, hourAgo - 30L * 24 * 3_600_000L)
        addMedia("external_file", "b.amr", 2048, hourAgo)
        addMedia("external_file", "d.jpg", 2048, hourAgo, mediaType = 1)

        val report = map("diagnoseStorage")
        assertEquals(listOf(3, 1, 1), listOf("directStorageCount", "mediaStoreAudioCount", "mediaStoreFilesCount").map { report[it] })
        assertEquals(
            listOf(listOf("Call", 2, "c.amr"), listOf("Recordings", 1, "a.m4a")),
            (report["folderSummaries"] as List<Map<String, Any?>>).map { listOf(it["path"], it["audioCount"], it["latestFile"]) },
        )
    }

    // A recording that the player knows to last 5 s.
    private fun recording(): String {
        val recording = file(storage, "Recordings/a.m4a", 2048).path
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), ShadowMediaPlayer.MediaInfo(5000, 0))
        return recording
    }

    private fun play() = call(module, "playAudio", recording(), null)

    private fun audioState(name: String, vararg args: Any?) = map(name, *args).let { listOf(it["active"], it["playing"], it["positionMs"]) }

    @Test
    fun playAudioStartsTheRecording() {
        val recording = recording()
        assertEquals(
            mapOf("active" to true, "playing" to true, "completed" to false, "durationMs" to 5000, "positionMs" to 0, "source" to recording),
            map("playAudio", "  $recording ", "Bearer x"),
        )
    }

    @Test
    fun pauseAudioPauses() {
        play()
        assertEquals(listOf(true, false, 0), audioState("pauseAudio"))
    }

    @Test
    fun resumeAudioPlaysOn() {
        play()
        call(module, "pauseAudio")
        assertEquals(listOf(true, true, 0), audioState("resumeAudio"))
    }

    // The player finishes a seek on the main thread, so the position shows in the next state.
    @Test
    fun seekAudioMovesThePosition() {
        play()
        call(module, "seekAudio", 2000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, false, 2000), audioState("pauseAudio"))
    }

    @Test
    fun stopAudioReleasesThePlayer() {
        play()
        assertEquals(mapOf(false to null), map("stopAudio").let { mapOf(it["active"] to it["source"]) })
    }

    @Test
    fun audioRefusesAnEmptyOrMissingSourceAndSeeksNoFurtherThanTheEnd() {
        assertEquals("ERR_AUDIO_SOURCE", call(module, "playAudio", "  ", null).code)
        val created = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> created.add(shadow) }
        assertEquals("ERR_AUDIO_PLAY", call(module, "playAudio", File(storage, "missing.m4a").path, null).code)
        assertEquals(listOf(ShadowMediaPlayer.State.END), created.map { it.state })
        play()
        call(module, "seekAudio", 9000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, false, 5000), audioState("pauseAudio"))
    }

    private companion object {
        const val AUTHORITY = "expo.modules.hostapp.documents"
    }
}
