// Stand-in for the OneTrack SDK's Configuration: the settings an OneTrack instance is made with.
package com.xiaomi.onetrack;

public class Configuration {
    final String appId;
    final String channel;
    final boolean useCustomPrivacyPolicy;
    final OneTrack.Mode mode;

    private Configuration(Builder b) {
        appId = b.appId;
        channel = b.channel;
        useCustomPrivacyPolicy = b.useCustomPrivacyPolicy;
        mode = b.mode;
    }

    /** Keeps the settings this stand-in uses; the others only matter to a real upload. */
    public static class Builder {
        private String appId;
        private String channel;
        private boolean useCustomPrivacyPolicy;
        private OneTrack.Mode mode = OneTrack.Mode.APP;

        public Builder setAppId(String appId) { this.appId = appId; return this; }
        public Builder setChannel(String channel) { this.channel = channel; return this; }
        public Builder setUseCustomPrivacyPolicy(boolean use) { this.useCustomPrivacyPolicy = use; return this; }
        public Builder setMode(OneTrack.Mode mode) { this.mode = mode; return this; }
        public Builder setInternational(boolean international) { return this; }
        public Builder setPluginId(String pluginId) { return this; }
        public Builder setOverrideMiuiRegionSetting(boolean override) { return this; }
        public Builder setGAIDEnable(boolean enable) { return this; }
        public Builder setExceptionCatcherEnable(boolean enable) { return this; }
        public Builder setAutoTrackActivityAction(boolean enable) { return this; }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
