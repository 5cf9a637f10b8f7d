/*
 * Reads one typed value from a cloud config section. The entries fetched for a function type and
 * section are narrowed to one, its string is parsed as JSON, and the key is read in a way chosen
 * by the default's type. Any failure along the way, including an empty list or text that is not
 * JSON, gives back the caller's default.
 */
package veltevia.cmflutterplugin.a;

import com.ijinshan.cloudconfig.deepcloudconfig.c;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public final class CloudConfigReader {
    public static final CloudConfigReader INSTANCE = new CloudConfigReader();

    private CloudConfigReader() {
    }

    // With several configs, prefer the first one whose JSON content holds the key
    private final c findConfig(int functionType, String section, String key) throws Exception {
        List<c> all = com.ijinshan.cloudconfig.deepcloudconfig.a_2.a().a(functionType, section);
        if (all == null) {
            throw new Exception("No config");
        } else if (all.size() <= 0) {
            throw new Exception("No config");
        } else {
            // With a single entry the loop is skipped and that entry is returned without checking
            // for the key. When no entry holds the key, the first entry is used as well. A string
            // in the loop that is not JSON throws, and getValue turns that into the default.
            if (all.size() > 1) {
                for (c info : all) {
                    String content = info.a();
                    if (new JSONObject(content).has(key)) {
                        return info;
                    }
                }
            }

            return all.get(0);
        }
    }

    public final <T> T getValue(int functionType, String section, String key, T def) {
        Objects.requireNonNull(section, "section");
        Objects.requireNonNull(key, "key");

        try {
            c info = this.findConfig(functionType, section, key);
            JSONObject obj = new JSONObject(info.a());
            Object value;
            if (def instanceof String) {
                value = obj.optString(key, (String)def);
            } else if (def instanceof Integer) {
                value = obj.optInt(key, ((Number)def).intValue());
            } else if (def instanceof Long) {
                value = obj.optLong(key, ((Number)def).longValue());
            } else if (def instanceof Boolean) {
                // Booleans ignore the default. A missing key reads as the empty string, which is
                // not "0", so the result is true; only the exact text "0" gives false.
                value = !"0".equals(obj.optString(key));
            } else {
                value = def;
            }

            // Each branch produces the boxed type of def, so the unchecked cast matches T.
            return (T)value;
        } catch (Exception e) {
            return def;
        }
    }

}
