// Stand-in for the cloud config SDK's config query: a(functionType, section) lists the configs of
// that function type and section, from DeepCloudConfigData.
package com.ijinshan.cloudconfig.deepcloudconfig;

import java.util.List;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 a() {
        return INSTANCE;
    }

    public List<c> a(int functionType, String section) {
        return DeepCloudConfigData.getInstance().find(functionType, section);
    }
}
