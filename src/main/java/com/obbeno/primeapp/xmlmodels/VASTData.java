/*
 * Keeps a lazily created map from string keys to mixed values plus an error message, and hands out
 * per-key sorted string maps or string sets created and stored on first request.
 */
package com.obbeno.primeapp.xmlmodels;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class VASTData {

    private Map<String, Object> hm;
    private String errMsg;

    public String getErrMsg() {
        return errMsg;
    }

    public void setHm(Map<String, Object> hm) {
        this.hm = hm;
    }

    public SortedMap<String, String> getMapFromKey(String key) {
        // A missing key gets a new empty TreeMap put back, so later callers share it; a key
        // holding another type throws ClassCastException.
        TreeMap<String, String> value = (TreeMap<String, String>) getHm().get(key);
        if (value == null) {
            value = new TreeMap<String, String>();
            getHm().put(key, value);
        }
        return value;
    }

   public Set<String> getSetFromKey(String key) {
        // Same get-or-create for sets; a key first used by getMapFromKey fails this cast.
        Set<String> value = (Set<String>) getHm().get(key);
        if (value == null) {
            value = new HashSet<>();
            getHm().put(key, value);
        }
        return value;
    }

    public void setErrMsg(String msg) {
        errMsg = msg;
    }

    public Map<String, Object> getHm() {
        // Created on first access, so callers here never get null.
        if(hm == null) {
            hm = new HashMap<String, Object>();
        }
        return hm;
    }
}
