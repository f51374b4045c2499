// Stand-in for ML Kit's common model API (the ML Kit engines are not served): download
// conditions. The stand-in's models come with it, so no network is used and requireWifi is
// only recorded.
package com.google.mlkit.common.model;

public class DownloadConditions {

    private final boolean wifiRequired;

    private DownloadConditions(boolean wifiRequired) {
        this.wifiRequired = wifiRequired;
    }

    public boolean isWifiRequired() {
        return wifiRequired;
    }

    public static class Builder {
        private boolean wifi;

        public Builder requireWifi() {
            wifi = true;
            return this;
        }

        public DownloadConditions build() {
            return new DownloadConditions(wifi);
        }
    }
}
