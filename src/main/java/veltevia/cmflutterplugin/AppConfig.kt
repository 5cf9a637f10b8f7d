package veltevia.cmflutterplugin

/**
 * The app's report settings. The common table that starts every record is the one named by
 * appKey; infocVersion and timestamp go into each record's header.
 */
class AppConfig(
        val channelId: String,
        val productId: String,
        val productVersion: Int,
        val appKey: String,
        val url: String) {

    val commonTableName: String
        get() = appKey

    val infocVersion: Byte = 1

    /** Seconds since the epoch, read when a record is built. */
    val timestamp: Long
        get() = System.currentTimeMillis() / 1000
}
