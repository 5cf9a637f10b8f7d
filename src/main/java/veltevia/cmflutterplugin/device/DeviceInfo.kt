/*
 * Reads device identifiers for the report parameters; the SIM helpers return an empty string when
 * the operator code is missing, too short or throws on access.
 */
package veltevia.cmflutterplugin.device

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.provider.Settings
import android.telephony.TelephonyManager

fun getMnc(context: Context): String {
    val manager: TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    try {
        val simOperator = manager.simOperator
        if (simOperator != null && simOperator.length >= 5) {
            // Takes the two characters after the first three, e.g. "12345" gives "45".
            return simOperator.substring(3, 5)
        }
    } catch (e: Exception) {
        // ignore exception
    }
    return ""
}

fun getMcc(context: Context): String {
    return try {
        val manager: TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val simOperator: String? = manager.simOperator
        if (simOperator != null && simOperator.length >= 3) {
            // The first three characters, e.g. "12345" gives "123".
            simOperator.substring(0, 3)
        } else {
            ""
        }
    } catch (e: Throwable) {
        ""
    }
}

fun getInstallTime(context: Context): Long {
    val packageInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    // Milliseconds since the epoch; ScannerConfig divides this by 1000.
    return packageInfo.firstInstallTime
}

fun getAndroidId(context: Context): String {
    @SuppressLint("HardwareIds")
    val androidId: String? = Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    val len = androidId?.length ?: 0
    // Left-pad with zeros to 32 characters
    return StringBuilder().apply {
        for (i in 0 until 32-len)
            append('0')
        if (androidId != null) {
            append(androidId)
        }
    }.toString()
}
