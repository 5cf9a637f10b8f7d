/*
 * Reads and writes app settings in the "FlutterSharedPreferences" file through Context extension
 * functions, most under keys with a "flutter." prefix. When no UTM source is stored, the first
 * line of the "cn" asset is used instead. The report-item list is stored as text: a fixed prefix
 * followed by Base64 of a Java-serialized list, which is checked, decoded and deserialized in that
 * order.
 */
package pdf.documents.scanner

import android.content.Context
import android.content.res.AssetManager
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.ObjectInputStream

private const val CHANNEL_PATH = "cn"
private const val SHARED_PREFS = "FlutterSharedPreferences"

/** Reads the default channel value from the app's assets. */
fun Context.readDefaultChannel(): String {
    val assetManager: AssetManager
    // If getting the asset manager throws a NullPointerException, the trace is printed and the
    // fixed value "10" is returned instead of any asset text.
    try {
        assetManager = assets
    } catch (npe: NullPointerException) {
        npe.printStackTrace()
        return "10"
    }
    try {
        // Only the first line counts; an empty asset makes readLine return null, which becomes "".
        // The reader is closed by use either way.
        return assetManager.open(CHANNEL_PATH).bufferedReader().use { bufferedReader ->
            bufferedReader.readLine() ?: ""
        }
    } catch (ioException: IOException) {
        // An unreadable asset falls back to an empty channel.
    }
    return ""
}

/**
 * The default argument is evaluated on every call, so the asset is read even when a source is
 * already stored.
 */
fun Context.getUtmSource(): String =
    getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getString("flutter.utm_source", readDefaultChannel())!!

fun Context.setUtmSource(source: String) =
    getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit()
        .putString("flutter.utm_source", source)
        .apply()

fun Context.getUtmContent(): String =
    getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getString("flutter.utm_content", "")!!

fun Context.setUtmContent(content: String) =
    getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit()
        .putString("flutter.utm_content", content)
        .apply()

/**
 * Returns the string "NaN" when nothing is stored.
 */
fun Context.getInfoCScreenSize(): String =
    getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getString("flutter.infocScreensize", "NaN")!!

fun Context.setInfoCScreenSize(source: String) =
    getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit()
        .putString("flutter.infocScreensize", source)
        .apply()

fun Context.getInfoCResolution(): Int =
    getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getInt("flutter.infoCResolution", 0)

fun Context.setInfoCResolution(resolution: Int) =
    getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit()
        .putInt("flutter.infoCResolution", resolution)
        .apply()

fun Context.getInstallReferralIntentForward(): Boolean =
    getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getBoolean("installReferralIntentForward", false)

fun Context.setInstallReferralIntentForward(forward: Boolean) =
    getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit()
        .putBoolean("installReferralIntentForward", forward)
        .apply()

fun Context.getBackgroundReportItems(): MutableList<String> {
    val backgroundReportItemsPrefix = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"
    val backgroundReportItemsPrefs =
        getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getString("flutter.backgroundReportItems", "")
    // A missing key, an empty value or a value without the prefix each yields a new empty list.
    if (backgroundReportItemsPrefs!!.isEmpty()) {
        return mutableListOf()
    }

    if (!backgroundReportItemsPrefs.startsWith(backgroundReportItemsPrefix)) {
        return mutableListOf()
    }

    // Everything after the prefix is the Base64 payload.
    val serializedList: String = backgroundReportItemsPrefs.substring(backgroundReportItemsPrefix.length)

    val serializedBytes = Base64.decode(serializedList, Base64.DEFAULT)
    ObjectInputStream(ByteArrayInputStream(serializedBytes)).use { ois ->
        try {
            @Suppress("UNCHECKED_CAST")
            return ois.readObject() as MutableList<String>
        } catch (e: ClassNotFoundException) {
            // Rewrapped so that callers see an IOException for a missing class as well as for a
            // broken stream.
            throw IOException(e)
        }
    }
}

fun Context.getFirebaseUid(): String =
    getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getString("flutter.firebaseuid", "")!!

fun Context.isDeveloper(): Boolean =
    getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).getBoolean("flutter.isDeveloper", false)
