/*
 * Wraps an org.json JSONObject as the message format passed between the page and native code. The
 * add methods put values under a key and only print the trace on JSONException. The getters return
 * defaults instead of throwing: 0, 0.0, "" or an empty list when a key is absent or can't be read
 * as that type. getJsonStr serializes the whole object, and LdUtil.callJs uses it to send the
 * message back to the page.
 */
package com.dortavio.imp;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LdJson {

    private JSONObject _jo = new JSONObject();
    public void addInt(String k, int v){
        try {
            _jo.put(k, v);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-decodes v's default-charset bytes as UTF-8, then stores Base64.encode of the result's
     * bytes; a null v throws a NullPointerException that is not caught here.
     */
    public void addStrBase64(String k, String v){
        try {
            byte[] bs = v.getBytes();
            try {
                v = new String(bs,"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            _jo.put(k, Base64.encode(v.getBytes()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Elements are copied in order into a new JSONArray, so later changes to v don't reach the
     * stored array.
     */
    public void addStrArr(String k, ArrayList<String> v){
        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i <v.size(); i++){
                arr.put(v.get(i));
            }
            _jo.put(k, arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addIntArr(String k, ArrayList<Integer> v){
        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i <v.size(); i++){
                int t = v.get(i);
                arr.put(t);
            }
            _jo.put(k, arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addStr(String k, String v){
        try {
            _jo.put(k, v);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Merges every top-level key of the parsed text into _jo, overwriting matches; for example
     * {"cmd":"a"} merged with {"cmd":"b","x":1} gives cmd "b" and x 1. If v doesn't parse, nothing
     * is added.
     */
    public void addJsonStr(String v){
        JSONObject t;
        try {
            t = new JSONObject(v);
            Iterator<String> it = t.keys();
            while (it.hasNext()){
                String key = it.next();
                Object value = t.get(key);
                _jo.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing key and a stored 0 both return 0, so callers can't tell them apart; numeric
     * strings such as "5" are coerced by getInt.
     */
    public int getInt(String k) {
        int ret = 0;
        try {
            ret = _jo.getInt(k);
        } catch (JSONException e){

        }
        return ret;
    }

    public double getDouble(String k) {
        double ret = 0;
        try {
            ret = _jo.getDouble(k);
        } catch (JSONException e){

        }
        return ret;
    }

    /**
     * Never returns null for a missing key; callers such as doPay rely on that to fill map values
     * with "".
     */
    public String getStr(String k){
        String ret = "";
        try {
            ret = _jo.getString(k);
        } catch (JSONException e) {
        }
        return ret;
    }

    /**
     * Logs each element as it is copied; if an element fails to read partway through, the loop
     * stops and the elements copied so far are returned.
     */
    public List<String> getStrArr(String k) {
        List<String> ret = new ArrayList<String>();
        try {
            if (_jo.has(k)){
                JSONArray arr = _jo.getJSONArray(k);
                for (int i = 0; i < arr.length(); i++){
                    LdUtil.log(arr.getString(i));
                    ret.add(arr.getString(i));
                }
            }
        } catch (JSONException e) {
            LdUtil.log("getStrArr error");
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * A missing key returns an empty list; an element that isn't numeric stops the copy and
     * returns what was read before it.
     */
    public List<Integer> getIntArr(String k){
        List<Integer> ret = new ArrayList<Integer>();
        try {
            if (_jo.has(k)){
                JSONArray arr = _jo.getJSONArray(k);
                for (int i = 0; i < arr.length(); i++){
                    ret.add(arr.getInt(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String getJsonStr(){
        return _jo.toString();
    }
}
