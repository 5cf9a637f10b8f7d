/*
 * Sets up the analytics reporting plugin once per process and feeds it device and campaign
 * parameters. init builds an InfocCallback that assembles a query string of device, locale and
 * network fields and caches it in MainActivity.pendingPath, adding a fresh uptime on each call. It
 * then initializes CmFlutterPlugin with an endpoint chosen at that moment. attachToActivity runs
 * init and opens a method channel through which Flutter sets the language and screen values that
 * the query string reads. getNetworkType maps the active connection to a small numeric code.
 */
package pdf.documents.scanner

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import veltevia.cmflutterplugin.AppConfig
import veltevia.cmflutterplugin.CmFlutterPlugin
import veltevia.cmflutterplugin.InfocCallback
import veltevia.cmflutterplugin.device.getAndroidId
import veltevia.cmflutterplugin.device.getInstallTime
import veltevia.cmflutterplugin.device.getMcc
import veltevia.cmflutterplugin.device.getMnc
import veltevia.cmflutterplugin.kinfoc.InfocClient
import veltevia.cmflutterplugin.kinfoc.NetworkUtil
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ScannerConfig {

    companion object ScannerConfigCompanion {
        /**
         * Makes init a no-op after the first call, so the callback keeps the Context of whichever
         * caller ran first.
         */
        private var initialized = false
        var packageName = ""
        /**
         * Read only when the parameter string is rebuilt, so a setLanguage after it is cached
         * shows up only once pendingPath is cleared or while the Firebase UID is empty.
         */
        var language = "zh_CN"
        private val primaryUrl = "http://203.0.113.10/c/v2/"
        private val fallbackUrl = "https://report.example/c/v2/"
        private val settingsKey = "infoc.cmreport/settings"

        val appVersion: String
            get() = 10900.toString()

        fun init(context: Context) {
            if (initialized)
                return
            initialized = true
            packageName = context.packageName
            val callback = object : InfocCallback() {
                override fun getInfocParams(): String {
                    // The cache is rebuilt when it is null (first call, or after the install
                    // referrer cleared it) and also while the Firebase UID is empty, so every call
                    // rebuilds until a UID exists.
                    if (MainActivity.pendingPath == null || context.getFirebaseUid().isEmpty()) {
                        // getAndroidId returns at least 32 characters, so substring(16) cannot run
                        // past the end; for a 16-character id it yields exactly that id. installdt
                        // is converted from milliseconds to seconds.
                        MainActivity.pendingPath = StringBuilder()
                                .append("&xaid=" + getAndroidId(context).substring(16))
                                .append("&mcc=" + getMcc(context))
                                .append("&ver=" + appVersion)
                                .append("&state=0")
                                .append("&cn=" + context.getUtmSource())
                                .append("&cn2=" + context.getUtmContent())
                                .append("&cl=" + language)
                                .append("&osver=android-" + Build.VERSION.RELEASE)
                                .append("&brand=" + Build.MANUFACTURER)
                                .append("&model=" + Build.MODEL)
                                .append("&nettype=" + getNetworkType(context))
                                .append("&mnc=" + getMnc(context))
                                .append("&resolution=" + context.getInfoCResolution())
                                .append("&screensize=" + context.getInfoCScreenSize())
                                .append("&system=" + 1)
                                .append("&installdt=" + getInstallTime(context) / 1000)
                                .toString()
                    }
                    // uptime stays outside the cache, so each report carries the current time in
                    // seconds.
                    return MainActivity.pendingPath + "&uptime=" + System.currentTimeMillis() / 1000
                }

                override fun reportBackgroundItems() {
                    for (item: String in context.getBackgroundReportItems()) {
                        if (item.isNotEmpty()) {
                            // Each item is "<table> <payload>". removePrefix strips the leading
                            // "table ", so "t1 a=1" gives table "t1" and report "a=1". An item
                            // without a space is reported unchanged as its own table.
                            val table = item.split(" ")[0]
                            val report = item.removePrefix("$table ")
                            try {
                                // A failed report is dropped on its own and the loop goes on to
                                // the next item.
                                InfocClient.getInstance().report(table, report, true)
                            } catch (e: Exception) {
                                // ignore
                            }

                        }
                    }
                }

                override fun getAssetPath(): String {
                    // Path of a data file inside the bundled Flutter assets, handed to the plugin.
                    return "flutter_assets/assets/kfmt.dat"
                }

            }

            // The endpoint and UTM source are fixed at first init. Later changes to isDeveloper
            // have no effect until restart. The system property infoc.url, where set, names the
            // endpoint instead (a report server on this machine).
            CmFlutterPlugin.initialize(false,
                    context,
                    AppConfig(
                            "iscan",
                            context.getUtmSource(),
                            360,
                            "cmiscan_public",
                            System.getProperty("infoc.url") ?: if (context.isDeveloper()) primaryUrl else fallbackUrl),
                    callback)
        }

        /**
         * Calls init first, which does nothing if it has already run, and then registers the
         * settings handler on the activity's flutterView.
         */
        fun attachToActivity(activity: MainActivity) {
            init(activity)
            MethodChannel(activity.flutterView, settingsKey).setMethodCallHandler(
                object : MethodChannel.MethodCallHandler {

                    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                        if (call.method == "setLanguage") {
                            val value: String? = call.argument<String>("language")
                            // A null language is stored as empty and is then sent as an empty cl
                            // value.
                            language = value ?: ""
                            result.success(null)
                        } else if (call.method == "setScreenSize") {
                            // Missing values fall back to 0 and "" and are stored through the
                            // activity, where the resolution and screensize parameters read them.
                            activity.setInfoCResolution(call.argument<Int>("resolution") ?: 0)
                            activity.setInfoCScreenSize(call.argument<String>("size") ?: "")
                            result.success(null)
                        } else if (call.method == "setNetworkType") {
                            // Accepted but ignored
                            result.success(null)
                        } else if (call.method == "getMCC") {
                            result.success(getMcc(activity))
                        } else {
                            result.notImplemented()
                        }
                    }

                }
            )
        }

        /**
         * Returns 0 when no network is connected, 1 for mobile, and 2 for Wi-Fi that
         * NetworkUtil.isWifi confirms. It returns 3 for everything else, including Wi-Fi that the
         * check rejects, other network types and any exception.
         */
        fun getNetworkType(context: Context): Int {
            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
                if (networkInfo == null || !networkInfo.isConnected) {
                    return 0
                }
                val netType: Int = networkInfo.type
                if (netType == ConnectivityManager.TYPE_WIFI) {
                    if (NetworkUtil.isWifi(context)) {
                        return 2
                    }
                } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                    return 1
                }
            } catch (e: Exception) {
                //ignore
            }
            return 3
        }
    }


}
