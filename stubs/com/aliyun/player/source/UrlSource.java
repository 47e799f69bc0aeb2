// Stand-in for the Aliyun player SDK (a renderer; no media is decoded): called members only.
package com.aliyun.player.source;

public class UrlSource {
    private String uri;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
