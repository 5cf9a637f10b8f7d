/*
 * Handles the Play install-referrer broadcast by splitting its URL-encoded query into key/value
 * pairs and saving utm_source and utm_content unless a real source is already stored. onReceive
 * hands the work to a background thread. handleReferrer parses first and then marks the referral
 * flag. Clearing MainActivity.pendingPath makes the report parameters be rebuilt with the new
 * values.
 */
package pdf.documents.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import java.net.URLDecoder

class InstallReferrerReceiver : BroadcastReceiver() {

    /**
     * Holds pairs across calls on the same receiver instance; an empty referrer clears it.
     */
    private val referrerParams: MutableMap<String, String> = HashMap()

    override fun onReceive(context: Context?, intent: Intent?) {
        // Parsing runs on a new thread so onReceive returns immediately; goAsync keeps the
        // broadcast, and so the process, alive until it is done.
        val pending = goAsync()
        Thread { handleReferrer(context, intent); pending?.finish() }.start()
    }

    private fun handleReferrer(context: Context?, intent: Intent?) {
        parseReferrer(context, intent)
        // The flag is set after parsing whether or not the referrer was usable, and it is only
        // written when it is not already true.
        if (context != null && !context.getInstallReferralIntentForward())
            context.setInstallReferralIntentForward(true)
    }

    private fun parseReferrer(context: Context?, intent: Intent?) {
        if (intent?.action == "com.android.vending.INSTALL_REFERRER") {
            try {
                val referrer = intent?.getStringExtra("referrer")
                if (TextUtils.isEmpty(referrer)) {
                    referrerParams.clear()
                    return
                }
                val decodedReferrer: String = URLDecoder.decode(referrer, "UTF-8")
                // dropLastWhile removes trailing empty pieces, so "a=1&" gives only "a=1".
                val params: List<String> = decodedReferrer.split("&".toRegex()).dropLastWhile { it.isEmpty() }
                for (param: String in params) {
                    val pair: List<String> = param.split("=".toRegex()).dropLastWhile { it.isEmpty() }
                    // A parameter without a value is skipped.
                    if (pair.size > 1)
                        // Only the text between the first and second "=" is kept, so "k=a=b"
                        // stores "a" for k; a repeated key keeps its last value.
                        referrerParams[pair[0]] = pair[1]
                }
                val utmSource:String? = referrerParams["utm_source"]
                val utmContent:String? = referrerParams["utm_content"]
                if (context != null) {
                    val originSource = context.getUtmSource()
                    // Only overwrite when no source is stored yet or it is the default "10"
                    if (originSource.isEmpty() || "10" == originSource) {
                        if (utmContent != null) {
                            context.setUtmContent(utmContent)
                        }
                        if (utmSource != null) {
                            context.setUtmSource(utmSource)
                        }
                        // Dropping the cached parameter string makes getInfocParams in
                        // ScannerConfig rebuild it with the new cn and cn2 on its next call.
                        MainActivity.pendingPath = null
                    }
                }
            } catch (e: Exception) {
                Log.e("InstallReferrerReceiver", e.toString())
            }
        }
    }
}
