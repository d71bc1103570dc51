// Stand-in for the experiment SDK's JSON model of a variation, read from its JSON form.
package com.optimizely.JSON;

import org.json.JSONObject;

public class OptimizelyVariation {
    private final String variationId;
    private final String description;

    public OptimizelyVariation(JSONObject json) {
        this.variationId = json.optString("variationId", null);
        this.description = json.optString("description", null);
    }

    public String getVariationId() {
        return variationId;
    }

    public String getDescription() {
        return description;
    }
}
