// Stand-in for the cloud config SDK's app information callback.
package com.ijinshan.cloudconfig.provider;

public interface AppInfoProvider {
    String getProductId();

    String getPackageName();

    String getVersionName();

    String getExtraInfo();
}
