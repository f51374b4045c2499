// Stand-in for ML Kit's common model API (the ML Kit engines are not served): download
// conditions. The stand-in's models come with it, so no network is used and requireWifi changes
// nothing.
package com.google.mlkit.common.model;

public class DownloadConditions {

    public static class Builder {
        public Builder requireWifi() {
            return this;
        }

        public DownloadConditions build() {
            return new DownloadConditions();
        }
    }
}
