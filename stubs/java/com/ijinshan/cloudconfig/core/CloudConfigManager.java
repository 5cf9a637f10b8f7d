// Stand-in for the cloud config SDK's manager (the SDK and its server can't be had here). There is
// no cloud to set up or poll: the configs come from a local file, see DeepCloudConfigData.
package com.ijinshan.cloudconfig.core;

import android.content.Context;

public class CloudConfigManager {
    public static void init(Context context) {
    }

    public static void setup(String productId, String channelId, boolean debug, boolean autoUpdate) {
    }

    public static void start() {
    }
}
