// Stand-in for the cloud config SDK's config entry: a() gives its JSON content.
package com.ijinshan.cloudconfig.deepcloudconfig;

public class c {
    private final String content;

    c(String content) {
        this.content = content;
    }

    public String a() {
        return content;
    }
}
