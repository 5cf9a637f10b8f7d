// Stand-in for the cloud config SDK's holder of the app information callback. With no cloud to
// tell who is asking, nothing here reads the callback, so it is not kept.
package com.ijinshan.cloudconfig.provider;

public class AppInfo {
    public static void setProvider(AppInfoProvider appInfoProvider) {
    }
}
