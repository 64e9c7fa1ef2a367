package com.zalrolio.launcher.update;

/** A launcher version on offer and the address of its APK. */
public class UpdateInfo {

    private final String version;
    private final String updateUrl;

    public UpdateInfo(String version, String updateUrl) {
        this.version = version;
        this.updateUrl = updateUrl;
    }

    public String getVersion() {
        return version;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }
}
