package com.rensara.sdk.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * Bind info of the logged-in user: the result code of the bind/info request and the bound
 * accounts keyed by bind type ("0" EG account, "2" Facebook, "4" Google).
 */
public class BindInfo {

    /**
     * -1 until the bind/info reply sets it.
     */
    private int code = -1;

    /**
     * Never null: a new BindInfo starts with an empty map.
     */
    private Map<String, String> bindInfoMap = new HashMap<String, String>();

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Map<String, String> getBindInfoMap() {
        return bindInfoMap;
    }

    /**
     * The map is replaced, not merged, so every key of the old map is dropped.
     */
    public void setBindInfoMap(Map<String, String> bindInfoMap) {
        this.bindInfoMap = bindInfoMap;
    }
}
