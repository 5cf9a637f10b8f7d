// Stand-in for the cloud config SDK's deep config manager: nothing to fetch, the configs come from
// a local file (see DeepCloudConfigData).
package com.ijinshan.cloudconfig.deepcloudconfig;

public class DeepCloudConfigManager {
    private static final DeepCloudConfigManager INSTANCE = new DeepCloudConfigManager();

    public static DeepCloudConfigManager getInstance() {
        return INSTANCE;
    }

    public void init() {
    }

    public void start() {
    }
}
