/*
 * Bridges a Flutter method channel named cm_flutter_plugin to native reporting, cloud
 * configuration and device lookups. The host app must call initialize first: it stores the
 * context, config and delegate in companion fields, sets up the cloud config libraries, starts the
 * InfocClient and creates a background handler thread. registerWith then attaches a new
 * CmFlutterPlugin as the channel handler. onMethodCall dispatches each Dart call by method name
 * and reads that shared companion state. Reports are queued onto the background handler, while
 * lookups answer at once on the calling thread.
 */
package veltevia.cmflutterplugin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import veltevia.cmflutterplugin.a.CloudConfigReader
import veltevia.cmflutterplugin.device.getAndroidId
import veltevia.cmflutterplugin.device.getMcc
import veltevia.cmflutterplugin.device.getMnc
import veltevia.cmflutterplugin.kinfoc.InfocClient
import veltevia.cmflutterplugin.kinfoc.KinfocInit
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import java.util.Locale

class CmFlutterPlugin : MethodCallHandler {

    /**
     * Holds process-wide state shared by every plugin instance; reading a lateinit field before
     * initialize assigns it throws UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var appContext: Context
        lateinit var appConfig: AppConfig
        lateinit var reportHandlerThread: HandlerThread
        lateinit var infocDelegate: InfocCallback
        /**
         * Stays null until initialize runs, so a report call made earlier is dropped by the safe
         * call while the Dart side still gets success.
         */
        var reportHandler: Handler? = null
        var initialized = false

        private fun initCloudConfig(context: Context, appConfig: AppConfig) {
            // The receiver reloads DeepCloudConfigData whenever this data-change action is
            // broadcast, so values read later through cubeVal reflect the updated cloud data.
            context.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if ("com.ijinshan.krcmd.deepcloudconfig.CloudDataChangeReceiver.datachange" == intent?.action) {
                        com.ijinshan.cloudconfig.deepcloudconfig.DeepCloudConfigData.getInstance().reload()
                    }
                }
            }, IntentFilter("com.ijinshan.krcmd.deepcloudconfig.CloudDataChangeReceiver.datachange"))
            com.ijinshan.cloudconfig.core.CloudConfigManager.init(context)
            com.ijinshan.cloudconfig.core.CloudConfigManager.setup(appConfig.productId, appConfig.channelId, false, true)
            com.ijinshan.cloudconfig.deepcloudconfig.DeepCloudConfigManager.getInstance().init()
            // The provider answers from the captured context and the appConfig parameter, not the
            // companion field, so a later changeInfocUrl does not alter what it reports;
            // getVersionName returns an empty string when versionName is null.
            com.ijinshan.cloudconfig.provider.AppInfo.setProvider(object : com.ijinshan.cloudconfig.provider.AppInfoProvider {
                override fun getProductId(): String = appConfig.productId
                override fun getPackageName(): String = context.packageName
                override fun getVersionName(): String = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
                override fun getExtraInfo(): String {
                    return ""
                }
            })
            // The deep manager starts only after the provider is set, and the data is reloaded
            // once before the core manager starts.
            com.ijinshan.cloudconfig.deepcloudconfig.DeepCloudConfigManager.getInstance().start()
            com.ijinshan.cloudconfig.deepcloudconfig.DeepCloudConfigData.getInstance().reload()
            com.ijinshan.cloudconfig.core.CloudConfigManager.start()
        }

        private fun initInfoc(context: Context) {
            InfocClient.init()
            KinfocInit.init(context)
            InfocClient.getInstance().run {
                setLimit(14)
                start()
            }
        }

        /**
         * Companion fields are assigned before the libraries start, and the report thread is
         * created last, so reportHandler becomes non-null only once everything else has run.
         */
        fun initialize(initialized: Boolean, context: Context, appConfig: AppConfig, infocDelegate: InfocCallback) {
            this.appContext = context
            this.appConfig = appConfig
            this.infocDelegate = infocDelegate
            this.initialized = initialized
            initCloudConfig(context, appConfig)
            initInfoc(context)
            reportHandlerThread = HandlerThread("reportHandler")
            reportHandlerThread.start()
            reportHandler = Handler(reportHandlerThread.looper)
        }
        lateinit var registrar: Registrar

        /**
         * Plugin registration.
         */
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            this.registrar = registrar
            val channel = MethodChannel(registrar.messenger(), "cm_flutter_plugin")
            channel.setMethodCallHandler(CmFlutterPlugin())
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "report" -> {
                val tableName = call.argument<String>("table")
                val payload = call.argument<Map<String, Any>>("payload")
                val force = call.argument<Boolean>("force")
                if (tableName != null && force != null && payload != null) {
                    // Payload is flattened into key=value pairs joined by '&'
                    val infocParam = payload.keys.map { "$it=${payload[it]}" }.joinToString("&")
                    // A payload of {a=1, b=x} becomes a=1&b=x, and a null value is written as the
                    // text null; the report itself runs later on reportHandlerThread, after
                    // success has already been returned.
                    reportHandler?.post { InfocClient.getInstance().report(tableName, infocParam, force) }
                    result.success(null)
                } else {
                    result.error("Invalid Arg", "Table name and paylaod cannot be null", null)
                }
            }
            "killSelf" -> {
                // Ends the whole process, so no result is ever sent back to Dart.
                System.exit(0)
            }
            "changeInfocUrl" -> {
                // The cast throws if the argument is not a String. Only the last constructor field
                // changes; channelId, productId, productVersion and appKey are copied from the
                // current config.
                val url = call.arguments as String
                appConfig = AppConfig(
                        appConfig.channelId,
                        appConfig.productId,
                        appConfig.productVersion,
                        appConfig.appKey,
                        url)
                result.success(url)
            }
            "mcc" -> {
                result.success(getMcc(appContext))
            }
            "mnc" -> {
                result.success(getMnc(appContext))
            }
            "uuid" -> {
                result.success(getAndroidId(appContext))
            }
            "getLocale" -> {
                result.success(Locale.getDefault().toString())
            }
            "cubeVal" -> {
                val fallback = call.argument<Any>("fallback")
                // When functionType is absent it defaults to 1; when it is present but null it
                // stays null, which leads to the error branch.
                val functionType = when {
                    call.hasArgument("functionType") -> call.argument<Int>("functionType")
                    else -> 1
                }
                val section = call.argument<String>("section")
                val key = call.argument<String>("key")
                if (functionType != null && section != null && key != null) {
                    // fallback may be null and is passed unchanged to CloudConfigReader along with
                    // the section and key.
                    val value = CloudConfigReader.INSTANCE.getValue(functionType, section, key, fallback)
                    result.success(value)
                } else {
                    result.error("Invalid Arg", "Function type & section / key cannot be null", null)
                }
            }
            else -> result.notImplemented()
        }
    }

}
