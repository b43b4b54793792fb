package expo.modules.apkupdater

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import expo.modules.example.ExampleHost.Companion.attach
import expo.modules.example.ExampleHost.Companion.call
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ApkUpdaterModuleTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val module = attach(ApkUpdaterModule(), activity)
  private val updates = File(activity.cacheDir, "apk-updates").apply { mkdirs() }

  // A real APK, packaged by aapt from a manifest that gives only a package and a version.
  private fun apk(packageName: String = activity.packageName, versionCode: Int = 11, name: String = "vaani-latest.apk"): String {
    val manifest = File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml").apply {
      writeText(
        """<manifest xmlns:android="http://schemas.android.com/apk/res/android" """ +
          """package="$packageName" android:versionCode="$versionCode"/>""",
      )
    }
    val apk = File(updates, name)
    val aapt = ProcessBuilder(
      "aapt", "package", "-f", "-M", manifest.path,
      "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path,
    ).inheritIO().start()
    assertEquals(0, aapt.waitFor())
    return Uri.fromFile(apk).toString()
  }

  private fun sha256(uri: String) = call(module, "getApkSha256", uri).value as String

  @Test
  fun getInstalledAppInfoGivesTheRunningApp() {
    assertEquals(
      mapOf("version" to "1.0.0", "versionCode" to 10.0, "packageName" to "expo.modules.hostapp"),
      call(module, "getInstalledAppInfo").value,
    )
  }

  @Test
  fun validateApkAcceptsTheExpectedNewerVersion() {
    val uri = apk()
    assertEquals(true, call(module, "validateApk", uri, 11.0, null).value)
    // An uppercase digest with spaces around it is the same checksum.
    assertEquals(true, call(module, "validateApk", uri, 11.0, "  ${sha256(uri).uppercase()} ").value)
  }

  @Test
  fun getApkSha256GivesLowercaseHex() {
    val file = File(updates, "vaani-latest.apk").apply { writeText("abc") }
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", sha256(Uri.fromFile(file).toString()))
  }

  private fun refusal(uri: String, expectedCode: Double = 11.0, sha256: String? = null) =
    call(module, "validateApk", uri, expectedCode, sha256).message!!.substringBefore(" Expected")

  // Robolectric keeps each APK it has parsed by path, so within one test every APK that parses
  // gets a path of its own.
  @Test
  fun validateApkRefusesEachBadDownload() {
    val notInCache = "APK must be in the private update cache."
    assertEquals("Invalid APK location.", refusal("content://expo.modules.hostapp.apkupdater.files/apk_updates/vaani-latest.apk"))
    assertEquals(notInCache, refusal(Uri.fromFile(File(activity.filesDir, "vaani-latest.apk")).toString()))
    assertEquals(notInCache, refusal(apk(name = "other.apk")))
    assertEquals(notInCache, refusal(Uri.fromFile(File(updates, "../apk-updates/../vaani-latest.apk")).toString()))
    assertEquals(
      "Downloaded APK is missing or empty. Download again.",
      refusal(Uri.fromFile(File(updates, "vaani-latest.part.apk")).toString()),
    )
    File(updates, "vaani-latest.apk").writeText("not an apk")
    assertEquals("The download is not a valid APK.", refusal(Uri.fromFile(File(updates, "vaani-latest.apk")).toString()))
    assertEquals(
      "This APK belongs to a different app.",
      refusal(apk(packageName = "com.example.other", name = "vaani-latest.part.apk")),
    )
    assertEquals("Downloaded APK checksum verification failed.", refusal(apk(), sha256 = "0".repeat(64)))
  }

  @Test
  fun validateApkRefusesVersionsOtherThanTheExpectedNewerOne() {
    val versionMismatch = "APK version does not match this update. Check again or contact your administrator."
    assertEquals(versionMismatch, refusal(apk(versionCode = 10), expectedCode = 10.0))
    assertEquals(versionMismatch, refusal(apk(name = "vaani-latest.part.apk"), expectedCode = 12.0))
  }

  @Test
  fun openInstallSettingsOpensThisAppsScreen() {
    call(module, "openInstallSettings")
    val opened = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
    assertEquals(Uri.parse("package:expo.modules.hostapp"), opened.data)
  }

  @Test
  fun installApkAsksForPermissionThenOpensTheInstaller() {
    val uri = apk()
    assertEquals("permission_required", call(module, "installApk", uri, 11.0, null).value)

    shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
    assertEquals("installer_opened", call(module, "installApk", uri, 11.0, null).value)
    val opened = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, opened.action)
    assertEquals(Uri.parse("content://expo.modules.hostapp.apkupdater.files/apk_updates/vaani-latest.apk"), opened.data)
    assertEquals("application/vnd.android.package-archive", opened.type)
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, opened.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }
}
