// Stand-in for the cloud config SDK's holder of the app information callback.
package com.ijinshan.cloudconfig.provider;

public class AppInfo {
    private static AppInfoProvider provider;

    public static void setProvider(AppInfoProvider appInfoProvider) {
        provider = appInfoProvider;
    }
}
