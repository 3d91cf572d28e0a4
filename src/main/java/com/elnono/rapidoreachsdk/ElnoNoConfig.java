package com.elnono.rapidoreachsdk;

/**
 * Configuration object for ElnoNo SDK.
 * Uses the Builder pattern for flexible configuration.
 */
public final class ElnoNoConfig {

    /**
     * All fields are final and set once from the Builder, so a built config never changes.
     */
    private final String apiKey;
    private final String userId;
    private final String apiBaseUrl;
    private final String placementId;
    private final String navigationBarColor;
    private final String navigationBarTextColor;
    private final String navigationBarText;
    private final String unityObjectName;
    private final int momentsPollingFrequencyMinutes;
    private final boolean momentsEnabled;
    private final boolean momentsTitleBarEnabled;
    private final boolean unity;
    private final boolean resetProfiler;

    /**
     * Copies the Builder's values, so changing the Builder after build() does not alter this
     * instance.
     */
    private ElnoNoConfig(Builder builder) {
        this.apiKey = builder.apiKey;
        this.userId = builder.userId;
        this.apiBaseUrl = builder.apiBaseUrl;
        this.placementId = builder.placementId;
        this.navigationBarColor = builder.navigationBarColor;
        this.navigationBarTextColor = builder.navigationBarTextColor;
        this.navigationBarText = builder.navigationBarText;
        this.unityObjectName = builder.unityObjectName;
        this.momentsPollingFrequencyMinutes = builder.momentsPollingFrequencyMinutes;
        this.momentsEnabled = builder.momentsEnabled;
        this.momentsTitleBarEnabled = builder.momentsTitleBarEnabled;
        this.unity = builder.unity;
        this.resetProfiler = builder.resetProfiler;
    }

    // --- Getters ---

    public String getApiKey() { return apiKey; }
    /**
     * Getters return the stored values as set; nothing is defaulted or validated here.
     */
    public String getUserId() { return userId; }
    public String getApiBaseUrl() { return apiBaseUrl; }
    public String getPlacementId() { return placementId; }
    public String getNavigationBarColor() { return navigationBarColor; }
    public String getNavigationBarTextColor() { return navigationBarTextColor; }
    public String getNavigationBarText() { return navigationBarText; }
    public String getUnityObjectName() { return unityObjectName; }
    public int getMomentsPollingFrequencyMinutes() { return momentsPollingFrequencyMinutes; }
    public boolean isMomentsEnabled() { return momentsEnabled; }
    public boolean isMomentsTitleBarEnabled() { return momentsTitleBarEnabled; }
    public boolean isUnity() { return unity; }
    public boolean shouldResetProfiler() { return resetProfiler; }

    /**
     * Builder for ElnoNoConfig.
     * API key and user ID are required; all other fields are optional.
     */
    public static class Builder {
        private final String apiKey;
        private final String userId;

        /**
         * Null means the value was not set.
         */
        private String apiBaseUrl = null;
        private String placementId = null;
        /**
         * These three defaults are read from ElnoNo.getInstance() when the Builder is
         * constructed, not at build(); a later change there does not reach an existing Builder.
         */
        private String navigationBarColor = ElnoNo.getInstance().getNavigationBarColor();
        private String navigationBarTextColor = ElnoNo.getInstance().getNavigationBarTextColor();
        private String navigationBarText = ElnoNo.getInstance().getNavigationBarText();
        private String unityObjectName = null;
        /**
         * -1 marks an unset frequency.
         */
        private int momentsPollingFrequencyMinutes = -1;
        private boolean momentsEnabled = false;
        private boolean momentsTitleBarEnabled = false;
        private boolean unity = false;
        /**
         * All flags default to off.
         */
        private boolean resetProfiler = false;

        /**
         * Creates a new Builder with the required parameters.
         *
         * @param apiKey Your ElnoNo API key.
         * @param userId A unique identifier for your user.
         */
        public Builder(String apiKey, String userId) {
            // Neither value is checked here; null or empty strings pass through to the config.
            this.apiKey = apiKey;
            this.userId = userId;
        }

        /** Sets the API base URL. */
        public Builder apiBaseUrl(String apiBaseUrl) {
            this.apiBaseUrl = apiBaseUrl;
            return this;
        }

        /** Sets the placement ID. */
        public Builder placementId(String placementId) {
            this.placementId = placementId;
            return this;
        }

        /** Sets the navigation bar color. */
        public Builder navigationBarColor(String color) {
            // Passing null replaces the default taken from ElnoNo.getInstance().
            this.navigationBarColor = color;
            return this;
        }

        /** Sets the navigation bar text color. */
        public Builder navigationBarTextColor(String color) {
            this.navigationBarTextColor = color;
            return this;
        }

        /** Sets the navigation bar title text. */
        public Builder navigationBarText(String text) {
            this.navigationBarText = text;
            return this;
        }

        /** Sets the Unity object name. */
        public Builder unityObjectName(String name) {
            this.unityObjectName = name;
            return this;
        }

        /** Sets the moments polling frequency in minutes. */
        public Builder momentsPollingFrequencyMinutes(int minutes) {
            // Any int is stored unchecked, including zero, negatives or -1.
            this.momentsPollingFrequencyMinutes = minutes;
            return this;
        }

        /** Enables or disables the moments feature. */
        public Builder enableMoments(boolean enable) {
            this.momentsEnabled = enable;
            return this;
        }

        /** Enables or disables the title bar for moments. */
        public Builder enableMomentsTitleBar(boolean enable) {
            this.momentsTitleBarEnabled = enable;
            return this;
        }

        /** Enables or disables Unity integration mode. */
        public Builder enableUnityMode(boolean enable) {
            this.unity = enable;
            return this;
        }

        /** Sets whether to reset the profiler. */
        public Builder resetProfiler(boolean reset) {
            this.resetProfiler = reset;
            return this;
        }

        /**
         * Builds the configuration.
         *
         * @return A new ElnoNoConfig instance.
         */
        public ElnoNoConfig build() {
            // Each call returns a new instance, so one Builder can produce several configs.
            return new ElnoNoConfig(this);
        }
    }
}
