package veltevia.cmflutterplugin.a;

import kotlin.jvm.internal.Intrinsics;

import com.ijinshan.cloudconfig.deepcloudconfig.c;

import java.util.List;

import org.json.JSONObject;

public final class CloudConfigReader {
    public static final CloudConfigReader INSTANCE;

    static {
        CloudConfigReader cloudConfigReader = new CloudConfigReader();
        INSTANCE = cloudConfigReader;
    }

    private CloudConfigReader() {
    }

    // With several configs, prefer the first one whose JSON content holds the key
    private final c findConfig(int dirtyType, String section, String key) throws Throwable {
        List<c> all = com.ijinshan.cloudconfig.deepcloudconfig.a_2.a().a(dirtyType, section);
        if (all == null) {
            throw (Throwable)(new Exception("No config"));
        } else if (all.size() <= 0) {
            throw (Throwable)(new Exception("No config"));
        } else {
            if (all.size() > 1) {
                for (c info : all) {
                    Intrinsics.checkExpressionValueIsNotNull(info, "info");
                    String content = info.a();
                    if (new JSONObject(content).has(key)) {
                        return info;
                    }
                }
            }

            // With one config, or when no config holds the key, the first entry is used.
            Object first = all.get(0);
            Intrinsics.checkExpressionValueIsNotNull(first, "infos[0]");
            return (c)first;
        }
    }

    /**
     * Returns def on any failure. The runtime type of def picks the parser, and any other type
     * returns def unchanged.
     */
    public final <T> T getValue(int dirtyType, String section, String key, T def) throws Throwable {
        Intrinsics.checkParameterIsNotNull(section, "section");
        Intrinsics.checkParameterIsNotNull(key, "key");

        try {
            c info = this.findConfig(dirtyType, section, key);
            JSONObject obj = new JSONObject(info.a());
            Object value;
            if (def instanceof String) {
                value = obj.optString(key, (String)def);
            } else if (def instanceof Integer) {
                value = obj.optInt(key, ((Number)def).intValue());
            } else if (def instanceof Long) {
                value = obj.optLong(key, ((Number)def).longValue());
            } else if (def instanceof Boolean) {
                // Booleans are read as text: only "0" gives false, so a missing key or any other
                // text gives true.
                value = (Object)(Intrinsics.areEqual((Object) obj.optString(key), (Object) "0") ? false : true);
            } else {
                value = def;
            }

            return (T)value;
        } catch (Exception e) {
            return def;
        }
    }

}
