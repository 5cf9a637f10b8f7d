// Stand-in for the cloud config SDK's config store. In place of the cloud it reads the JSON file
// named by the system property "cloudconfig.file": an array of
// {"functionType": 1, "section": "name", "content": {...}} objects. reload() reads it again; with
// no file set, or one that can't be read, there are no configs.
package com.ijinshan.cloudconfig.deepcloudconfig;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeepCloudConfigData {
    private static final DeepCloudConfigData INSTANCE = new DeepCloudConfigData();
    private volatile JSONArray configs = new JSONArray();

    public static DeepCloudConfigData getInstance() {
        return INSTANCE;
    }

    public void reload() {
        String file = System.getProperty("cloudconfig.file");
        JSONArray loaded = new JSONArray();
        if (file != null) {
            try {
                loaded = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.w("CloudConfig", "cannot read " + file + ": " + e);
            }
        }
        configs = loaded;
    }

    List<c> find(int functionType, String section) {
        JSONArray all = configs;
        List<c> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject config = all.optJSONObject(i);
            if (config != null && config.optInt("functionType") == functionType
                    && section.equals(config.optString("section"))) {
                found.add(new c(String.valueOf(config.opt("content"))));
            }
        }
        return Collections.unmodifiableList(found);
    }
}
