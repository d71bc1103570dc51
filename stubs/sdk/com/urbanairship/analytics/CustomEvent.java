// Stand-in for Urban Airship: a custom event, its name and value, built for its analytics, which keep it (see Analytics).
package com.urbanairship.analytics;

public class CustomEvent {
    public final String name;
    public final String value;

    CustomEvent(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static class Builder {
        private final String eventName;
        private String eventValue;

        public Builder(String eventName) {
            this.eventName = eventName;
        }

        public Builder setEventValue(String value) {
            eventValue = value;
            return this;
        }

        public Builder setEventValue(long value) {
            return setEventValue(String.valueOf(value));
        }

        public CustomEvent create() {
            return new CustomEvent(eventName, eventValue);
        }
    }
}
