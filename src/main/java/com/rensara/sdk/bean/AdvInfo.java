package com.rensara.sdk.bean;

import org.json.JSONArray;

import java.util.List;

/**
 * Ads from the ad/get request: the result code, the "ads" array as sent to the ad page, and the
 * ad ids in that array.
 */
public class AdvInfo {

    /**
     * -1 until a reply sets it, and clrea restores that state.
     */
    private int code = -1;
    private JSONArray jsonArray;
    /**
     * The setters are independent, so nothing checks that these ids match jsonArray.
     */
    private List<String> idList;

    /**
     * Resets the code to -1 and drops the ads and their ids.
     */
    public void clrea() {
        code = -1;
        jsonArray = null;
        idList = null;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    public void setJsonArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    public List<String> getIdList() {
        return idList;
    }

    public void setIdList(List<String> idList) {
        this.idList = idList;
    }
}
