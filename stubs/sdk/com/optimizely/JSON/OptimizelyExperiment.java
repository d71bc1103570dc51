// Stand-in for the experiment SDK's JSON model of an experiment, read from its JSON form.
package com.optimizely.JSON;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OptimizelyExperiment {

    public enum State {
        EXPERIMENT_STATE_DEACTIVATED, EXPERIMENT_STATE_PENDING, EXPERIMENT_STATE_RUNNING, EXPERIMENT_STATE_RUNNING_AND_VIEWED
    }

    public boolean passesTargeting;
    public boolean locked;
    private final String experimentId;
    private final String description;
    private final boolean active;
    private final OptimizelyVariation activeVariation;
    private final int visitedCount;
    private final List<Object> conditions;
    private final State state;

    public OptimizelyExperiment(JSONObject json) {
        experimentId = json.optString("experimentId", null);
        description = json.optString("description", null);
        active = json.optBoolean("active");
        JSONObject variation = json.optJSONObject("activeVariation");
        activeVariation = variation == null ? null : new OptimizelyVariation(variation);
        visitedCount = json.optInt("visitedCount");
        JSONArray conditionArray = json.optJSONArray("conditions");
        conditions = conditionArray == null ? null : toList(conditionArray);
        state = State.valueOf(json.optString("state", State.EXPERIMENT_STATE_PENDING.name()));
        passesTargeting = json.optBoolean("passesTargeting");
        locked = json.optBoolean("locked");
    }

    /** JSON arrays become lists and objects maps, down the whole tree. */
    private static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toJava(array.opt(i)));
        }
        return list;
    }

    private static Object toJava(Object value) {
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.opt(key)));
            }
            return map;
        }
        return value;
    }

    public String getExperimentId() {
        return experimentId;
    }

    public String getDescription() {
        return description;
    }

    public boolean getActive() {
        return active;
    }

    public OptimizelyVariation getActiveVariation() {
        return activeVariation;
    }

    public int getVisitedCount() {
        return visitedCount;
    }

    public List<Object> getConditions() {
        return conditions;
    }

    public State getState() {
        return state;
    }
}
