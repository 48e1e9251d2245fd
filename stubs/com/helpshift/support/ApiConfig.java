/*
 * Stand-in for Helpshift's ApiConfig: the options of one support screen. enableContactUs stays
 * null, the SDK's own setting, unless set.
 */
package com.helpshift.support;

public class ApiConfig {
    private final Metadata customMetadata;
    private final boolean showSearchOnNewConversation;
    private final Integer enableContactUs;

    private ApiConfig(Builder builder) {
        customMetadata = builder.customMetadata;
        showSearchOnNewConversation = builder.showSearchOnNewConversation;
        enableContactUs = builder.enableContactUs;
    }

    @Override
    public String toString() {
        return customMetadata + ", search " + showSearchOnNewConversation + ", contact us "
            + enableContactUs;
    }

    public static class Builder {
        private Metadata customMetadata;
        private boolean showSearchOnNewConversation;
        private Integer enableContactUs;

        public Builder setCustomMetadata(Metadata customMetadata) {
            this.customMetadata = customMetadata;
            return this;
        }

        public Builder setShowSearchOnNewConversation(boolean showSearchOnNewConversation) {
            this.showSearchOnNewConversation = showSearchOnNewConversation;
            return this;
        }

        public Builder setEnableContactUs(Integer enableContactUs) {
            this.enableContactUs = enableContactUs;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
