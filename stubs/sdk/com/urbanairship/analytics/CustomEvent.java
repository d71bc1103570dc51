// Stand-in for Urban Airship: a custom event, built for its analytics, which send none (see Analytics).
package com.urbanairship.analytics;

public class CustomEvent {

    public static class Builder {

        public Builder(String eventName) {
        }

        public Builder setEventValue(String value) {
            return this;
        }

        public Builder setEventValue(long value) {
            return this;
        }

        public CustomEvent create() {
            return new CustomEvent();
        }
    }
}
