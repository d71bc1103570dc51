// Stand-in for Urban Airship: a named custom event with an optional value.
package com.urbanairship.analytics;

public class CustomEvent {
    private final String eventName;
    private final String eventValue;

    private CustomEvent(String eventName, String eventValue) {
        this.eventName = eventName;
        this.eventValue = eventValue;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventValue() {
        return eventValue;
    }

    public static class Builder {
        private final String eventName;
        private String eventValue;

        public Builder(String eventName) {
            this.eventName = eventName;
        }

        public Builder setEventValue(String value) {
            this.eventValue = value;
            return this;
        }

        public Builder setEventValue(long value) {
            this.eventValue = String.valueOf(value);
            return this;
        }

        public CustomEvent create() {
            return new CustomEvent(eventName, eventValue);
        }
    }
}
