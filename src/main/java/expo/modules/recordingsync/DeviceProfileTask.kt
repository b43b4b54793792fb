/*
 * Builds a one-shot device profile for the JavaScript side and settles the given promise with it.
 * It reads the Build fields, asks the telecom service for the default dialer package, and probes a
 * fixed set of dialer and recorder packages through the module's isPackageInstalled. It then
 * derives a brand family, picks a list of suggested storage folders relative to shared storage,
 * and adds the module's audio and all-files permission checks. Any exception thrown along the way
 * rejects the promise with ERR_PROFILE_FAILED instead of resolving it.
 */
package expo.modules.recordingsync

import android.os.Build
import android.telecom.TelecomManager
import expo.modules.kotlin.Promise
import java.util.Locale

internal class DeviceProfileTask(
    private val module: RecordingSyncModule,
    private val promise: Promise,
) : Runnable {
    override fun run() {
        try {
            val context = module.ctx()
            // Build fields are platform types that may be null, so each falls back to an empty
            // string and is trimmed before it is matched or returned.
            val manufacturer = (Build.MANUFACTURER ?: "").trim()
            val brand = (Build.BRAND ?: "").trim()
            val model = (Build.MODEL ?: "").trim()
            // Manufacturer and brand are joined so that a keyword in either one matches, and
            // Locale.US keeps lowercasing independent of the device locale. For example, "OnePlus"
            // and "OnePlus" give "oneplus oneplus".
            val brandLower = "$manufacturer $brand".lowercase(Locale.US)

            // A missing telecom service (a null from ?.) or a thrown exception both yield "", so
            // the dialer lookup never fails the whole profile.
            val defaultDialer = try {
                context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage.orEmpty()
            } catch (_: Exception) {
                ""
            }

            val hasOplusRecorder = module.isPackageInstalled(context, "com.oplus.callrecorder")
            val hasODialer = module.isPackageInstalled(context, "com.oplus.dialer")
            val hasOnePlusDialer = module.isPackageInstalled(context, "com.oneplus.dialer")
            val hasSamsungDialer = module.isPackageInstalled(context, "com.samsung.android.dialer")
            val hasGoogleDialer = module.isPackageInstalled(context, "com.google.android.dialer")
            // Either of the two recorder package names counts as present.
            val hasMiuiRecorder = module.isPackageInstalled(context, "com.miui.soundrecorder")
                || module.isPackageInstalled(context, "com.android.soundrecorder")
            val hasVivoDialer = module.isPackageInstalled(context, "com.vivo.dialer")
            val hasCubeAcr = module.isPackageInstalled(context, "com.catalinagroup.callrecorder")
            val hasAcrPhone = module.isPackageInstalled(context, "com.nll.cb")
            val hasTruecaller = module.isPackageInstalled(context, "com.truecaller")

            val isOnePlus = brandLower.contains("oneplus")
            val isPoco = brandLower.contains("poco")
            // This is true only when all three conditions hold: the brand text matches, the SDK is
            // at least 35 (VANILLA_ICE_CREAM), and the checked dialer package is absent.
            val oDialerLikelyIncompatible = isOnePlus
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                && !hasODialer

            // The first matching branch wins. For example, manufacturer "Xiaomi" with brand "POCO"
            // gives "xiaomi poco", which reaches the third branch and yields "xiaomi", while
            // isPoco is also true.
            val brandFamily = when {
                brandLower.contains("samsung") -> "samsung"
                brandLower.contains("oppo") || brandLower.contains("realme") || brandLower.contains("oneplus") -> "oplus"
                brandLower.contains("xiaomi") || brandLower.contains("redmi") || brandLower.contains("poco") -> "xiaomi"
                brandLower.contains("vivo") || brandLower.contains("iqoo") -> "vivo"
                else -> "other"
            }

            // The folders are relative paths in a fixed order, and any brand not recognised above
            // gets the generic "other" list.
            val suggestedPaths = when (brandFamily) {
                "samsung" -> listOf("Recordings/Call", "Call", "Recordings")
                "xiaomi" -> listOf("MIUI/sound_recorder/call_rec", "Recordings/Call", "Recordings/SoundRecorder", "Recordings")
                "vivo" -> listOf("Record/Call", "Recordings/Call", "Recordings")
                "oplus" -> listOf("Music/Recordings/Call Recordings", "Recordings/Call Recordings", "Recordings/Call", "Music/Recordings")
                else -> listOf("Recordings/Call", "Music/Recordings/Call Recordings", "CubeCallRecorder/All", "Recordings")
            }

            // The values are plain strings, ints, booleans and a string list, so the map can be
            // passed straight to the promise.
            promise.resolve(
                mapOf(
                    "manufacturer" to manufacturer,
                    "brand" to brand,
                    "model" to model,
                    "androidVersion" to (Build.VERSION.RELEASE ?: ""),
                    "sdkInt" to Build.VERSION.SDK_INT,
                    "brandFamily" to brandFamily,
                    "isOnePlus" to isOnePlus,
                    "isPoco" to isPoco,
                    "oDialerLikelyIncompatible" to oDialerLikelyIncompatible,
                    "defaultDialerPackage" to defaultDialer,
                    "hasOplusRecorder" to hasOplusRecorder,
                    "hasODialer" to hasODialer,
                    "hasOnePlusDialer" to hasOnePlusDialer,
                    "hasSamsungDialer" to hasSamsungDialer,
                    "hasGoogleDialer" to hasGoogleDialer,
                    "hasMiuiRecorder" to hasMiuiRecorder,
                    "hasVivoDialer" to hasVivoDialer,
                    "hasCubeAcr" to hasCubeAcr,
                    "hasAcrPhone" to hasAcrPhone,
                    "hasTruecaller" to hasTruecaller,
                    "hasAudioPermission" to module.hasAudioPermission(context),
                    "hasAllFilesAccess" to module.hasAllFilesStorageAccess(context),
                    "suggestedRelativePaths" to suggestedPaths,
                ),
            )
        } catch (e: Exception) {
            // If the exception has no localized message, a fixed fallback message is used.
            promise.reject("ERR_PROFILE_FAILED", e.localizedMessage ?: "Failed to read device profile.", e)
        }
    }
}
