/*
 * Exposes an Expo native module that reports the installed app's version, checks a downloaded APK
 * file, hashes files and launches the system install flow. The checks in validate serve both
 * validateApk and installApk: the URI must be a file path directly inside the cache's apk-updates
 * folder with one of two fixed names, and the archive's package name, version code and optional
 * SHA-256 are then compared. installApk returns "permission_required" when the app may not request
 * installs, and openInstallSettings opens the screen that grants that, so the caller can retry.
 * Both functions that start activities run on the main queue.
 */
package expo.modules.apkupdater

import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.security.MessageDigest

/**
 * Provides local APK validation and installer launch primitives.
 *
 * Only file:// URIs inside Vaani's private update cache directory are accepted.
 */
class ApkUpdaterModule : Module() {
  private fun context() = appContext.reactContext
    ?: throw IllegalStateException("Vaani is not ready. Try again.")

  /**
   * Android P added longVersionCode as a Long; older releases offer only the int field, which is
   * widened here so every comparison uses one type.
   */
  private fun versionCode(info: PackageInfo) =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else {
      @Suppress("DEPRECATION")
      info.versionCode.toLong()
    }

  /**
   * Streams the file in 16 KiB chunks so a large APK is never held in memory at once, then renders
   * the 32-byte digest as 64 lowercase hex characters.
   */
  private fun calculateSha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(16 * 1024)
      var read = input.read(buffer)
      while (read != -1) {
        digest.update(buffer, 0, read)
        read = input.read(buffer)
      }
    }
    // "%02x" pads each byte to two digits, so a byte of 0x0a becomes "0a" and not "a".
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
  }

  private fun validate(uri: String, expectedCode: Double, expectedSha256: String?): File {
    val context = context()
    val parsed = Uri.parse(uri)
    require(parsed.scheme == "file") { "Invalid APK location." }
    // canonicalFile resolves ".." segments and symlinks, so a path such as apk-updates/../x.apk
    // cannot pass the parent-directory check below.
    val file = File(parsed.path.orEmpty()).canonicalFile
    val cacheDir = File(context.cacheDir, "apk-updates").canonicalFile
    if (
      file.parentFile != cacheDir ||
      file.name !in listOf("vaani-latest.apk", "vaani-latest.part.apk")
    ) {
      throw IllegalArgumentException("APK must be in the private update cache.")
    }
    // A zero-length file left by an interrupted download is rejected before the package manager
    // tries to parse it.
    if (!file.isFile || file.length() <= 0L) {
      throw IllegalArgumentException("Downloaded APK is missing or empty. Download again.")
    }
    val packageManager = context.packageManager
    @Suppress("DEPRECATION")
    val archiveInfo = packageManager.getPackageArchiveInfo(file.path, 0)
      ?: throw IllegalStateException("The download is not a valid APK.")
    @Suppress("DEPRECATION")
    val installedInfo = packageManager.getPackageInfo(context.packageName, 0)

    if (archiveInfo.packageName != context.packageName) {
      throw IllegalArgumentException("This APK belongs to a different app.")
    }
    // expectedCode arrives from JavaScript as a Double, so the archive's code is converted before
    // comparing. The update must also be strictly newer than the installed build, so an APK with
    // the same version code fails.
    if (
      versionCode(archiveInfo).toDouble() != expectedCode ||
      versionCode(archiveInfo) <= versionCode(installedInfo)
    ) {
      throw IllegalArgumentException(
        "APK version does not match this update. Check again or contact your administrator."
      )
    }

    // Verify the SHA-256 checksum when an expected value is given.
    if (!expectedSha256.isNullOrBlank()) {
      val actualSha256 = calculateSha256(file)
      // The comparison ignores case and surrounding whitespace, so an uppercase hex value with a
      // trailing space still matches.
      if (!actualSha256.equals(expectedSha256.trim(), ignoreCase = true)) {
        throw IllegalArgumentException(
          "Downloaded APK checksum verification failed. Expected $expectedSha256 but got $actualSha256."
        )
      }
    }

    return file
  }

  override fun definition() = ModuleDefinition {
    Name("ApkUpdater")

    AsyncFunction("getInstalledAppInfo") {
      val context = context()
      @Suppress("DEPRECATION")
      val info = context.packageManager.getPackageInfo(context.packageName, 0)
      mapOf(
        "version" to (info.versionName ?: "Unknown"),
        "versionCode" to versionCode(info).toDouble(),
        "packageName" to context.packageName
      )
    }

    AsyncFunction("validateApk") { uri: String, expectedCode: Double, expectedSha256: String? ->
      validate(uri, expectedCode, expectedSha256)
      true
    }

    AsyncFunction("getApkSha256") { uri: String ->
      val file = File(Uri.parse(uri).path ?: "").canonicalFile
      calculateSha256(file)
    }

    AsyncFunction("openInstallSettings") {
      val activity = appContext.currentActivity
        ?: throw IllegalStateException("Open Vaani before changing install permission.")
      if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ) {
        activity.startActivity(
          Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${activity.packageName}")
          )
        )
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("installApk") { uri: String, expectedCode: Double, expectedSha256: String? ->
      val activity = appContext.currentActivity
        ?: throw IllegalStateException("Open Vaani before installing the update.")
      val file = validate(uri, expectedCode, expectedSha256)
      if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !activity.packageManager.canRequestPackageInstalls()
      ) {
        // Returned before any installer intent is built, so the caller can send the user to
        // openInstallSettings.
        return@AsyncFunction "permission_required"
      }

      // The authority must match a FileProvider registered for this package name plus
      // ".apkupdater.files", or getUriForFile throws.
      val contentUri = FileProvider.getUriForFile(
        activity,
        "${activity.packageName}.apkupdater.files",
        file
      )
      val installIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(contentUri, "application/vnd.android.package-archive")
        // Setting clipData as well as the data lets the read-grant flag below cover the content
        // URI for the receiving installer.
        clipData = ClipData.newRawUri("Vaani update", contentUri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      activity.startActivity(installIntent)
      "installer_opened"
    }.runOnQueue(Queues.MAIN)
  }
}
