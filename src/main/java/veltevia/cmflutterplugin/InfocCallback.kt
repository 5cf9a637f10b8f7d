package veltevia.cmflutterplugin

/**
 * What the app gives the report pipeline: the common fields of every record, the reports kept
 * for later, and the asset that holds the table definitions.
 */
abstract class InfocCallback {
    /** The common table's fields as "&name=value" pairs. */
    abstract fun getInfocParams(): String

    abstract fun reportBackgroundItems()

    abstract fun getAssetPath(): String
}
