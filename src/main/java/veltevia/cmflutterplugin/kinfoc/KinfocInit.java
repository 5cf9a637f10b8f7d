package veltevia.cmflutterplugin.kinfoc;

import android.content.Context;

import veltevia.cmflutterplugin.cmsinfoc.InfocLogger;

public class KinfocInit {
    /** Gives the record builder the context whose assets hold the table definitions. */
    public static void init(Context context) {
        InfocLogger.getInstance().setContext(context);
    }
}
